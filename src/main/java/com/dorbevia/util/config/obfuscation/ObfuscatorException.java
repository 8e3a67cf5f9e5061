package com.dorbevia.util.config.obfuscation;

/**
 * Exception for problems that happens obfuscating a parameter
 */
public class ObfuscatorException extends Exception {

	private static final long serialVersionUID = 5018094437367988006L;

	/**
	 * Constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public ObfuscatorException(String message, Throwable cause) {
		super(message, cause);
	} 

}
