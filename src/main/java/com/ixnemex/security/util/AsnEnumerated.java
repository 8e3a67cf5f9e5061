package com.ixnemex.security.util;

/**
 * ASN.1 ENUMERATED class.
 */
public class AsnEnumerated extends AsnObject implements Cloneable {
	/**
	 * True when myIntValue matches myValue. Otherwise getEnum decodes the value from myValue on
	 * first use.
	 */
	protected boolean myHaveInt;
	protected int myIntValue;
	
	/**
	 * Creates the ASN.1 object with no value.
	 */
	public AsnEnumerated() {
		// Tag 10 is the ASN.1 ENUMERATED tag. Its content bytes are encoded like an INTEGER.
		super(Asn.theTagEnumerated);
	}
	
	/**
	 * Creates the ASN.1 object from the given integer.
	 * 
	 * @param value
	 *            The integer value of this AsnEnumerated.
	 */
	public AsnEnumerated(int value) {
		super(Asn.theTagEnumerated);
		
		setEnum(value);
	}
	
	/**
	 * Creates the ASN.1 object by reading it from a stream.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             The ASN.1 tag of the object does not match or there is a
	 *             stream-error.
	 */
	public AsnEnumerated(DerDecode decoder) throws AsnException {
		super(Asn.theTagEnumerated);
		
		decode(decoder);
	}
	
	/**
	 * Gets the value as integer.
	 */
	public int getEnum() {
		if (!myHaveInt) {
			myHaveInt = true;
			// The decoded value is narrowed to int.
			myIntValue = (int) DerDecode.decodeInteger(myValue, 0, myValue.length);
		}
		return (myIntValue);
	}
	
	/**
	 * Sets the value as integer.
	 */
	public void setEnum(int value) {
		myHaveInt = true;
		myIntValue = value;
		
		// The first call only sizes the encoding. myValue is reallocated only when that length
		// changes, and is then filled.
		int i = DerEncode.encodeInteger(null, 0, value);
		if (null == myValue || myValue.length != i)
			myValue = new byte[i];
		DerEncode.encodeInteger(myValue, 0, value);
	}
	
	/**
	 * Converts the object to a string in the short notation.
	 * 
	 * @return The short notation as string.
	 */
	@Override
	public String toString() {
		return (Integer.toString(getEnum()));
	}
}
