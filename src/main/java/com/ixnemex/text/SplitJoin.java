package com.ixnemex.text;

/**
 * Defines conversions between camel case and named format.
 */
public interface SplitJoin {
	/**
	 * Implementations split a string into words and join assembles words back into one string.
	 */
	public String[] split(String camelCase);

	public String join(String[] words);
}
