package com.ixnemex.config;

/**
 * Filters out nodes with non numeric keys.
 * <p>
 * Typically, numbered children are used to handle lists.
 *
 */
public class NumberedNodeFilter {
	
	public static boolean test(ConfigNode o) {
		if (o == null) {
			return false;
		}
		try {
			// A null key also throws NumberFormatException and is filtered out; "+3" and "-3"
			// pass.
			Integer.parseInt(o.getKey());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
