/*
 * A clock that reads the system time in milliseconds since the epoch.
 */
package com.ixnemex.util.clock;

import java.util.Date;

public class RealTimeClock implements Clock {
	
	
	public RealTimeClock() {
	}

	@Override
	public long getTime() {
		return System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return "RealTimeClock: {" + new Date(getTime()) + "}";
	}

}
