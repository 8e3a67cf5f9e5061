package com.ixnemex.security.util;

/**
 * The ASN.1 exception class indicates ASN.1 errors.
 */
public class AsnException extends Exception {
	/**
	 * The exception was created with neither a message nor cause.
	 */
	public AsnException() {
	}
	
	/**
	 * Creates an exception with a message.
	 * 
	 * @param s
	 *            Message containing details about the ASN.1 error.
	 */
	public AsnException( String s ) {
		// Message only; getCause returns null.
		super( s );
	}
	
	/**
	 * Creates an exception with a message.
	 * 
	 * @param s
	 *            Message containing details about the ASN.1 error.
	 * @param cause
	 *            Throwable that caused this exception.
	 */
	public AsnException( String s, Throwable cause ) {
		// Keeps the cause so getCause can return it.
		super( s, cause );
	}
	
	/** Serial version UID */
	private static final long serialVersionUID = 7210922584562197084L;
}
