package com.ixnemex.util.clock;

import java.util.Date;

/**
 * Like system clock, but possible startTime and pauses.
 */
public class VirtualClock implements Clock {
	
	/** Offset of this clock behind the system clock, in milliseconds. */
	protected long myDelta = 0;
	
	/** If non-zero, value indicates the quasi-time when the last clock pause occurred.
     *  See getTime() */
	protected long myStoppedAt = 0;

	/**
	 * Instantiate at current Date time.
	 */
	public VirtualClock() {
	}
	
	/**
	 * Instantiate at given date time.
	 * @param t0 clock reading in milliseconds since 1 Jan 1970.
	 */
	public VirtualClock(long t0) {
		this(t0, false);
	}
	
	public VirtualClock(long t0, boolean stop) {
		long now = System.currentTimeMillis();
		// Positive when t0 is in the past. With now 10000 and t0 4000, the delta is 6000 and the
		// clock first reads 4000.
		myDelta = now - t0;
		if (stop) {
			// A clock created stopped reads t0 until start() is called.
			myStoppedAt = t0;
		}
	}
	
	@Override
	public synchronized long getTime() {
		if (myStoppedAt != 0) {
			return myStoppedAt;
		}
		long now = System.currentTimeMillis() - myDelta;
		return now;
	}
	
	public synchronized void setTime(long value) {
		if (myStoppedAt != 0) {
			// While stopped, this moves the frozen reading, and start() resumes from the new
			// value.
			myStoppedAt = value;
		} else {
			myDelta = System.currentTimeMillis() - value;
		}
	}
	
	
	public synchronized void stop() {
		if (myStoppedAt != 0) {
			return;
		}
		myStoppedAt = System.currentTimeMillis() -myDelta;
	}
	
	public synchronized void start() {
		if (myStoppedAt == 0) {
			return;
		}
		// Recomputing the delta resumes from the frozen reading without a jump. Time spent paused
		// is not counted.
		myDelta = System.currentTimeMillis() - myStoppedAt; 
		myStoppedAt = 0;
	}
	
	@Override
	public String toString() {
		return "VirtualClock: {" + (myStoppedAt != 0 ? "stopped" : "running") + " " + new Date(getTime()) + "}";
	}
}
