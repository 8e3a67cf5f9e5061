/*
 * Time value fixed to the UTCTime tag, built empty, from decoder input, or from a Date.
 */
package com.ixnemex.security.util;

import java.util.Date;

public class AsnUtcTime extends AsnTime
{
	public AsnUtcTime()
	{
		super( Asn.theTagUtcTime );
	}

	public AsnUtcTime(
		DerDecode input )
		throws AsnException
	{
		super( Asn.theTagUtcTime );
		decode( input );
	}

	public AsnUtcTime(
		Date time )
	{
		super( Asn.theTagUtcTime, time );
	}
}
