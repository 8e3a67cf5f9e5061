/*
 * Holds one shared key store and looks up certificates and private keys in it by certificate
 * pattern. init keeps the "store" config node, and the first getKeyStore call loads it, unless
 * setStore already supplied one, by converting that node and wiring this object from its "key"
 * child. So init, or else setStore, must come before any lookup.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.security.ExtensionBasedKeyStoreFactory;
import com.ixnemex.security.MultiKeyStoreFactory;
import com.ixnemex.security.NewKeyStoreFactory;
import com.ixnemex.security.Pkcs11KeyStoreFactory;
import com.ixnemex.security.SunPkcs11KeyStoreFactory;
import com.ixnemex.security.pattern.CertificatePattern;
import com.ixnemex.util.clock.Clock;
import com.ixnemex.util.clock.RealTimeClock;
import com.ixnemex.util.config.tree.ConfigNode;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class KeyMaster {
	
	protected ConfigNode myConfigNode;
	protected static KeyMaster myKeyMaster = null;
	/**
	 * getKeyStore treats null as not loaded and runs initKeyStore.
	 */
	protected KeyStore myKeyStore = null;

	protected ConfigNode myStores = null;
	protected ThreadGroup myThreadGroup = new ThreadGroup("KeyMaster renewal threads");
	
	public KeyMaster() {
	}
	
	/**
	 * Checks aliases in store order and returns the first matching certificate, or null if none
	 * matches. Any failure, including a cast error, becomes a KeyMasterException that carries only
	 * the message.
	 */
	protected X509Certificate getCertificate(CertificatePattern aCertPattern) throws KeyMasterException {
		X509Certificate aCertificate = null;
		try {
			for(Enumeration<?> e = getKeyStore().aliases(); e.hasMoreElements(); ) {
				aCertificate = (X509Certificate) getKeyStore().getCertificate((String) e.nextElement());
				if(aCertPattern.match(aCertificate)) {
					break;
				}
				// Cleared so that a failed last check is not returned.
				aCertificate = null;
			}
		} catch(Exception ex) {
			throw new KeyMasterException(ex.getMessage());
		}
		return aCertificate;
	}
	
	public static KeyMaster getInstance() {
		if(myKeyMaster == null) {
			myKeyMaster = new KeyMaster();
		}
		return myKeyMaster;
	}
	
	/**
	 * Opens the first matching alias with the PIN as its password, so later matches are never
	 * tried; returns null if no alias matches.
	 */
	protected PrivateKey getKey(CertificatePattern aCertPattern, String aPin) throws KeyMasterException {
		try {
			for(Enumeration<?> e = getKeyStore().aliases(); e.hasMoreElements(); ) {
				String alias = (String) e.nextElement();
				X509Certificate aCertificate = (X509Certificate) getKeyStore().getCertificate(alias);
				
				if(aCertPattern.match(aCertificate)) {
					return (PrivateKey) getKeyStore().getKey(alias, aPin.toCharArray());
				}
			}
		} catch(Exception ex) {
			throw new KeyMasterException(ex.getMessage());
		}
		return null;
	}
	
	public void setStore(KeyStore aKeyStore) {
		myKeyStore = aKeyStore;
	}

	public KeyStore getKeyStore() throws KeyMasterException {
		try {
			if(myKeyStore == null) {
				initKeyStore();
			}
			return myKeyStore;
		}
		catch(ConfigurationException ex) {
			KeyMasterException newEx = new KeyMasterException(ex.getMessage());
			newEx.initCause(ex);
			throw newEx;
		}
	}
	
	private void initKeyStore() throws ConfigurationException {
		com.ixnemex.config.ConfigNode newNode = ConfigNodeBridgingUtil.transform(myStores);
		
		// This happens when init was never called, because transform returns null for a null node.
		if(newNode == null) {
			throw new ConfigurationException("No key stores configured.");
		}

		Clock clock = new RealTimeClock();

		ConfigNodeWirer wirer = new ConfigNodeWirer();
		// A path relative to the working directory, handed to the factories as their base
		// directory.
		File baseDirectory = new File("config");
		NewKeyStoreFactory keystoreFactory = new NewKeyStoreFactory(baseDirectory);
		keystoreFactory.setWirer(wirer);
		wirer.addFactory(KeyStore.class, keystoreFactory);

		ExtensionBasedKeyStoreFactory exbksf = new ExtensionBasedKeyStoreFactory(wirer, baseDirectory, clock);
		// p12, pfx and jks share one factory instance, while dll, so and p11 each get their own.
		wirer.addTypeFactory(KeyStore.class, "p12", exbksf);
		wirer.addTypeFactory(KeyStore.class, "pfx", exbksf);
		wirer.addTypeFactory(KeyStore.class, "jks", exbksf);

		MultiKeyStoreFactory mksf = new MultiKeyStoreFactory();
		mksf.setWirer(wirer);
		wirer.addTypeFactory(KeyStore.class, "multi", mksf);

		wirer.addTypeFactory(KeyStore.class, "dll", new Pkcs11KeyStoreFactory());
		wirer.addTypeFactory(KeyStore.class, "so", new Pkcs11KeyStoreFactory());
		wirer.addTypeFactory(KeyStore.class, "p11", new Pkcs11KeyStoreFactory());

		wirer.addTypeFactory(KeyStore.class, "sun-p11", new SunPkcs11KeyStoreFactory(clock));

		wirer.wire(this, newNode.get("key"));
	}

	public ThreadGroup getRenewalThreadGroup() {
		return myThreadGroup;
	}

	/**
	 * A null config becomes an empty node; calling init again does not reload a store that is
	 * already loaded.
	 */
	public void init(ConfigNode aConfigNode) throws KeyMasterException {
		myConfigNode = aConfigNode != null ? aConfigNode : new ConfigNode();
		myStores = myConfigNode.getNode("store"); 
	}
}
