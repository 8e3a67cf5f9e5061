package com.ixnemex.config;

/**
 * Comparison function for numbered child nodes.
 * <p>
 * <b>Used for sorting. Keys must be integers.</b>
 * 
 */
public final class NumberedNodeComparator {
	
	public static int compare(ConfigNode first, ConfigNode second) {
		// A null or non-integer key throws NumberFormatException.
		int i0 = Integer.parseInt(first.getKey());
		int i1 = Integer.parseInt(second.getKey());
		// Explicit comparison, since subtracting the two values could overflow.
		if (i0 == i1) {
			return 0;
		} else if (i0 < i1) {
			return -1;
		} else {
			return 1;
		}
	}

}
