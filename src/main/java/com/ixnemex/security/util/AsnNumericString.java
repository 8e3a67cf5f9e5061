package com.ixnemex.security.util;

/**
 * Maps to the ASN.1 NumericString type.
 * 
 */
// 6.5 NumericString: The characters are:
// - digits ("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"); and
// - SPACE.
public class AsnNumericString extends AsnString {
	
	/**
	 * Creates the NumericString with no value.
	 */
	public AsnNumericString() {
		// Tag 18 is the ASN.1 NumericString tag and is shared by all constructors.
		super(Asn.theTagNumericString);
	}
	
	/**
	 * Creates the NumericString by reading it from a stream.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             The ASN.1 tag of the object does not match or there is a
	 *             stream-error.
	 */
	public AsnNumericString(DerDecode decoder) throws AsnException {
		super(Asn.theTagNumericString);
		
		decode(decoder);
	}
	
	/**
	 * Creates a NumericString from an ASCII string.
	 * 
	 * @param value
	 *            The ASCII string.
	 */
	public AsnNumericString(String value) {
		// The string is passed on as given.
		super(Asn.theTagNumericString, value);
	}
}
