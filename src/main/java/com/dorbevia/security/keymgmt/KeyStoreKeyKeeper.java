package com.dorbevia.security.keymgmt;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStoreKeyKeeper implements KeyKeeper {
    KeyStore keystore;
    String alias;
    char[] password;
    boolean pinpad;
    Logger log = Logger.getLogger(getClass().getName());


    /**
     * Call after setting alias to validate and possibly override the alias value
     * @throws KeyStoreException 
     */
    public void init() throws KeyStoreException {
        if (alias != null) {
            if (!keystore.containsAlias(alias)) {

                // look for a key entry whose alias contains the configured one, ignoring case
                Enumeration<String> en = keystore.aliases();
                while (en.hasMoreElements()) {
                    String entryAlias = en.nextElement();
                    if (keystore.isKeyEntry(entryAlias) && entryAlias.toLowerCase().contains(alias.toLowerCase())) {
                        log.log(Level.INFO, "Configured alias [" + alias + "] was not found in keystore, but [" + entryAlias + "] was found. Using the latter.");
                        alias = entryAlias;
                        return;
                    }
                }
                
                throw new KeyStoreException("Configured alias [" + alias + "] was not found in keystore.");
            }
        } else {
            Enumeration<String> en = keystore.aliases();
            while (en.hasMoreElements()) {
                String entryAlias = en.nextElement();
                if (keystore.isKeyEntry(entryAlias)) {
                    if (alias != null) {
                        throw new KeyStoreException("Alias has not been set, and there is more than one key in key store " + keystore.toString());
                    }
                    log.log(Level.FINE, "Using alias {0} in {1}", new Object[]{entryAlias, keystore});
                    alias = entryAlias;
                }
            }
            if (alias == null) {
                log.log(Level.WARNING, "No key selected.");
            }
        }
    }

    @Override
    public X509Certificate getCertificate() throws KeyStoreException {
        return (X509Certificate) keystore.getCertificate(alias);
    }

    @Override
    public X509Certificate[] getCertificateChain() throws KeyStoreException {
        Certificate[] certs = keystore.getCertificateChain(alias);
        return Arrays.copyOfRange(certs, 0, certs.length, X509Certificate[].class);
    }

    @Override
    public PrivateKey getKey() throws UnrecoverableKeyException, KeyStoreException {
    	try {
    		// with a pinpad, a missing password is replaced by an empty one
    		if (pinpad && password == null) {
    			password = "".toCharArray();
    		}
    		return (PrivateKey) keystore.getKey(alias, password);
    	} catch (UnrecoverableKeyException e) {
    		throw e;
    	} catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
    		throw new KeyStoreException(e);
    	}
    }

    /**
     * @param keystore the keystore to set
     */
    public void setStore(KeyStore keystore) {
        this.keystore = keystore;
    }

    /**
     * @return the keystore
     */
    public KeyStore getStore() {
        return keystore;
    }

    /**
     * @param alias the alias to set
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return the alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Set key password
     *
     * @param password the password to set
     */
    public void setPassword(char[] password) {
        this.password = password;
    }

    /**
     * @return the PrivateKey password
     */
    public char[] getPassword() {
        return password;
    }

    /**
     * @param pinpad whether a pinpad is being used to supply passwords
     */
    public void setPinPad(boolean pinpad) {
        this.pinpad = pinpad;
    }

    /**
     * @return true if pinpad is used to supply passwords
     */
    public boolean getPinPad() {
        return pinpad;
    }
}
