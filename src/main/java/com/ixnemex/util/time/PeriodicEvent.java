package com.ixnemex.util.time;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class PeriodicEvent {

    /**
     * Returns the {@code Instant} of the next event according to the {@code TimeSpan period} that occurs after
     * the given {@code now Instant}.
     */
    public static Instant getNextOccurrenceOfPeriod(final Instant now, final TimeSpan offset, final TimeSpan period) {

        final TimeSpan.PeriodAndDuration periodAsJava8Object = period.toPeriodAndDuration();

        // Midnight and the offset are both taken in the system default zone.
        final ZoneId timeZoneId = ZoneId.systemDefault();

        final LocalDateTime nowAsLocalDateTime = LocalDateTime.ofInstant(now, timeZoneId);  // default time zone

        // Start at midnight of the current day, apply the offset, then step
        // forward by the period until the result lies after now.
        LocalDateTime v = nowAsLocalDateTime.toLocalDate().atStartOfDay();

        if (offset != null) {
            v = v.plus(offset.toDuration());
        }

        // Steps until the result is strictly after now, so an event exactly at now moves on by one
        // period. The period must be nonzero or the loop never ends.
        while (true) {
            if (v.isAfter(nowAsLocalDateTime)) {
                break;
            }
            v = v.plus(periodAsJava8Object.period);
            v = v.plus(periodAsJava8Object.duration);
        }

        // A local time that falls in a daylight-saving gap is shifted forward by ZonedDateTime.of.
        return ZonedDateTime.of(v, timeZoneId).toInstant();
    }

}
