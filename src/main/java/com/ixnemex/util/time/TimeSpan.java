package com.ixnemex.util.time;

import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.Duration;
import java.time.Period;
import java.util.Date;

/**
 * Time spans express a span of time expressed as years, months, weeks, days,
 * hours, minutes and seconds without any anchor time; in contrast 
 * AnchoredTimeSpan always refer to a particular time.
 */

public class TimeSpan implements Cloneable, Comparable<TimeSpan>
{
  protected int myYears;
  protected int myMonths;
  protected int myWeeks;
  protected int myDays;
  protected int myHours;
  protected int myMinutes;
  protected int mySeconds;
  
  
  /**
   * Creates a new instance with all components set to 0 (zero).
   */
  
  public TimeSpan()
  {
    
  }
  
  
  /**
   * Creates a new instance representing a period of hours, minutes and
   * seconds.
   * 
   * @param aHours
   * @param aMinutes
   * @param aSeconds
   */
  
  public TimeSpan(int aHours, int aMinutes, int aSeconds)
  {
    myHours = aHours;
    myMinutes = aMinutes;
    mySeconds = aSeconds;
  }
  
  
  /**
   * Creates a new instance representing a specified number of years, months,
   * weeks and days.
   * 
   * @param aYears
   * @param aMonths
   * @param aWeeks
   * @param aDays
   */
  
  public TimeSpan(int aYears, int aMonths, int aWeeks, int aDays)
  {
    myYears = aYears;
    myMonths = aMonths;
    myWeeks = aWeeks;
    myDays = aDays;
  }
  
  
  /**
   * Creates a new instance representing a period of time.
   * 
   * @param aYears
   * @param aMonths
   * @param aWeeks
   * @param aDays
   * @param aHours
   * @param aMinutes
   * @param aSeconds
   */
  
  public TimeSpan(int aYears, int aMonths, int aWeeks, int aDays, int aHours, int aMinutes, int aSeconds)
  {
    myYears = aYears;
    myMonths = aMonths;
    myWeeks = aWeeks;
    myDays = aDays;
    myHours = aHours;
    myMinutes = aMinutes;
    mySeconds = aSeconds;
  }
  
  
  /**
   * Creates a new instance from a string represented by the ISO 8601 format.
   * 
   * @param anISO8601 String represented according to ISO 8601
   * @throws ParseException 
   * @see #toIso8601()
   */
  
  public TimeSpan(String anISO8601) throws ParseException
  {
    // Slots follow toArray order: years, months, weeks, days, hours, minutes, seconds. Units that
    // are not given stay 0.
    int[] lapse = new int [] { 0, 0, 0, 0, 0, 0, 0 };
    // 'M' appears twice. Which one matches depends on start: months before 'T', minutes after it.
    char[] unit = { 'Y', 'M', 'W', 'D', 'H', 'M', 'S' };
    // The iterator sits on the leading 'P' or 'T', so each next() below reads past that character.
    int start = getOffset(anISO8601);
    StringCharacterIterator currChar = new StringCharacterIterator(anISO8601);
    
    // Stops once the iterator reaches the last character, which is the final unit letter. For
    // "P1Y2MT3M" this yields years 1, months 2 and minutes 3. A lone "P" leaves every unit at 0.
    end:
    while (currChar.getIndex() < anISO8601.length() - 1)
    {
      StringBuffer num = new StringBuffer();
      
      while (Character.isDigit(currChar.next()))
      {
        num.append(currChar.current());
      }
      
      char state = currChar.current();
      
      // After 'T' only hours, minutes and seconds are accepted, so a date letter there throws
      // ParseException.
      if (state == 'T')
      {
        start = 4;
        continue end;
      }
      
      // The search begins at start, so a unit that is repeated in the string overwrites its
      // earlier value.
      for (int i = start; i < unit.length; i++)
      {
        if (unit[i] == state)
        {
          // A letter with no digits before it leaves num empty, and parseInt then throws
          // NumberFormatException rather than ParseException.
          lapse[i] = Integer.parseInt(num.toString());
          
          continue end;
        }
      }
      
      throw new ParseException("Illegal ISO8601 tag '" + state + "'", currChar.getIndex());
    }
    
    setAll(lapse);
  }
  
  
  /**
   * Returns the first unit index the parser may match: 0 for strings starting with "P", 4 for
   * time-only strings starting with "T". Null or empty input throws.
   */
  private int getOffset(String iso8601) throws ParseException
  {
    if ((iso8601 == null) || (iso8601.isEmpty()))
    {
      throw new ParseException("Empty ISO8601 string", 0);
    }
    
    if (iso8601.startsWith("P"))
    {
      return 0;
    }
    
    if (iso8601.startsWith("T"))
    {
      return 4;
    }
    
    throw new ParseException("Illegal ISO8601 tag: " + iso8601.charAt(0), 0);
  }

  
  /**
   * Adds another TimeSpan to this TimeSpan.
   * 
   * @param other The other TimeSpan to add to this TimeSpan.
   */
  
