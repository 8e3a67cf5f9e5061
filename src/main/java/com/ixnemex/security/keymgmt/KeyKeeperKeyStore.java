package com.ixnemex.security.keymgmt;

import com.dorbevia.security.keymgmt.KeyKeeper;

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
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Presents key keepers as the key entries of a JCA KeyStore. The keepers are
 * given with a {@link Parameter}:
 * <pre>
 *   KeyKeeperKeyStore.Parameter p = new KeyKeeperKeyStore.Parameter();
 *   p.addKeyKeeper("signer", keyKeeper);
 *   KeyStore keyStore = KeyStore.getInstance("KeyKeeper", "iD2Store");
 *   keyStore.load(p);
 * </pre>
 * The key and certificates are asked from the keeper on each call, so a
 * renewed certificate shows at once. It can't be loaded from or stored to a
 * stream.
 */
public class KeyKeeperKeyStore extends KeyStoreSpi {

    /**
     * Names each key keeper by an alias, in the order they are added.
     */
    public static class Parameter implements KeyStore.LoadStoreParameter {
        Map<String, KeyKeeper> myKeyKeepers = new LinkedHashMap<>();

        public void addKeyKeeper(String alias, KeyKeeper keyKeeper) {
            myKeyKeepers.put(alias, keyKeeper);
        }

        @Override
        public KeyStore.ProtectionParameter getProtectionParameter() {
            return null;
        }
    }

    protected Map<String, KeyKeeper> myKeyKeepers = new LinkedHashMap<>();

    public KeyKeeperKeyStore() {
    }

    public Enumeration<String> engineAliases() {
        return Collections.enumeration(myKeyKeepers.keySet());
    }

    public boolean engineContainsAlias(String alias) {
        return myKeyKeepers.containsKey(alias);
    }

    /**
     * Drops the keeper from this store only; the keeper itself is left alone.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        myKeyKeepers.remove(alias);
    }

    public Certificate engineGetCertificate(String alias) {
        KeyKeeper keeper = myKeyKeepers.get(alias);
        if (null == keeper) {
            return null;
        }
        try {
            return keeper.getCertificate();
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : myKeyKeepers.keySet()) {
            if (cert.equals(engineGetCertificate(alias))) {
                return alias;
            }
        }
        return null;
    }

    /**
     * A keeper that keeps no chain gives a chain of its certificate alone.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyKeeper keeper = myKeyKeepers.get(alias);
        if (null == keeper) {
            return null;
        }
        try {
            Certificate[] chain = keeper.getCertificateChain();
            if (null == chain && null != keeper.getCertificate()) {
                chain = new Certificate[] { keeper.getCertificate() };
            }
            return chain;
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public Date engineGetCreationDate(String alias) {
        return null;
    }

    /**
     * The password is not used: the keeper holds or finds the key itself.
     */
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        KeyKeeper keeper = myKeyKeepers.get(alias);
        if (null == keeper) {
            return null;
        }
        try {
            return keeper.getKey();
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    public boolean engineIsKeyEntry(String alias) {
        return myKeyKeepers.containsKey(alias);
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        throw new IOException("Must load KeyKeeperKeyStore with LoadStoreParameter");
    }

    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        myKeyKeepers = new LinkedHashMap<>(((Parameter) param).myKeyKeepers);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        throw new KeyStoreException("setCertificateEntry not impl");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("setKeyEntry not impl");
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("setKeyEntry not impl");
    }

    public int engineSize() {
        return myKeyKeepers.size();
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        throw new IOException("Can't store a KeyKeeperKeyStore");
    }
}
