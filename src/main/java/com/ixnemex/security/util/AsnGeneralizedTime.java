package com.ixnemex.security.util;

import java.util.Date;

/**
 * ASN.1 GeneralizedTime class.
 * 
 */
public class AsnGeneralizedTime extends AsnTime {
	
	/**
	 * Creates the ASN.1 object with no value.
	 */
	public AsnGeneralizedTime() {
		// Tag 24 is the ASN.1 GeneralizedTime tag. Value handling is inherited from AsnTime.
		super(Asn.theTagGeneralizedTime);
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
	public AsnGeneralizedTime(DerDecode decoder) throws AsnException {
		super(Asn.theTagGeneralizedTime);
		
		decode(decoder);
	}
	
	/**
	 * Creates the ASN.1 object with the given time.
	 */
	public AsnGeneralizedTime(final Date time) {
		// The time is handed to AsnTime with the same tag.
		super(Asn.theTagGeneralizedTime, time);
	}
}
