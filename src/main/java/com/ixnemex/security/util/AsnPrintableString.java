package com.ixnemex.security.util;

/**
 * Maps to the ASN.1 PRINTABLE STRING type.
 */
public class AsnPrintableString extends AsnString {
	
	/**
	 * Creates the PrintableString with no value.
	 */
	public AsnPrintableString() {
		// Tag 19 is the ASN.1 PrintableString tag and is shared by all constructors.
		super(Asn.theTagPrintableString);
	}
	
	/**
	 * Creates the PrintableString by reading it from a stream.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             The ASN.1 tag of the object does not match or there is a
	 *             stream-error.
	 */
	public AsnPrintableString(DerDecode decoder) throws AsnException {
		super(Asn.theTagPrintableString);
		
		decode( decoder );
	}
	
	/**
	 * Creates a PrintableString from an ASCII string.
	 * 
	 * @param value
	 *            The ASCII string.
	 */
	public AsnPrintableString(String value) {
		super(Asn.theTagPrintableString, value);
	}
}
