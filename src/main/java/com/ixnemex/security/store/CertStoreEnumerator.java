package com.ixnemex.security.store;

import java.util.Enumeration;

/**
 * This is an {@link Enumeration} over the objects of the CertStoreEntries in a
 * {@link CertStore}. It's just a list iterator over one of the lists that
 * a cert base is stored on.
 */
public class CertStoreEnumerator <E> implements Enumeration <E>
{
	protected CertStoreEntry myEntry;
	protected CertStoreEntry myLast;

	/**
	 * last is the tail. Enumeration starts at its successor, the head, and ends after yielding
	 * last itself, so last must not be null.
	 */
	protected CertStoreEnumerator (CertStoreEntry last)
	{
		myEntry = last.myNext;
		myLast = last;
	}

	public boolean hasMoreElements ()
	{
		return null != myEntry;
	}

	public E nextElement ()
	{
		E answer = (E) myEntry.getObject ();
		myEntry = (myEntry == myLast) ? null : myEntry.myNext;
		return answer;
	}
}
