/*
 * Presents a list of inner KeyStore objects as one keystore, prefixing each inner alias with the
 * inner store's list position and a colon. Each per-alias call splits the outer alias with
 * getKeyStore and getAlias and forwards to the chosen inner store. The aliases, size and
 * getCertificateAlias calls walk every inner store. The list comes from a Parameter through
 * engineLoad, replacing any stores added with addKeyStore; stream load and store both throw
 * IOException.
 */
package com.ixnemex.security.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A {@link KeyStore} that can be used to wrap up other keystores. Aliases
 * have the form <code>index:alias</code>, where <code>index</code> selects
 * one of the inner keystores and <code>alias</code> is the alias within it.
 * <p>
 * The inner keystores are given with a {@link Parameter}:
 * <pre>
 *   KeyStoreKeyStore.Parameter p = new KeyStoreKeyStore.Parameter();
 *   p.addStore(firstKeyStore);
 *   p.addStore(secondKeyStore);
 *   KeyStore keyStore = KeyStore.getInstance("KeyStore", "iD2Store");
 *   keyStore.load(p);
 * </pre>
 * <p>
 * It can't be loaded from or stored to a stream.
 */
public class KeyStoreKeyStore
		extends KeyStoreSpi
{
	public static class Parameter
			implements KeyStore.LoadStoreParameter
	{
		/**
		 * The position of a store in this list becomes its alias prefix, so order matters.
		 */
		List<KeyStore> keystores = new LinkedList<KeyStore>();

		public void addStore(KeyStore o)
		{
			keystores.add(o);
		}

		/**
		 * Returns the live list; engineLoad keeps this same list, so stores added to the parameter
		 * afterwards also appear in the keystore.
		 */
		public List<KeyStore> getKeyStores()
		{
			return this.keystores;
		}

		@Override
		public KeyStore.ProtectionParameter getProtectionParameter()
		{
			return null;
		}
	}

	List<KeyStore> myKeyStores = new LinkedList<KeyStore>();

	public KeyStoreKeyStore()
	{

	}

	public void addKeyStore(KeyStore keyStore)
	{
		myKeyStores.add(keyStore);
	}

	/**
	 * Given an alias of the form <code>0:DEMO</code>
	 * return the inner keystore with index 0.
	 */

	protected KeyStore getKeyStore(String alias)
	{
		// With limit 2 only the first colon splits, so 0:a:b selects store 0 with inner alias a:b;
		// a non-numeric prefix throws NumberFormatException.
		String[] indexAlias = alias.split(":", 2);
		int index = Integer.parseInt(indexAlias[0]);
		if ((index < 0) || (index >= myKeyStores.size()))
			throw new IndexOutOfBoundsException("Index out of range");
		return myKeyStores.get(index);
	}

	/**
	 * Given an alias of the form <code>0:DEMO</code>
	 * return the alias within the inner keystore, <code>DEMO</code>.
	 */

	protected String getAlias(String alias)
	{
		String[] indexAlias = alias.split(":", 2);
		// An alias with no colon yields a one-element array, so this throws
		// ArrayIndexOutOfBoundsException, which is an IndexOutOfBoundsException.
		return indexAlias[1];
	}

	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		try
		{
			return getKeyStore(alias).getKey(getAlias(alias), password);
		}
		catch (KeyStoreException e)
		{
			// The SPI method cannot throw KeyStoreException, which an inner store raises when not
			// loaded, so it is wrapped unchecked.
			throw new RuntimeException(e);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		try
		{
			return getKeyStore(alias).getCertificateChain(getAlias(alias));
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Certificate engineGetCertificate(String alias)
	{
		try
		{
			return getKeyStore(alias).getCertificate(getAlias(alias));
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Date engineGetCreationDate(String alias)
	{
		// Always null, whatever the alias.
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password,
								  Certificate[] chain) throws KeyStoreException
	{
		try
		{
			getKeyStore(alias).setKeyEntry(
					getAlias(alias), key, password, chain);
		}
		catch (IndexOutOfBoundsException e)
		{
			// Covers both an index outside the list and an alias without a colon; a non-numeric
			// index still escapes as NumberFormatException.
			throw new KeyStoreException("No such inner key store");
		}
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException
	{
		try
		{
			getKeyStore(alias).setKeyEntry(getAlias(alias), key, chain);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new KeyStoreException("No such inner key store");
		}
	}

	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException
	{
		try
		{
			getKeyStore(alias).setCertificateEntry(getAlias(alias), cert);
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new KeyStoreException("No such inner key store");
		}
	}

	public void engineDeleteEntry(String alias)
			throws KeyStoreException
	{
		// No exception mapping here, so a bad index or a missing colon propagates unchecked.
		getKeyStore(alias).deleteEntry(getAlias(alias));
	}

	public Enumeration<String> engineAliases()
	{
		Set<String> result = new HashSet<String>();
		for (int i = 0; i < myKeyStores.size(); i++)
		{
			KeyStore store = myKeyStores.get(i);
			Enumeration<String> e;
			try
			{
				// An inner store that throws, for example one not loaded, contributes no aliases
				// and is skipped.
				e = store.aliases();
			}
			catch (KeyStoreException x)
			{
				continue;
			}
			while ((null != e) && e.hasMoreElements())
				result.add(i + ":" + e.nextElement());
		}
		return Collections.enumeration(result);
	}

	public boolean engineContainsAlias(String alias)
	{
		try
		{
			return getKeyStore(alias).containsAlias(getAlias(alias));
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
		catch (IndexOutOfBoundsException e)
		{
			// Any malformed alias, whether out of range, without a colon or with a non-numeric
			// index, answers false rather than throwing.
			return false;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	public int engineSize()
	{
		int result = 0;
		for (Iterator<KeyStore> it = myKeyStores.iterator(); it.hasNext(); )
		{
			try
			{
				// Unlike engineAliases, an inner store that throws fails the whole count instead
				// of being skipped.
				result += it.next().size();
			}
			catch (KeyStoreException e)
			{
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	public boolean engineIsKeyEntry(String alias)
	{
		try
		{
			return getKeyStore(alias).isKeyEntry(getAlias(alias));
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		try
		{
			return getKeyStore(alias).isCertificateEntry(getAlias(alias));
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		// Not efficient, but it works
		Enumeration<String> e = engineAliases();
		while (e.hasMoreElements())
		{
			String alias = e.nextElement();
			// Linear scan over all aliases; if the same certificate sits in several stores, which
			// alias is returned depends on HashSet order.
			if ((engineIsCertificateEntry(alias) || engineIsKeyEntry(alias))
					&& cert.equals(engineGetCertificate(alias)))
				return alias;
		}
		return null;
	}

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		throw new IOException("Can't store a KeyStoreKeyStore");
	}

	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		throw new IOException("Must load KeyStoreKeyStore with LoadStoreParameter");
	}

	public void engineLoad(KeyStore.LoadStoreParameter param)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		// Replaces the current list, including stores added with addKeyStore; a parameter of
		// another class throws ClassCastException.
		myKeyStores = ((KeyStoreKeyStore.Parameter) param).getKeyStores();

	}

	@Override
	public KeyStore.Entry engineGetEntry(String alias,
								KeyStore.ProtectionParameter protParam)
			throws KeyStoreException,
			NoSuchAlgorithmException,
			UnrecoverableEntryException
	{
		// Unlike the other getters, KeyStoreException from the inner store passes through as
		// declared.
		return getKeyStore(alias).getEntry(getAlias(alias), protParam);
	}
}
