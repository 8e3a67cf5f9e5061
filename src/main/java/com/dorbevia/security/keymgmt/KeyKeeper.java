/*
 * Supplies one identity from a key store: its certificate, its certificate chain and its private
 * key.
 */
package com.dorbevia.security.keymgmt;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public interface KeyKeeper {
    X509Certificate getCertificate() throws KeyStoreException;

    X509Certificate[] getCertificateChain() throws KeyStoreException;

    PrivateKey getKey() throws KeyStoreException, UnrecoverableKeyException;
}
