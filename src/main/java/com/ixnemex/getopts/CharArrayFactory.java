/*
 * Converts an option's text value into a char array.
 */
package com.ixnemex.getopts;

public class CharArrayFactory implements Factory {

	@Override
	public Object newInstance(String s) throws IllegalArgumentException {
		return s.toCharArray();
	}

}
