package com.ixnemex.security.util;

import java.util.Date;

/**
 * Always tagged UTCTime whatever the date, since the tag is set before the time.
 */
public class AsnUtcTime extends AsnTime
{
	public AsnUtcTime()
	{
		super( Asn.UTC_TIME );
	}

	public AsnUtcTime(
		DerDecode input )
		throws AsnException
	{
		super( Asn.UTC_TIME );
		decode( input );
	}

	public AsnUtcTime(
		Date time )
	{
		super( Asn.UTC_TIME, time );
	}
}
