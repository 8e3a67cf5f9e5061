/*
 * Holds a time interval as any two of start, end and length, and derives the missing one on
 * demand: getEnd and getStart shift the known date by the span through a GMT calendar, while
 * getLength subtracts calendar fields in year-month or week-day terms depending on the active
 * format. Intervals are parsed from and printed as "left/right" strings in which a side starting
 * with P is a duration and the other side is a compact timestamp with Z or a signed hhmm offset.
 */
package com.ixnemex.util.time;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class AnchoredTimeSpan {

    Date myBeginning;   // Beginning Time of Interval, may be null
    Date myEnd;         // Ending Time of Interval, may be null
    TimeSpan myLength;  // Length of Interval, may be null

    // An AnchoredTimeSpan has a starting time and an ending time
    // plus a length. It can have any two of these three.

    static DateFormatSymbols dfs = new DateFormatSymbols();
    /**
     * Replaces short weekday names with ISO day digits, so the E field of the commercial pattern
     * prints Monday as 1 through Sunday as 7; index 0 is unused because Calendar numbers Sunday as
     * 1.
     */
    static
        {
            dfs.setShortWeekdays(
                    new String
                            []{"", "7", "1", "2", "3",
                            "4", "5", "6"});
        }

    static final SimpleDateFormat theNonCommercialDateFormat =
            new SimpleDateFormat
                    ("yyyyMMdd'T'HHmmss", dfs);

    static final SimpleDateFormat theCommercialFormat =
            new SimpleDateFormat
                    ("yyyy'W'wwE'T'HHmmss", dfs);

    SimpleDateFormat myDateFormat = theNonCommercialDateFormat;

    public AnchoredTimeSpan(TimeSpan length, Date end)
    {
        myLength = length;
        myEnd = end;
    }

    public AnchoredTimeSpan(String s) throws ParseException {
        s = s.trim();
        // StringTokenizer skips empty tokens, so a//b counts as one separator; input without a
        // slash makes the second nextToken throw NoSuchElementException rather than
        // ParseException.
        final StringTokenizer tok = new StringTokenizer(s, "/");

        final String left = tok.nextToken();
        final String right = tok.nextToken();
        if (tok.hasMoreTokens())
            throw new java.text.ParseException("More than one / in AnchoredTimeSpan.", 0);

        // Only the first character decides: a P or p side is a duration, and if neither side
        // starts with one, both sides are parsed as dates.
        if (left.charAt(0) == 'P' || left.charAt(0) == 'p') {
            //  Format: Duration / Date
            myLength = new TimeSpan(left);
            myEnd = string2date(right);
        } else if (right.charAt(0) == 'P' || right.charAt(0) == 'p') {
            //  Format: Date / Duration
            myLength = new TimeSpan(right);
            myBeginning = string2date(left);
        } else {
            //  Format: Date / Date
            myBeginning = string2date(left);
            myEnd = string2date(right);
        }
    }

    public AnchoredTimeSpan(Date beginning, TimeSpan length)
    {
        myBeginning = beginning;
        myLength = length;
    }

    public AnchoredTimeSpan(Date beginning, Date end)
    {
        myBeginning = beginning;
        myEnd = end;
    }

    protected static Date addToDate(TimeSpan offset, Date d)
    {
        // Adds the smallest units first and months and years last, so day overflow happens before
        // month-end clamping: P1M1D from day 30 of a 31-day month followed by a 28-day month
        // reaches day 31, then clamps to day 28.
        final Calendar c = Calendar.getInstance
                (TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        c.add(Calendar.SECOND, offset.getSeconds());
        c.add(Calendar.MINUTE, offset.getMinutes());
        c.add(Calendar.HOUR_OF_DAY, offset.getHours());
        c.add(Calendar.DAY_OF_YEAR, offset.getDays());
        c.add(Calendar.WEEK_OF_YEAR, offset.getWeeks());
        c.add(Calendar.MONTH, offset.getMonths());
        c.add(Calendar.YEAR, offset.getYears());
        return c.getTime();
    }

    public String date2string(final Date d)
    {
        // getTimezoneOffset counts minutes west of UTC, so its sign is flipped: a zone reporting
        // -330 gives tzoffh 5 and tzoffm 30, printed +0530, and one reporting 210 gives -3 and 30,
        // printed -0330.
        final int tzoffh = (-d.getTimezoneOffset()) / 60;
        final int tzoffm = Math.abs(d.getTimezoneOffset() % 60);

        DecimalFormat df = new DecimalFormat("00");
        return myDateFormat.format(d) +
                ((tzoffh + tzoffm == 0) ? "Z" : ((tzoffh < 0 ? "-" : "+") +
                        df.format(Math.abs(tzoffh)) + df.format(tzoffm)));
    }

    protected static TimeSpan differenceMonths(final Date d, final Date t) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);

        final Calendar s = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        s.setTime(t);

        // Each value is the raw difference of one GMT calendar field, so parts can be negative:
        // from 10:50 to 11:10 the span gets hours 1 and minutes -40.
        final TimeSpan result = new TimeSpan();
        result.setYears( s.get(Calendar.YEAR) - c.get(Calendar.YEAR) );
        result.setMonths( s.get(Calendar.MONTH) - c.get(Calendar.MONTH) );
        result.setDays( s.get(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH) );
        result.setHours( s.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.HOUR_OF_DAY) );
        result.setMinutes( s.get(Calendar.MINUTE) - c.get(Calendar.MINUTE) );
        result.setSeconds( s.get(Calendar.SECOND) - c.get(Calendar.SECOND) );

        return result;
    }

    protected static TimeSpan differenceWeeks(final Date d, final Date t)
    {
        final Calendar c = Calendar.getInstance
                (TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        final Calendar s = Calendar.getInstance
                (TimeZone.getTimeZone("GMT"));
        s.setTime(t);

        final TimeSpan result = new TimeSpan();
        result.setYears(s.get(Calendar.YEAR)
                - c.get(Calendar.YEAR));
        result.setWeeks
                (s.get(Calendar.WEEK_OF_YEAR) -
                        c.get(Calendar.WEEK_OF_YEAR));
        // No month field is set here, and DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so
        // Saturday to the next day gives days -6, with weeks 0 or 1 depending on the default
        // locale's first day of week.
        result.setDays(s.get(Calendar.DAY_OF_WEEK) -
                c.get(Calendar.DAY_OF_WEEK));
        result.setHours(s.get(Calendar.HOUR_OF_DAY) -
                c.get(Calendar.HOUR_OF_DAY));
        result.setMinutes(s.get(Calendar.MINUTE) -
                c.get(Calendar.MINUTE));
        result.setSeconds(s.get(Calendar.SECOND) -
                c.get(Calendar.SECOND));
        return result;
    }

    public Date getEnd() {
        // Without a stored end, the end is derived from length and start, so both of those must be
        // set.
        if (myEnd != null)
            return myEnd;
        else
            return addToDate(myLength, myBeginning);
    }

    public TimeSpan getLength() {
        // A stored length is returned as given; otherwise it is rebuilt from the two dates in week
        // or month terms, matching the current format.
        if (myLength != null)
            return myLength;
        else if (isCommercialDateFormat())
            return differenceWeeks(myBeginning, myEnd);
        else
            return differenceMonths(myBeginning, myEnd);
    }

    public Date getStart() {
        if (myBeginning != null)
            return myBeginning;
        else
            return subtractFromDate(myLength, myEnd);
    }

    public boolean isCommercialDateFormat() {
        return (myDateFormat == theCommercialFormat);
    }

    public static Date string2date(final String s) throws ParseException {
        //  Try with Z indicator first
        Date d;
        long offset;
        // The Z form is tried first; a string without Z fails it and falls through to the signed
        // hhmm form, whose ParseException reaches the caller.
        try {
            final MessageFormat df =
                    new MessageFormat("{0,date," + theNonCommercialDateFormat.toPattern() + "}Z");
            final Object[] o = df.parse(s);
            d = (Date) o[0];
            offset = 0;
        } catch (final java.text.ParseException e) {
            final MessageFormat df = new MessageFormat
                    ("{0,date," + theNonCommercialDateFormat.toPattern() + "}{1,number,+0000;-0000}");
            final Object[] o = df.parse(s);
            d = (Date) o[0];
            offset = ((Long)o[1]).intValue();
        }
        //  Convert to GMT offset expressed in milliseconds

        final long offsetMillis = (((offset/100)*60) + (offset%100)) *60*1000;
        //  And add it to get Universal Coordinated Time
        d = new Date
                (d.getTime()-offsetMillis
                        -(d.getTimezoneOffset()*60*1000));
        // Parsing read the wall clock in the default zone; removing getTimezoneOffset reinterprets
        // it as UTC, and removing the stated offset converts it. With +0130, offset 130 gives
        // (1*60+30)*60000 = 5,400,000 ms, so a text time of 12:00:00 becomes 10:30:00 UTC; -0130
        // gives -1 and -30, or -90 minutes.
        return d;
    }

    /**
     * Removes each part in the same smallest-first order; because month ends clamp, subtracting a
     * span and then adding it back need not restore the original instant.
     */
    protected static Date subtractFromDate(TimeSpan offset, Date d) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(d);
        c.add(Calendar.SECOND, -offset.getSeconds());
        c.add(Calendar.MINUTE, -offset.getMinutes());
        c.add(Calendar.HOUR_OF_DAY, -offset.getHours());
        c.add(Calendar.DAY_OF_YEAR, -offset.getDays());
        c.add(Calendar.WEEK_OF_YEAR, -offset.getWeeks());
        c.add(Calendar.MONTH, -offset.getMonths());
        c.add(Calendar.YEAR, -offset.getYears());
        return c.getTime();
    }

    public long toMillis() {
        long endMillis = getEnd().getTime();
        long startMillis = getStart().getTime();
        return endMillis - startMillis;
    }

    @Override
    public String toString()
    {
        if(myLength != null)
        {
            if(myBeginning != null)
                return date2string(myBeginning) + "/" +
                        myLength.toIso8601();
            else if(myEnd != null)
                return myLength.toIso8601() + "/" +
                        date2string(myEnd);
        }
        return date2string(myBeginning) + "/" +
                date2string(myEnd);
    }
}
