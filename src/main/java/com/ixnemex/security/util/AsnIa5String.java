package com.ixnemex.security.util;

/** Maps to the ASN.1 IA5String type */
public class AsnIa5String extends AsnString {

	/** Creates the IA5String with no value. */
	public AsnIa5String() {
		// Tag 22 is the ASN.1 IA5String tag and is shared by all three constructors.
		super( Asn.theTagIa5String );
	}

	/** Creates the IA5String by reading it from a stream.
	 *  @param decoder The DER decoder to read from.
	 *  @throws AsnException The ASN.1 tag of the object does not match or
	 *    there is a stream-error.
	 */
	public AsnIa5String( DerDecode decoder ) throws AsnException {
		super( Asn.theTagIa5String );

		decode( decoder );
	}

	/** Creates a IA5String from an ASCII string.
	 *  @param value The ASCII string.
	 */
	public AsnIa5String( String value ) {
		super( Asn.theTagIa5String, value );
	}
}
