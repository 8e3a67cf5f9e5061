/*
 * Checked exception for failed time strings, raised with theLengthError or theParseError as its
 * type code.
 */
package com.ixnemex.util.time;

public class GeneralizedTimeException extends Exception
{

	public GeneralizedTimeException(String s, int type)
	{
		super(s);
	}

	public static final int theLengthError = 1;
	public static final int theParseError = 2;
} // end class GeneralizedTimeException
