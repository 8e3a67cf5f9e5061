package com.ixnemex.security.util;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER class.
 */
public class AsnInteger extends AsnObject implements Cloneable {
	/**
	 * Null until set, or until getInt first computes it from myValue.
	 */
	protected BigInteger myIntValue;
	
	/**
	 * Creates the ASN.1 object with no value.
	 */
	public AsnInteger() {
		super( Asn.theTagInteger );
	}
	
	/**
	 * Creates the ASN.1 object from the given long integer.
	 * 
	 * @param value
	 *            The integer value of this AsnInteger.
	 */
	public AsnInteger(long value) {
		super(Asn.theTagInteger);
		
		setInt(value);
	}
	
	/**
	 * Creates the ASN.1 object by reading it from a byte array.
	 */
	public AsnInteger(byte[] encoded) throws AsnException {
		super(Asn.theTagInteger);
		
		decode(new DerDecode(encoded));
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
	public AsnInteger(DerDecode decoder) throws AsnException {
		super(Asn.theTagInteger);
		
		decode(decoder);
	}
	
	/**
	 * Creates the ASN.1 object from the given integer.
	 * 
	 * @param value
	 *            The integer value of this AsnInteger.
	 */
	public AsnInteger(BigInteger value) {
		super(Asn.theTagInteger);
		
		setInt(value);
	}
	
	/**
	 * Computes the hash code of the object.
	 */
	@Override
	public int hashCode() {
		// Based on the numeric value, so this may trigger decoding.
		return getInt().hashCode();
	}
	
	/**
	 * Gets the value as integer.
	 */
	public BigInteger getInt() {
		if (null == myIntValue) {
			if (null == myValue) {
				// No value set yet: read as 0 without caching it.
				return BigInteger.valueOf( 0 );
			}
			try {
				// Bytes are read as big-endian two's complement: {0x00, 0xFF} gives 255 and {0xFF}
				// gives -1. An empty array throws NumberFormatException and yields 0.
				myIntValue = new BigInteger(myValue);
			} catch( NumberFormatException e ) {
				myIntValue = BigInteger.valueOf( 0 );
			}
		}
		return (myIntValue);
	}
	
	/**
	 * Sets the value as an long integer.
	 * 
	 * @param value
	 *            The new value as long integer.
	 */
	public void setInt(long value) {
		// Every long fits a BigInteger exactly.
		setInt(BigInteger.valueOf( value ) );
	}
	
	/**
	 * Sets the value as an integer.
	 * 
	 * @param value
	 *            The new value as integer.
	 */
	public void setInt(BigInteger value) {
		myIntValue = value;
		
		// These are the minimal two's complement bytes, i.e. the INTEGER content octets: 128
		// becomes {0x00, 0x80}.
		myValue = value.toByteArray();
	}
	
	/**
	 * Converts the object to a string in the short notation.
	 * 
	 * @return The short notation as string.
	 */
	@Override
	public String toString() {
		return (getInt().toString());
	}
	
	/**
	 * Converts the object to a string in the given radix.
	 * 
	 * @return The value as string.
	 */
	public String toString(int radix) {
		return (getInt().toString(radix));
	}
}
