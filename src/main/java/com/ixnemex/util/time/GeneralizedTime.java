package com.ixnemex.util.time;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/* Restituisce un momento storico formato l'ASN.1 Generalized Time.
   La data restituita dipende dal sistema di calcolo del tempo utilizzato
   dalla macchina host. In sostanza ritorna un valore di tipo Date.
   Il tipo Date ritornato sarà, in ogni caso in locale, rappresentato
   convenzionalmente come istante in millisecondi trascorso dal 1970/01/01 ore 00.00.00
   E utilizzando un formato uniforme e convenzionale per i differenti sistemi di tempo.
 */

public class GeneralizedTime
{
	/**
	 * The Date passed in is stored and returned by getDate without copying. Add and subtract
	 * replace it rather than changing it.
	 */
	protected Date myDate;

	public GeneralizedTime()
	{
		myDate = new Date();
	}
	
	public GeneralizedTime(final long millisSinceEpoch)
	{
		this(new Date(millisSinceEpoch));
	}

	/**
	 * @param aGeneralizedTime 13 characters (UTCTime) or 15 characters (GeneralizedTime)
	 */
	public GeneralizedTime(final String aGeneralizedTime) throws GeneralizedTimeException {
		// Null input is reported as a parse error. Other input is trimmed before its length is
		// checked.
		if (null == aGeneralizedTime)
			throw new GeneralizedTimeException("input string = null", GeneralizedTimeException.theParseError);
		final String time = aGeneralizedTime.trim();
		try {
			// 23 and 24 are the ASN.1 universal tags for UTCTime and GeneralizedTime. Any other
			// length is a length error.
			if (time.length() == 13) {
				myDate = DerDecode.decodeTime(23, time.getBytes()); // UTCTime tag
			} else if (time.length() == 15) {
				myDate = DerDecode.decodeTime(24, time.getBytes()); // GeneralizedTime tag
			} else {
				throw new GeneralizedTimeException(time, GeneralizedTimeException.theLengthError);
			}
		} catch (final AsnException e) {
			// A decoding failure is reported with the trimmed input as its message, and the
			// AsnException itself is not kept.
			throw new GeneralizedTimeException(time, GeneralizedTimeException.theParseError);
		}
	}

	public GeneralizedTime(final Date date)
	{
		myDate = date;
	}

	/*
	 *  AddTimeSpan method
	 *  PARAMETER: a TimeSPan object
	 */
	public GeneralizedTime addTimeSpan(final TimeSpan s)
	{
		// Changes this instance and returns it for chaining. Works in GMT, adds the largest fields
		// first and skips zero fields.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(myDate);

		if (0 != s.getYears())
			cal.add(Calendar.YEAR, s.getYears());
		if (0 != s.getMonths())
			cal.add(Calendar.MONTH, s.getMonths());
		if (0 != s.getWeeks())
			cal.add(Calendar.WEEK_OF_YEAR, s.getWeeks());
		if (0 != s.getDays())
			cal.add(Calendar.DAY_OF_YEAR, s.getDays());
		if (0 != s.getHours())
			cal.add(Calendar.HOUR_OF_DAY, s.getHours());
		if (0 != s.getMinutes())
			cal.add(Calendar.MINUTE, s.getMinutes());
		if (0 != s.getSeconds())
			cal.add(Calendar.SECOND, s.getSeconds());

		myDate = cal.getTime();
		return this; // Ready for method chaining
	}

	public GeneralizedTime subtractTimeSpan(final TimeSpan s)
	{
		// Mirrors addTimeSpan with negated fields, in the same order.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(myDate);

		if (0 != s.getYears())
			cal.add(Calendar.YEAR, -s.getYears());
		if (0 != s.getMonths())
			cal.add(Calendar.MONTH, -s.getMonths());
		if (0 != s.getWeeks())
			cal.add(Calendar.WEEK_OF_YEAR, -s.getWeeks());
		if (0 != s.getDays())
			cal.add(Calendar.DAY_OF_YEAR, -s.getDays());
		if (0 != s.getHours())
			cal.add(Calendar.HOUR_OF_DAY, -s.getHours());
		if (0 != s.getMinutes())
			cal.add(Calendar.MINUTE, -s.getMinutes());
		if (0 != s.getSeconds())
			cal.add(Calendar.SECOND, -s.getSeconds());

		myDate = cal.getTime();
		return this;
	}

	
	public GeneralizedTime addYears(int additionalYears) {
		this.addTimeSpan(new TimeSpan(additionalYears, 0, 0, 0));
		return this;
	}
	
	public static Date getCurrentAsDate()
	{
		return new GeneralizedTime().getDate();
	}

	public static String getCurrentAsString()
	{
		return new GeneralizedTime().getString();
	}
	/**
	 * Wrappa il risultato del tempo in un oggetto Date, 
	 * e ritorna l'oggetto Date. 
	 */
	public Date getDate()
	{
		return myDate;
	}

	/* Ritorna il tempo interno dell'oggetto in formato stringa
	 * ASN.1 Generalized Time.
	 */
	public String getString()
	{
		// Always encodes with the GeneralizedTime tag, also for values parsed from a 13-character
		// UTCTime.
		return new String(DerEncode.encodeTime(24, myDate));
	}

	//  Static methods for convenience
	/**
	 * @param genTime 13 characters (UTCTime) or 15 characters (GeneralizedTime)
	 */
	public static Date toDate(final String genTime) throws GeneralizedTimeException
	{
		return new GeneralizedTime(genTime).getDate();
	}

	@Override
	public String toString() {
		return getString();
	}


	public static String toString(final long millisSinceEpoch){
		return new GeneralizedTime(millisSinceEpoch).getString();
	}
	
	public static String toString(final Date date)
	{
		return new GeneralizedTime(date).getString();
	}
} // end class GeneralizedTime
