/*
 * Checks the time utilities: ISO 8601 durations in TimeSpan with addition and subtraction, an
 * AnchoredTimeSpan that is printed and read back, the next slot of a periodic event, month
 * arithmetic on GeneralizedTime, date parsing in two layouts, and a VirtualClock that is set,
 * started and stopped. The tests that depend on the default zone set it to UTC and restore it in
 * finally.
 */
package com.ixnemex.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.ixnemex.util.clock.VirtualClock;

public class TimeTest {

    @Test
    public void timeSpanParsePrintAddSubtract() throws ParseException {
        TimeSpan s = new TimeSpan("P1Y2M3DT4H5M6S");
        assertEquals("P1Y2M3DT4H5M6S", s.toIso8601());
        s.add(new TimeSpan("PT1H"));
        assertEquals(5, s.getHours());
        s.subtract(new TimeSpan("P1Y"));
        // Subtracting the year leaves the other fields, and the zero year is left out of the
        // printed form.
        assertEquals("P2M3DT5H5M6S", s.toIso8601());
        // A text that does not begin with P is refused.
        assertThrows(ParseException.class, () -> new TimeSpan("X1D"));
    }

    @Test
    public void anchoredTimeSpanReadsBackWhatItPrints() throws ParseException {
        TimeZone saved = TimeZone.getDefault();
        try {
            // the date format takes the zone when the class loads, so the zone is set once
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Date start = new Date(1767268800000L); // 2026-01-01T12:00:00Z
            AnchoredTimeSpan a = new AnchoredTimeSpan(start, new TimeSpan("P1D"));
            // Parses the printed start and duration back, and both must survive the round trip.
            AnchoredTimeSpan b = new AnchoredTimeSpan(a.toString());
            assertEquals(start, b.getStart());
            assertEquals(86400000L, b.toMillis());
            assertEquals("20260101T120000Z/P1D",
                new AnchoredTimeSpan(new Date(1767268800000L), new TimeSpan("P1D")).toString());
        }
        finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void periodicEventAndGeneralizedTime() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            Instant now = Instant.parse("2026-01-01T10:30:00Z");
            // Slots fall every six hours starting at three o'clock, so from 10:30 the next is
            // 15:00.
            assertEquals(Instant.parse("2026-01-01T15:00:00Z"),
                PeriodicEvent.getNextOccurrenceOfPeriod(now, new TimeSpan("PT3H"), new TimeSpan("PT6H")));
            GeneralizedTime g = new GeneralizedTime("20260131120000Z");
            // Adding a month to the 31st lands on the last day of the next month instead of
            // running over into the month after.
            assertEquals("20260228120000Z", g.addTimeSpan(new TimeSpan("P1M")).getString());
            assertEquals(DateConverter.toDate("2026-01-01"), DateConverter.toDate("20260101"));
            // Month 13 gives null rather than an exception.
            assertNull(DateConverter.toDate("2026/13/01"));
        }
        finally {
            TimeZone.setDefault(saved);
        }
        // A year alone is too short and is refused.
        assertThrows(GeneralizedTimeException.class, () -> new GeneralizedTime("2026"));
    }

    @Test
    public void virtualClockStopsAndRuns() throws InterruptedException {
        VirtualClock c = new VirtualClock(1000L, true);
        assertEquals(1000L, c.getTime());
        // setTime replaces the reading; after start the clock advances from 5000 with real time,
        // and after stop two reads agree.
        c.setTime(5000L);
        assertEquals(5000L, c.getTime());
        c.start();
        Thread.sleep(20);
        c.stop();
        long t = c.getTime();
        assertEquals(t, c.getTime());
        // At least the 20 ms slept must show on the clock.
        assertEquals(true, t >= 5020L);
    }
}
