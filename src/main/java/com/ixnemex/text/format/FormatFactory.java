package com.ixnemex.text.format;

import java.text.Format;

/**
 * Defines a means of instantiating a new Format instance according to format string specification.
 */
public interface FormatFactory {
	/**
	 * Instantiates a Format
	 * 
	 * @param spec String format specification
	 * @return Instance
	 * @throws IllegalArgumentException When specification contains invalid parameter keys or values
	 */
	public Format getInstance(String spec) throws IllegalArgumentException;
}
