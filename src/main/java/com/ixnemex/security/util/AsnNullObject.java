package com.ixnemex.security.util;

/**
 * ASN.1 NULL class.
 * 
 */
public class AsnNullObject extends AsnObject {
	private static final byte javadocAsn1Definition = 0;

	/**
	 * Creates the ASN.1 object with no value.
	 */
	public AsnNullObject() {
		// Tag 5 is the ASN.1 NULL tag. myValue stays null, so encode writes a zero length.
		super(Asn.theTagNull);
	}
	
	@Override
	public String toString() {
		return "NULL";
	}
}
