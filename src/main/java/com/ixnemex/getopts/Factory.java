/*
 * Turns an option's text value into an object of some target type.
 */
package com.ixnemex.getopts;

public interface Factory {

	public Object newInstance(String s) throws IllegalArgumentException;

}
