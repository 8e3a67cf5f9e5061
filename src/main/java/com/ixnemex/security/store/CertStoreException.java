package com.ixnemex.security.store;

import java.io.IOException;

/**
 * An exception thrown when something is wrong with a CertStore
 */
public class CertStoreException
		extends IOException
{

	static String theNotACertStoreFileException = "Not a CertStore file";

	/**
	 * This message is used when a stream fails the file header check.
	 */
	public CertStoreException()
	{
		super(theNotACertStoreFileException);
	}

	public CertStoreException(String s)
	{
		super(s);
	}
}