  public void add(TimeSpan other)
  {
    // Units are added one by one with no carrying, so 50 minutes plus 20 minutes is 70 minutes,
    // not 1 hour 10 minutes. Sums past the int range wrap.
    myYears += other.getYears();
    myMonths += other.getMonths();
    myWeeks += other.getWeeks();
    myDays += other.getDays();
    myHours += other.getHours();
    myMinutes += other.getMinutes();
    mySeconds += other.getSeconds();
  }
  

  @Override
  public Object clone()
  {
    // All fields are primitives, so the shallow copy from Object.clone is independent of this
    // instance.
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException cnse)
    {
      // Not reached, since the class implements Cloneable.
      throw new InternalError();
    }
  }

  
  public int getDays()
  {
    return myDays;
  }

  
  public int getHours()
  {
    return myHours;
  }

  
  public int getMinutes()
  {
    return myMinutes;
  }

  
  public int getMonths()
  {
    return myMonths;
  }

  
  public int getSeconds()
  {
    return mySeconds;
  }

  
  public int getWeeks()
  {
    return myWeeks;
  }

  
  public int getYears()
  {
    return myYears;
  }
  
  
  /**
   * Expects at least seven values in toArray order. A shorter array throws
   * ArrayIndexOutOfBoundsException after the earlier fields are already set.
   */
  public void setAll(int[] aPeriod)
  {
    myYears = aPeriod[0];
    myMonths = aPeriod[1];
    myWeeks = aPeriod[2];
    myDays = aPeriod[3];
    myHours = aPeriod[4];
    myMinutes = aPeriod[5];
    mySeconds = aPeriod[6];
  }
  
  
  public void setDays(int newDays)
  {
    myDays = newDays;
  }

  
  public void setHours(int newHours)
  {
    myHours = newHours;
  }

  
  public void setMinutes(int newMinutes)
  {
    myMinutes = newMinutes;
  }

  
  public void setMonths(int newMonths)
  {
    myMonths = newMonths;
  }

  
  public void setSeconds(int newSeconds)
  {
    mySeconds = newSeconds;
  }

  
  public void setWeeks(int newWeeks)
  {
    myWeeks = newWeeks;
  }

  
  public void setYears(int newYears)
  {
    myYears = newYears;
  }
  
  
  /**
   * Removes another TimeSpan from this TimeSpan.
   * 
   * @param other The other TimeSpan to subtract from this TimeSpan
   */
  
  public void subtract(TimeSpan other)
  {
    // Same per-unit rule as add: there is no borrowing between units, so results can be negative.
    myYears -= other.getYears();
    myMonths -= other.getMonths();
    myWeeks -= other.getWeeks();
    myDays -= other.getDays();
    myHours -= other.getHours();
    myMinutes -= other.getMinutes();
    mySeconds -= other.getSeconds();
  }
  
  
  /**
   * Two instances are considered equal if they have equal number of years,
   * months, weeks, days, hours, minutes and seconds.
   */

  
  @Override
  public boolean equals(Object otherObject)
  {
    /* Not equal if other is not a (subclass of) TimeSpan */

    if (!(otherObject instanceof TimeSpan))
    {
      // Subclass instances can equal a plain TimeSpan.
      return false;
    }
    
    TimeSpan other = (TimeSpan)otherObject;
    
    // The comparison is per unit, so 1 hour does not equal 60 minutes and 1 week does not equal 7
    // days.
    if ((myYears != other.getYears()) ||
        (myMonths != other.getMonths()) ||
        (myWeeks != other.getWeeks()) ||
        (myDays != other.getDays()) ||
        (myHours != other.getHours()) ||
        (myMinutes != other.getMinutes()) ||
        (mySeconds != other.getSeconds()))
    {
      return false;
    }
    
    return true;
  }
  
  
  @Override
  public int hashCode()
  {
    // Consistent with equals, because equal units always produce the same ISO string.
    return toIso8601().hashCode();
  }
  
  
  public int[] toArray()
  {
    return new int [] 
             { myYears, myMonths, myWeeks, myDays, myHours, myMinutes, mySeconds };
  }
  
  
  /**
   * Gets the ISO 8601 format. The format represents a period as
   * <code>PnYnMnWnDTnHnMnS</code> where
   * <code>P</code> means period and <code>T</code> is a prefix for the time
   * part.<br> 
   * Parts with zeroes are excluded. Thus a period of 1 hour will
   * be represented as <code>PT1H</code>, and not 
   * <code>P0Y0M0W0DT1H0M0S</code>.
   * <p>
   * A TimeSpan with no value at all has an empty string value. 
   * 
   * @return String ISO 8601-compliant representation of the period
   * @see #TimeSpan(String)
   */
  
  public String toIso8601()
  {
    StringBuffer buf = new StringBuffer();
    
    int[] lapse = toArray();
 //      0   1    2   3   4   5   6
    String[] tag = new String [] { "Y", "M", "W", "D", "H", "M", "S" }; 
    // lastNonZero decides both whether anything is written at all and whether a time part follows.
    int lastNonZero = -1;
    
    /* Find last non-zero value */

    for (int i = 6; i > -1; i--)
    {
      if (lapse[i] != 0)
      {
        lastNonZero = i;
        break;
      }
    }
    
    if (lastNonZero != -1)
    {
      buf.append("P");
    
      /* Date part */
      
      for (int i = 0; i < 4; i++)
      {
        if (lapse[i] != 0)
        {
          buf.append(lapse[i]);
          buf.append(tag[i]);
        }
      }
    }
    
    // Only spans with a non-zero hour, minute or second get the "T" part. 1 day 2 hours gives
    // "P1DT2H", and 2 hours alone gives "PT2H". The all-zero result "" is rejected by the String
    // constructor.
    if (lastNonZero > 3)
    {
      buf.append("T");
      
      /* Time part */
      
      for (int i = 4; i < 7; i++)
      {
        if (lapse[i] != 0)
        {
          buf.append(lapse[i]);
          buf.append(tag[i]);
        }
      }
    }
    
    return buf.toString();
  }
  
  
  /**
   * Returns a human-readable string representation of this TimeSpan.
   * The string is in the form 
   * <code>1 year, 2 months, 20 days, 10 hours, and 4 seconds</code>
   * Parts with zeroes are excluded. Note that all units are
   * pluralized depending on value.
   * <p>
   * A TimeSpan with no value at all has an empty string value.
   * 
   * @see #toIso8601()
   */
  
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    
    int[] lapse = toArray();
 //      0   1   2   3   4   5   6
    String[] singular = { "year", "month", "week", "day", "hour", "minute", "second"};
    String[] plural = { "years", "months", "weeks", "days", "hours", "minutes", "seconds"};
    
    /* Find last non-zero */
    
    int lastNonZero = -1;
    
    for (int i = 6; i > -1; i--)
    {
      if (lapse[i] != 0)
      {
        lastNonZero = i;
        break;
      }
    }
    
    // done counts the parts written so far and picks the separator before the last part: "1 year
    // and 2 days" with two parts, "1 year, 2 days, and 3 hours" with more.
    int done = 0;
    for (int i = 0; i < 7; i++)
    {
      if (lapse[i] != 0)
      {
        if (done != 0)
        {
          if (i == lastNonZero)
          {
            /* Number of non-zeros so far determines comma or and */
            
            if (done == 1)
            {
              buf.append(" and ");
            }
            else
            {
              buf.append(", and ");
            }
          }
          else
          {
            buf.append(", ");
          }
        }
        
        buf.append(lapse[i]);
        buf.append(" ");
        
        // Only exactly 1 takes the singular. Zero is never printed, and -1 reads "-1 days".
        if (lapse[i] == 1)
        {
          buf.append(singular[i]);
        }
        else
        {
          buf.append(plural[i]);
        }
        
        done++;
      }
    }
    
    return buf.toString();
  }
  
  
  /*
   * TimeSpans are compared by anchoring both at the current time and
   * comparing the resulting end dates.
   */
  
  @Override
  public int compareTo(TimeSpan o)
  {
    // Null sorts before any span.
    if (o == null)
    {
      return 1;
    }
    
    // Equal units return 0 without anchoring. Otherwise both spans share one anchor instant, and
    // their end dates decide the order.
    if (equals(o))
    {
      return 0;
    }
    
    Date d = new Date();
    
    AnchoredTimeSpan ats1 = new AnchoredTimeSpan(d, this);
    AnchoredTimeSpan ats2 = new AnchoredTimeSpan(d, o);
    
    return ats1.getEnd().compareTo(ats2.getEnd());
  }
  
  
  /**
   * This is an inner class, not a static one, so constructing it outside needs an enclosing
   * TimeSpan instance.
   */
  public class PeriodAndDuration
  {
    public final Period period;
    public final Duration duration;
    
    public PeriodAndDuration(Period aPeriod, Duration aDuration)
    {
      period = aPeriod;
      duration = aDuration;
    }
  }
  
  
  /**
   * Converts this instance to a PeriodAndDuration.
   */
  
  public PeriodAndDuration toPeriodAndDuration()
  {
    // Splitting "P1DT2H" gives "P1D" and "2H". "PT2H" gives "P" and "2H". An all-zero span gives a
    // single "".
    String[] splitted = toIso8601().split("T");
    Period period = Period.ZERO;
    Duration duration = Duration.ZERO;
    
    // A bare "P" holds no date units and would not parse, so Period stays zero.
    if (splitted[0].length() > 1)
    {
      // Period.parse folds weeks into days, so "P2W3D" gives 17 days.
      period = Period.parse(splitted[0]);
    }
    
    if (splitted.length > 1)
    {
      // Duration.parse needs the "PT" prefix that the split removed.
      duration = Duration.parse("PT" + splitted[1]);
    }
    
    return new PeriodAndDuration(period, duration);
  }
  

  /**
   * Converts the time part of this instance to a Duration.
   */
  
  public Duration toDuration()
  {
    // Years, months, weeks and days are dropped. Only hours, minutes and seconds remain.
    PeriodAndDuration pad = toPeriodAndDuration();
    
    return pad.duration;
  }
}
