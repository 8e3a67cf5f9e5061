package com.ixnemex.security.util;

import java.io.Serializable;

/**
 * The class of an OCTET STRING that contains binary data.
 */
public class AsnOctetString extends AsnObject implements Cloneable, Serializable {
	/**
	 * Keep this fixed so serialized forms stay readable.
	 */
	private static final long serialVersionUID = -6041510794564075477L;
	
	/**
	 * Constructs an empty OCTET STRING.
	 */
	public AsnOctetString() {
		// Tag 4 is the ASN.1 OCTET STRING tag.
		super( Asn.theTagOctetString );
	}
	
	/**
	 * Creates an OCTET STRING holding the given binary data. @param value The
	 * binary data.
	 */
	public AsnOctetString(byte[] value) {
		// The array is stored as given, not copied, so later changes by the caller show in this
		// object.
		super( Asn.theTagOctetString, value );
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
	public AsnOctetString(DerDecode decoder) throws AsnException {
		super( Asn.theTagOctetString );
		
		decode( decoder );
	}
}
