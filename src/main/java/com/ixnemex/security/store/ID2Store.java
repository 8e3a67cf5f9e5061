/*
 * Registers, as a JCA security provider, this package's keystore types and the key-management one,
 * plus file-extension aliases for them. It also registers two key factories whose classes come
 * from BouncyCastle; install adds one instance to the platform's provider list.
 */
package com.ixnemex.security.store;

import com.ixnemex.security.keymgmt.KeyKeeperKeyStore;
import com.ixnemex.security.util.Oid;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A {@link Provider} with our cert store services defined in it
 */

public class ID2Store extends Provider
{
    private static final long serialVersionUID = 1L;
    private static final String theName = "iD2Store";
	protected final static String theInfo = "iD2 key and cert store provider";
	protected final static double theVersion = 1.0;
	static final public String PROVIDER_NAME = theName;

	public ID2Store()
	{
		super(theName, theVersion, theInfo);
		put("KeyStore.KeyKeeper", KeyKeeperKeyStore.class.getName());
		put("KeyStore.CertStore", CertStoreKeyStore.class.getName());
		put("KeyStore.KeyStore", KeyStoreKeyStore.class.getName());
		put("KeyStore.CertDirectory", CertDirectoryKeyStore.class.getName());
		// An Alg.Alias entry lets KeyStore.getInstance resolve an extension such as p12 to the
		// named type.
		put("Alg.Alias.KeyStore.dir", "CertDirectory");
		put("Alg.Alias.KeyStore.p12", "PKCS12");
		put("Alg.Alias.KeyStore.pfx", "PKCS12");
		put("KeyStore.PKCS12", Pkcs12KeyStore.class.getName());
		put("Alg.Alias.KeyStore.p7b", "CertStore");
		put("Alg.Alias.KeyStore.p7c", "CertStore");
		put("Alg.Alias.KeyStore.cer", "CertStore");
		put("Alg.Alias.KeyStore.crt", "CertStore");

		// use BouncyCastle's key factories for these algorithms, looked up by OID
		put("KeyFactory.RSAES-OAEP", new BouncyCastleProvider().getService("KeyFactory", Oid.theRsaEsOaep.getString()).getClassName());
		put("KeyFactory.RSASSA-PSS", new BouncyCastleProvider().getService("KeyFactory", Oid.theRsaSsaPss.getString()).getClassName());
	}

	static protected boolean installed = false;

	public static void install()
	{
		// After the first call, later calls do nothing.
		if (!installed)
			Security.addProvider(new ID2Store());
		installed = true;
	}

	public Object get(Object key)
	{
		return super.get(key);
	}

}
