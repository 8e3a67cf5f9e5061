package com.ixnemex.util.config.tree;

/**
 * Indicates a config file format error which seems to indicate a coding error.
 */

public class ConfigFileFormatError extends Error {

	private static final long serialVersionUID = 350737206264786061L;

	/**
	 * Constructs a new ConfigFileFormatError with no detail message.
	 */
	ConfigFileFormatError() {
		// Package-private constructors mean only this package can raise this unchecked error.
		super();
	}

	/**
	 * Constructs a new ConfigFileFormatError with the specified detail message.
	 */
	ConfigFileFormatError(String s) {
		super(s);
	}
}
