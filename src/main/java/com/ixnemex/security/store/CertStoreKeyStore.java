package com.ixnemex.security.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * A {@link KeyStore} that is a facade onto a {@link CertStore}.
 * To instantiate this KeyStore over a pre-existing {@link CertStore}, you
 * would do something like this:
 * <pre><code>
 *	CertStoreKeyStore.CertStoreLoadStoreParameter p;
 *	p = new CertStoreKeyStore.CertStoreLoadStoreParameter(certStore);
 *	KeyStore keyStore = KeyStore.getInstance("CertStore", "iD2Store");
 *      keyStore.load(p);
 * </code></pre>
 * <p>
 * You can just read in a {@link CertStore} file from a {@link InputStream}
 * using the following call:
 * <pre><code>
 *	keyStore.load(inputStream, null);
 * </code></pre>
 * <p>
 * Keys are not supported; only certificate entries are held.
 */

public class CertStoreKeyStore
		extends KeyStoreSpi
{

	/**
	 * Wraps an existing CertStore for engineLoad. There is no password, so the protection
	 * parameter is null.
	 */
	public static class CertStoreLoadStoreParameter
			implements KeyStore.LoadStoreParameter
	{
		private CertStore cs;

		public CertStoreLoadStoreParameter(CertStore cs)
		{
			this.cs = cs;
		}

		public KeyStore.ProtectionParameter getProtectionParameter()
		{
			return null;
		}
	}

	// Instances
	protected CertStore certs = new CertStore();

	public CertStoreKeyStore()
	{
		super();

	}

	public Enumeration<String> engineAliases()
	{
		return certs.aliases();
	}

	public boolean engineContainsAlias(String alias)
	{
		return certs.containsAlias(alias);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		certs.deleteEntry(alias);
	}

	public Certificate engineGetCertificate(String alias)
	{
		return certs.getCertificate(alias);
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		return certs.getCertificateAlias(cert);
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		return certs.getCertificateChain(alias);
	}

	public Date engineGetCreationDate(String alias)
	{
		return certs.getCreationDate(alias);
	}

	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// No keys are ever held, so this is always null and engineIsKeyEntry is always false.
		return null;
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		return certs.isCertificateEntry(alias);
	}

	public boolean engineIsKeyEntry(String alias)
	{
		return false;
	}

	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		certs.load(stream, password);
	}

	public void engineLoad(KeyStore.LoadStoreParameter param)
	{
		// Any other parameter type, including null, is rejected.
		if (!(param instanceof CertStoreLoadStoreParameter))
			throw new IllegalArgumentException("Unknown parameter: " + param);
		// The caller's CertStore is used directly and replaces the current one, so changes made
		// through either side are seen by both.
		certs = ((CertStoreLoadStoreParameter) param).cs;
	}


	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException
	{
		certs.setCertificateEntry(alias, cert);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException
	{
		// Key entries are always refused, so only certificate entries can be added.
		throw new KeyStoreException("setKeyEntry not impl");
	}

	public void engineSetKeyEntry(
			String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException
	{
		throw new KeyStoreException("setKeyEntry not impl");
	}

	public int engineSize()
	{
		return certs.size();
	}

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException
	{
		certs.store(stream, password);
	}
}
