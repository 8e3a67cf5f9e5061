package com.ixnemex.security.store;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The base of the streams a {@link CertStore} is loaded from. Each format
 * hands out its entries through {@link #getNextEntry}; the data bytes of an
 * entry that carries none are then read from this stream.
 */
public abstract class CertInputStream extends FilterInputStream
{

	public CertInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Returns the next entry, or null at the end of the store.
	 */
	public abstract CertStoreEntry getNextEntry()
			throws IOException;

	/**
	 * Reads until the array is full.
	 *
	 * @throws EOFException if the stream ends first
	 */
	public void readFully(byte[] b)
			throws IOException
	{
		for (int n = 0; n < b.length; )
		{
			int count = in.read(b, n, b.length - n);
			if (count < 0)
				throw new EOFException();
			n += count;
		}
	}
}
