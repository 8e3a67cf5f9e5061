package com.ixnemex.text.format;

/**
 * Represents a null value
 */
public class Null {
	/**
	 * This text appears wherever a null value is formatted.
	 */
	@Override
	public String toString() {
		return "(null)";
	}
}
