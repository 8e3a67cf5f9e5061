/*
 * Represents an ASN.1 time as milliseconds since the epoch plus its encoded bytes, using UTCTime
 * or GeneralizedTime. When no tag is given, setTime and decode pick one: instants before 2050 in
 * GMT get UTCTime, later ones GeneralizedTime. myPrecision counts the date-time digits kept when
 * encoding, with 0 meaning the default form. setPrecision re-encodes the held time, and toString
 * prints it in GMT, cut to that precision.
 */
package com.ixnemex.security.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AsnTime extends AsnObject implements Cloneable
{
	protected int myType;

	/**
	 * Milliseconds since the epoch; setPrecision treats 0 as no time set.
	 */
	protected long myTime;

	/**
	 * Count of date-time digits kept, counted with a four-digit year; 0 selects the default form.
	 */
	protected int myPrecision;

	protected static final TimeZone theGMT = TimeZone.getTimeZone( "GMT" );

	/**
	 * First instant of 2050 in GMT; clearing the calendar leaves every field except the year at
	 * its minimum.
	 */
	protected static final Date theYear2050;

	static
	{
		GregorianCalendar calendar = new GregorianCalendar( theGMT );
		calendar.clear();
		calendar.set( GregorianCalendar.YEAR, 2050 );
		theYear2050 = calendar.getTime();
	}

	public AsnTime()
	{
		super( 0 );
	}

	public AsnTime(
		int type )
	{
		super( type );
		myType = type;
	}

	public AsnTime(
		int type,
		Date time )
	{
		super( type );
		myType = type;
		setTime(time);
	}

	public AsnTime(
		DerDecode in )
		throws AsnException
	{
		// The input's next tag picks the type: anything other than UTCTime is treated as
		// GeneralizedTime.
		super( Asn.theTagUtcTime == in.tag() ?
				Asn.theTagUtcTime : Asn.theTagGeneralizedTime );
		myType = myTag;
		decode( in );
	}

	public AsnTime(
		Date time )
	{
		super( 0 );
		setTime(time);
	}

	public void decode(
		DerDecode input )
		throws AsnException
	{
		if( 0 == myTag )
		{
			myTag =
			myType = ( Asn.theTagUtcTime == input.tag() ?
				Asn.theTagUtcTime : Asn.theTagGeneralizedTime );
		}

		myValue = input.getValue( myTag );
		myTime = input.getTime( myType, myValue );

		// 13 and 15 are the byte lengths of the full-seconds forms ending in "Z", with two-digit
		// and four-digit years respectively.
		int defaultLength = ( Asn.theTagUtcTime == myType ? 13 : 15 );
		// Example: an 11-byte UTCTime ending in "Z" gives lastPos 10, and adding the two century
		// digits makes the precision 12.
		int lastPos = myValue.length - 1;
		if( myValue.length < defaultLength &&
			0x5A == myValue[ lastPos ] )	//  "Z"
		{
			// Non-default precision
			myPrecision = lastPos;
			if( Asn.theTagUtcTime == myType )
			{
				// UTC time omits the two century digits
				myPrecision += 2;
			}
		}
		else
		{
			myPrecision = 0;
		}
	}

	protected static int getPkixTag(
		Date date )
	{
		if( date.before( theYear2050 ))
			return Asn.theTagUtcTime;

		return Asn.theTagGeneralizedTime;
	}

	/**
	 * Returns the subclass matching the tag that getPkixTag picks for the date.
	 */
	public static AsnTime getPkixTime(
		Date date )
	{
		int tag = getPkixTag( date );

		return tag == Asn.theTagUtcTime ? new AsnUtcTime( date ) : new AsnGeneralizedTime( date );
	}

	public Date getTime()
	{
		// A new Date is built on each call, so changing it does not alter this object.
		return new Date( myTime );
	}

	public long getTimeInMillis()
	{
		return myTime;
	}

	public void setPrecision(
		int precision )
	{
		myPrecision = precision;

		// re-encode value with new precision setting
		if( 0 != myTime )
			setTime( myTime );
	}

	/**
	 * An untyped object takes its tag from the date once, and later calls keep that tag; the value
	 * is encoded with the current precision.
	 */
	public void setTime(
		Date time )
	{
		if( 0 == myTag )
		{
			myTag =
			myType = getPkixTag( time );
		}

		myTime = time.getTime();

		myValue = DerEncode.encodeTime( myType, time, myPrecision );
	}

	public void setTime(
		long milliSeconds )
	{
		setTime( new Date( milliSeconds ));
	}

	@Override
	public String toString()
	{
		String format = "yyyy-MM-dd HH:mm:ss 'GMT'";
		// Precision 4 or less prints only the year, and above 14 adds milliseconds; values in
		// between cut the pattern to the digits kept.
		if( 0 != myPrecision )
		{
			if( myPrecision <= 4 )
			{
				format = "yyyy";
			}
			else if( myPrecision > 14 )
			{
				format = "yyyy-MM-dd HH:mm:ss.SSS 'GMT'";
			}
			else
			{
				// truncate the format to the given precision
				format = format.substring( 0, 4 + (( myPrecision - 4 ) / 2 * 3 ));
				if( myPrecision > 8 )
					format += " 'GMT'";
			}
		}

		DateFormat formatter = new SimpleDateFormat( format, Locale.US );
		formatter.setTimeZone( theGMT );
		return formatter.format( myTime );
	}
}
