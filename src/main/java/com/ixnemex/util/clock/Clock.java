package com.ixnemex.util.clock;

/**
 * Very basic clock service.
 */
public interface Clock {
	/**
	 * Current millis from a clock
	 */
	long getTime();
}
