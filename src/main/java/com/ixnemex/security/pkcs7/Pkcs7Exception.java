/*
 * Exception for PKCS#7 processing that carries a numeric type whose constant indexes a fixed
 * message table, so callers can test getType() rather than parse the message text.
 */
package com.ixnemex.security.pkcs7;

public class Pkcs7Exception extends Exception {
	
	private static final long serialVersionUID = 163640724009119150L;
	protected int myType;
	
	public static final int theUnspecified = 0;
	public static final int theNoCertificateFound = 1;
	public static final int theNoMessageSupplied = 2;
	public static final int theInternalIOError = 3;
	public static final int theInternalAsnBuildError = 4;
	public static final int theSignatureError = 5;
	
	/**
	 * Indexed by the type constants, so entry order must match them; a type outside 0 to 5 makes
	 * the typed constructors throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] messages = {
		"Unspecified",
		"No matching certificate found",
		"Original message needs to be supplied when SignedData message is detached",
		"Internal IO error",
		"Unable to encode/decode parts of the message",
		"Cannot perform sign"
	};

	/**
	 * myType keeps its default 0, which equals theUnspecified.
	 */
	public Pkcs7Exception() {
		super();
	}

	public Pkcs7Exception(int type) {
		super(messages[type]);
		myType = type;
	}

	public Pkcs7Exception(int type, String s, Throwable cause) {
		super(messages[type] + ", " + s, cause);
		myType = type;
	}

	public Pkcs7Exception(String s) {
		super(s);
		myType = theUnspecified;
	}

	public Pkcs7Exception(String s, Throwable cause) {
		super(s, cause);
		myType = theUnspecified;
	}
	
	public int getType() {
		return myType;
	}

}
