package com.ixnemex.util.config.tree;

/**
 * Indicates a config file parsing error which may have a user cause.
 */

public class ConfigFileParsingException extends Exception {

	private static final long serialVersionUID = 4589131355124089080L;

	/**
	 * Constructs a new ConfigFileParsingException with no detail message.
	 */
	ConfigFileParsingException() {
		// Package-private constructors; this is a checked exception, so callers of read must
		// handle or declare it.
		super();
	}

	/**
	 * Constructs a new ConfigFileParsingException with the specified detail message.
	 */
	ConfigFileParsingException(String s) {
		super(s);
	}
}
