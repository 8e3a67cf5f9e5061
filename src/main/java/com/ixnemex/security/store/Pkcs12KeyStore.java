/*
 * Implements a PKCS#12 KeyStoreSpi that holds entries in memory under aliases, each either a lone
 * certificate or a key bag with an optional X.509 chain. Loading decodes a Pfx, checks its MAC
 * when a password is given, merges all safe contents, pairs certificate bags with key bags by
 * local key id, and builds chains from the shared CertStore. Storing writes certificate-only
 * entries first, then each key with its chain, and encrypts and MACs the result using the
 * algorithms and iteration count held in Parameters. Those Parameters are captured by each
 * parameter-based load or store and reused by save, which rewrites the file after each change when
 * autoSave is set. The mutating methods keep myEntries, myCertMap and myKeyIds consistent through
 * removeMapping and createId.
 */
package com.ixnemex.security.store;

import com.ixnemex.file.FileUtils;
import com.ixnemex.security.pkcs.EncryptedPrivateKeyInfo;
import com.ixnemex.security.pkcs.Pbes2Params;
import com.ixnemex.security.pkcs.PrivateKeyInfo;
import com.ixnemex.security.pkcs.RsaPrivateCrtKey;
import com.ixnemex.security.pkcs12.AuthenticatedSafe;
import com.ixnemex.security.pkcs12.MacData;
import com.ixnemex.security.pkcs12.Pfx;
import com.ixnemex.security.pkcs12.Pkcs12;
import com.ixnemex.security.pkcs12.Pkcs12Crypto;
import com.ixnemex.security.pkcs12.SafeBag;
import com.ixnemex.security.pkcs12.SafeContents;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.BerDecode;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Implementation of the PKCS 12 KeyStore.
 *
 */
public class Pkcs12KeyStore extends KeyStoreSpi {

    /*****************************************************************************************
     *
     * Public parameter class.
     *
     ****************************************************************************************/
    public static class Parameters implements KeyStore.LoadStoreParameter {
        /**
         * When true, save() rewrites the file after every set or delete call.
         */
        private boolean autoSave;
        /**
         * Target file for parameter-based load and store; a parameter-based load with a null file
         * reads nothing.
         */
        private File file;
        /**
         * Source of the store password; a null protection makes load and store run with a null
         * password.
         */
        private KeyStore.PasswordProtection protection;
        /**
         * Key-bag encryption OID; encryptKeyBag falls back to Pkcs12.theEncryptAlgorithm when this
         * is null.
         */
        private AsnObjectIdentifier encryptionAlgorithm;
        /**
         * MAC hash OID, filled in from the MacData by getAlgorithms when a file is loaded.
         */
        private AsnObjectIdentifier hashAlgorithm;
        /**
         * Any value of 8192 or less is raised to 8192 when used, so the default 0 gives 8192 while
         * 20000 is kept as is.
         */
        private int iterationCount;

        /**
         * An empty constructor, used for the default parameters until a load or store
         * supplies real ones.
         */
        private Parameters() {
        }

        /**
         * Leaves autoSave off.
         */
        public Parameters(File file, KeyStore.PasswordProtection protection) {
            this(file, protection, false);
        }

        public Parameters(File file, KeyStore.PasswordProtection protection, boolean autoSave) {
            this.autoSave = autoSave;
            this.file = file;
            this.protection = protection;
        }

        /**
         * Leaves autoSave off; the algorithms and count set here are used by the next store.
         */
        public Parameters(File file, KeyStore.PasswordProtection protection,
                AsnObjectIdentifier encryptionAlgorithm,
                AsnObjectIdentifier hashAlgorithm, int iterationCount) {
            this(file, protection, false);
            this.encryptionAlgorithm = encryptionAlgorithm;
            this.hashAlgorithm = hashAlgorithm;
            this.iterationCount = iterationCount;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Exposes the password protection through the LoadStoreParameter contract, so KeyStore
         * callers can read it.
         */
        @Override
        public KeyStore.ProtectionParameter getProtectionParameter() {
            return protection;
        }

        public void setProtection(KeyStore.PasswordProtection protection) {
            this.protection = protection;
        }

        public AsnObjectIdentifier getEncryptionAlgorithm() {
            return encryptionAlgorithm;
        }

        public void setEncryptionAlgorithm(AsnObjectIdentifier encryptionAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
        }

        public AsnObjectIdentifier getHashAlgorithm() {
            return hashAlgorithm;
        }

        public void setHashAlgorithm(AsnObjectIdentifier hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
        }

        public int getIterationCount() {
            return iterationCount;
        }

        public void setIterationCount(int iterationCount) {
            this.iterationCount = iterationCount;
        }

    }

    /*****************************************************************************************
     *
     * Private class used to store entries in the keystore
     *
     ****************************************************************************************/
    private static class KeyEntry implements KeyStore.Entry {
        /**
         * Unique key of this entry in myEntries; it is changed in place when engineLoad renames an
         * entry.
         */
        private String myAlias;
        private String myFriendlyName;
        /**
         * Local key id that engineStore writes onto both the key bag and the first chain
         * certificate, so a later load can pair them again.
         */
        private AsnObject myId;
        /**
         * Set only for certificate entries; setCertificate and setKey keep myCert and the key
         * state mutually exclusive.
         */
        private X509Certificate myCert;
        private X509Certificate[] myChain;
        private SafeBag myKey;

        /**
         * A blank friendly name is stored as null so that engineStore adds no friendly-name
         * attribute; for example "  " becomes null.
         */
        private KeyEntry(String alias, String friendlyName, AsnObject id) {
            myAlias = alias;
            myFriendlyName = friendlyName == null || friendlyName.trim().length() == 0 ? null
                    : friendlyName;
            myId = id;
            myCert = null;
            myChain = null;
            myKey = null;
        }

        private String alias() {
            return myAlias;
        }

        private X509Certificate certificate() {
            // For key entries the certificate is the chain head, and it is null when the chain is
            // null or empty.
            if (hasKey()) {
                return myChain == null || myChain.length == 0 ? null : myChain[0];
            }
            return myCert;
        }

        private X509Certificate[] chain() {
            return myChain;
        }

        private String friendlyName() {
            return myFriendlyName;
        }

        private boolean hasKey() {
            return myKey != null;
        }

        private AsnObject id() {
            return myId;
        }

        private SafeBag key() {
            return myKey;
        }

        /**
         * Turns the entry into a certificate entry, dropping any key and chain.
         */
        private void setCertificate(X509Certificate cert) {
            myCert = cert;
            myChain = null;
            myKey = null;
        }

        /**
         * Turns the entry into a key entry; the chain may be null for a key with no certificate.
         */
        private void setKey(SafeBag key, X509Certificate[] chain) {
            myCert = null;
            myKey = key;
            myChain = chain;
        }

        @Override
        public String toString() {
            return hasKey() ?
                    "key: " + myAlias + ": " + Arrays.toString(myChain) :
                    "Cert: " + myAlias + ": " + myCert;
        }
    }

    /*****************************************************************************************
     *
     * Instance variables.
     *
     ****************************************************************************************/
    private final Hashtable<String, KeyEntry> myEntries = new Hashtable<>();
    /**
     * Reverse lookup from certificate to entry for engineGetCertificateAlias; key entries are
     * indexed only by their chain head.
     */
    private final HashMap<Certificate, KeyEntry> myCertMap = new HashMap<>();
    /**
     * Ids currently in use, which lets createId avoid handing out an id twice.
     */
    private final HashSet<AsnObject> myKeyIds = new HashSet<>();
    /**
     * Per MAC digest, the id-to-entry map built while loading; loading content with the same MAC
     * digest again reuses those entries instead of creating duplicates.
     */
    private final HashMap<AsnOctetString, HashMap<AsnObject, KeyEntry>> digestIdMap
            = new HashMap<>();
    /**
     * Every certificate seen by loads and sets, used to assemble chains by alias.
     */
    private final CertStore myCertStore = new CertStore();
    /**
     * Shared across all names and never reset, so alias suffixes keep rising for the life of the
     * store.
     */
    private int mySequenceCounter;

    /**
     * Starts empty so the store works before any parameter-based load or store replaces it.
     */
    private Parameters params = new Parameters();

    /*****************************************************************************************
     *
     * Some internal functions.
     *
     ****************************************************************************************/
    private synchronized String createAlias(String name, X509Certificate cert) {
        // A blank name falls back to the certificate subject DN, or to the empty string; a number
        // is then appended until the name is non-empty and unused, so if "Alice" is taken and the
        // counter is at 2, the result is "Alice 3".
        if (name == null || name.trim().length() == 0) {
            name = cert == null ? "" : cert.getSubjectDN().toString();
        }
        String base = name;
        while (name.length() == 0 || myEntries.containsKey(name)) {
            mySequenceCounter++;
            name = base + " " + Integer.toString(mySequenceCounter);
        }
        return name;
    }

    private synchronized AsnObject createId(AsnObject id) {
        // A given id is returned if it is unused; otherwise ids are the hex form of the current
        // time in milliseconds, counting upward until a free one is found, and the chosen id is
        // recorded in myKeyIds.
        long millis = System.currentTimeMillis();
        while (id == null || myKeyIds.contains(id)) {
            id = new AsnOctetString(Long.toHexString(millis).getBytes(StandardCharsets.ISO_8859_1));
            ++millis;
        }
        myKeyIds.add(id);
        return id;
    }

    /**
     * Verifies the MAC of a Pfx object and merges all its safe contents into one.
     *
     * @param pfx the Pfx object
     * @param password the password, or null to skip the MAC check
     * @return the merged safe contents, or null if there are none
     */
    private SafeContents decodePfx(Pfx pfx, String password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        try {
            if (null != password) {
                // The MAC is checked before any decryption, so a wrong password fails here as an
                // IOException that wraps UnrecoverableKeyException.
                boolean ok = pfx.verifyMac(password);
                if (!ok) {
                    throw new IOException("Verify error", new UnrecoverableKeyException("Bad password"));
                }
            }
            SafeContents answer = null;
            AuthenticatedSafe authSafe = pfx.getAuthenticatedSafe();
            // The first non-null safe contents becomes the result, and the bags of each later one
            // are appended to it; without a password the password-free accessor is used.
            for (int ix = 0; ix < authSafe.size(); ix++) {
                SafeContents sc;
                if (null != password) {
                    sc = authSafe.safeContentsAt(ix, password);
                } else {
                    sc = authSafe.safeContentsAt(ix);
                }
                if (null != sc) {
                    if (null == answer) {
                        answer = sc;
                    } else {
                        for (int iy = 0; iy < sc.size(); iy++) {
                            SafeBag sb = sc.bagAt(iy);
                            answer.addBag(sb);
                        }
                    }
                }
            }
            // Records the MAC and encryption settings found so that a later store writes the file
            // the same way.
            getAlgorithms(pfx, answer);
            return answer;
        } catch (AsnException ex) {
            // ASN.1 and general security errors become IOException, while NoSuchAlgorithmException
            // passes through unchanged because it is declared.
            throw new IOException("Decoding error", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw (ex);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Security error", ex);
        }
    }

    private void encodePfx(SafeContents bags, OutputStream stream, String password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        try {
            // The iteration count has a floor of 8192. With no bags, no safe contents are added
            // and only the MAC is generated.
            Pfx pfx = new Pfx(params.encryptionAlgorithm, params.hashAlgorithm,
                    params.iterationCount > 8192 ? params.iterationCount : 8192, null, null);
            if (bags.size() != 0) {
                pfx.encryptKeyBags(bags, password);
                pfx.addSafeContents(bags);
            }
            // The MAC is generated after all contents are added so that it covers them.
            pfx.generateMac(password);
            pfx.encode(new DerEncode(stream));
        } catch (AsnException ex) {
            throw new IOException("Internal error when encoding key", ex);
        } catch (NoSuchAlgorithmException ex) {
            throw (ex);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Security error", ex);
        }
    }

    /**
     * Function for loading the Bouncy Castle provider, if it has not
     * already been loaded by other means. Returns true if BC can be
     * found.
     */
    private boolean loadBC() {
        // Registers the Bouncy Castle provider only if no provider named BC is present; a failure
        // to add it yields false.
        if (Security.getProvider("BC") == null) {
            try {
                Security.addProvider(new BouncyCastleProvider());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private Key decryptKeyBag(SafeBag bag, String password) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        try {
            Key key = null;
            // A plain key bag is used first; if there is none, the shrouded bag is decrypted with
            // the password.
            PrivateKeyInfo pki = bag.getKeyBag();
            if (pki == null) {
                pki = bag.getKeyBag(password, null);
            }
            if (pki != null) {
                AsnObjectIdentifier algOid = pki.getAlgorithm().getOid();
                // RSA and RSA-PSS keys go through RsaPrivateCrtKey; other keys go through a
                // KeyFactory named "EC" for EC keys, or else by the OID string itself.
                if (Oid.theRsaEncryption.equals(algOid) || Oid.theRsaSsaPss.equals(algOid)) {
                    key = new RsaPrivateCrtKey(pki);
                } else {
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pki.toByteArray());
                    boolean isEC = Oid.theEcPublicKey.equals(algOid);
                    String algName = isEC ? "EC" : algOid.getString();
                    KeyFactory kf = KeyFactory.getInstance(algName);

                    try {
                        key = kf.generatePrivate(keySpec);
                    } catch (InvalidKeySpecException e) {
                        // Only EC keys retry with the BC provider when the default provider
                        // rejects the spec; any other algorithm rethrows.
                        if (isEC && loadBC()) {
                            kf = KeyFactory.getInstance(algName, "BC");
                            key = kf.generatePrivate(keySpec);
                        } else {
                            throw e;
                        }
                    }

                }
            }
            // Null when the bag yields no PrivateKeyInfo.
            return key;
        } catch (AsnException ex) {
            // Decoding and security failures are reported as UnrecoverableKeyException, as the
            // engineGetKey contract expects.
            throw new UnrecoverableKeyException(ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            throw (ex);
        } catch (GeneralSecurityException ex) {
            throw new UnrecoverableKeyException(ex.toString());
        }
    }

    private void encryptKeyBag(SafeBag bag, String password) throws AsnException,
            KeyStoreException {
        try {
            // Only a plain key bag is encrypted, replaced in the same bag by its encrypted form
            // under the configured or default algorithm, with the iteration count floored at 8192.
            PrivateKeyInfo key = bag.getKeyBag();
            if (null != key) {
                AlgorithmId alg = Pkcs12Crypto.getEncryptAlgorithm(params.encryptionAlgorithm != null
                        ? params.encryptionAlgorithm
                        : Pkcs12.theEncryptAlgorithm, params.iterationCount > 8192 ? params.iterationCount : 8192);
                bag.setKeyBag(key, alg, password, null, null);
            }
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException("Security error", ex);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        // The Hashtable enumeration is backed by the live table, so changes made while it is in
        // use are not isolated from it.
        return myEntries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return myEntries.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        KeyEntry entry = myEntries.get(alias);
        if (entry == null) {
            throw new KeyStoreException("Alias not found: " + alias);
        }
        // Mappings are cleared before the alias is removed; save then persists the change when
        // autoSave is on.
        removeMapping(entry);
        myEntries.remove(alias);
        // If saving fails, the KeyStoreException is thrown after the in-memory deletion has
        // already taken effect.
        save();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            // For a key entry this is the chain head rather than a separate certificate.
            return entry.certificate();
        }
        return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // The lookup relies on Certificate equals and hashCode, so an equal certificate object
        // finds the entry.
        KeyEntry entry = myCertMap.get(cert);
        if (entry != null) {
            return entry.alias();
        }
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            // Null for certificate entries and for keys stored without a chain.
            return entry.chain();
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            X509Certificate cert = entry.certificate();
            if (cert != null) {
                // No creation date is stored, so the certificate's notBefore date is returned; an
                // entry without a certificate gives null.
                return cert.getNotBefore();
            }
        }
        return null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            SafeBag bag = entry.key();
            if (bag != null) {
                // A null password is treated as the empty string when the key is decrypted.
                String pwd = password != null ? new String(password) : "";
                return decryptKeyBag(bag, pwd);
            }
        }
        return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            // A key entry always reports false here, even though certificate() returns its chain
            // head.
            return !entry.hasKey() && entry.certificate() != null;
        }
        return false;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            return entry.hasKey();
        }
        return false;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // A null stream leaves the store unchanged, which gives an empty store on the first load.
        if (stream == null) {
            return;
        }
        Pfx pfx = new Pfx();
        try {
            pfx.decode(new BerDecode(stream));
        } catch (AsnException ex) {
            throw new IOException("Decoding error", ex);
        }
        // A null password skips both the MAC check and decryption in decodePfx.
        String pwd = password == null ? null : new String(password);
        SafeContents contents = decodePfx(pfx, pwd);
        if (contents == null) {
            return;
        }
        // Bags are sorted three ways: key bags with a local id go into keymap, where a later bag
        // with the same id replaces an earlier one; key bags without an id go into keys; and
        // certificate bags not already in the CertStore go into certs.
        HashMap<AsnObject, SafeBag> keymap = new HashMap<>();
        ArrayList<SafeBag> certs = new ArrayList<>();
        ArrayList<SafeBag> keys = new ArrayList<>();
        for (SafeBag bag : contents) {
            if (bag.getKeyBag() != null || bag.getShroudedKeyBag() != null) {
                AsnObject id = bag.getLocalKeyIdObj();
                if (id != null) {
                    keymap.put(id, bag);
                } else {
                    keys.add(bag);
                }
            } else {
                try {
                    X509Certificate cert = bag.getX509Certificate();
                    // A certificate already in the CertStore is not turned into a new entry; a bag
                    // that fails to parse as a certificate is skipped.
                    if (cert != null && !myCertStore.contains(cert)) {
                        certs.add(bag);
                        myCertStore.addCertificate(cert, true);
                    }
                } catch (CertificateException ex) {
                    // OK
                }
            }
        }
        // When the MAC digest matches an earlier load, its entries are reused, which keeps
        // repeated loads from duplicating aliases.
        HashMap<AsnObject, KeyEntry> idmap = getDigestIdMap(pfx);
        for (SafeBag certbag : certs) {
            KeyEntry entry;
            X509Certificate cert = certbag.getX509Certificate();
            String friendlyName = certbag.getFriendlyName();
            AsnObject id = certbag.getLocalKeyIdObj();
            SafeBag key = id != null ? keymap.get(id) : null;
            entry = id != null ? idmap.get(id) : null;
            String alias;
            // When no key has the same id, an existing entry keeps its alias; otherwise a new
            // certificate-only entry is created.
            if (key == null) {
                if (entry != null) {
                    alias = entry.alias();
                } else {
                    alias = createAlias(friendlyName, cert);
                    entry = new KeyEntry(alias, friendlyName, createId(id));
                    entry.setCertificate(cert);
                    idmap.put(id, entry);
                }
            } else {
                if (entry != null) {
                    alias = entry.alias();
                    X509Certificate[] chain = entry.chain();
                    // An existing entry with no chain was key-only, so it now receives a chain
                    // built from this certificate and a fresh alias derived from the friendly
                    // name.
                    if (chain == null) {
                        String certalias = myCertStore.getCertificateAlias(cert);
                        chain = (X509Certificate[]) myCertStore.getCertificateChain(certalias);
                        if (friendlyName != null && friendlyName.length() != 0) {
                            entry.myFriendlyName = friendlyName;
                        }
                        // The old alias is dropped here, and the entry is put back under its new
                        // alias at the end of the loop.
                        myEntries.remove(alias);
                        alias = createAlias(friendlyName, cert);
                        entry.myAlias = alias;
                    }
                    entry.setKey(key, chain);
                } else {
                    // The certificate bag's friendly name is preferred, and the key bag's name is
                    // used only when that is blank.
                    if (friendlyName == null || friendlyName.length() == 0) {
                        friendlyName = key.getFriendlyName();
                    }
                    alias = createAlias(friendlyName, cert);
                    // The chain is built from the CertStore, starting at the alias that the store
                    // gives this certificate.
                    String certalias = myCertStore.getCertificateAlias(cert);
                    X509Certificate[] chain = (X509Certificate[]) myCertStore.getCertificateChain(certalias);
                    entry = new KeyEntry(alias, friendlyName, createId(id));
                    entry.setKey(key, chain);
                    idmap.put(id, entry);
                }
            }
            // Every processed certificate bag updates both the reverse map and the alias table.
            myCertMap.put(cert, entry);
            myEntries.put(alias, entry);
        }
        // Keys whose id matched no certificate become key-only entries with no chain, while
        // entries that were certificate-only from an earlier load gain the key and a chain.
        for (AsnObject id: keymap.keySet()) {
            KeyEntry entry = idmap.get(id);
            if (entry == null) {
                SafeBag key = keymap.get(id);
                String friendlyName = key.getFriendlyName();
                String alias = createAlias(friendlyName, null);
                entry = new KeyEntry(alias, friendlyName, createId(id));
                entry.setKey(key, null);
                idmap.put(id, entry);
                myEntries.put(alias, entry);
            } else if (!entry.hasKey()) {
                SafeBag key = keymap.get(id);
                X509Certificate cert = entry.certificate();
                String certalias = myCertStore.getCertificateAlias(cert);
                X509Certificate[] chain = (X509Certificate[]) myCertStore.getCertificateChain(certalias);
                entry.setKey(key, chain);
            }
        }
        // Keys without an id are tracked in idmap by their bag value, so that loading the same
        // content again does not add them twice.
        for (SafeBag key: keys) {
            AsnObject id = key.getBagValue();
            if (!idmap.containsKey(id)) {
                String friendlyName = key.getFriendlyName();
                String alias = createAlias(friendlyName, null);
                KeyEntry entry = new KeyEntry(alias, friendlyName, null);
                entry.setKey(key, null);
                idmap.put(id, entry);
                myEntries.put(alias, entry);
            }
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // The parameters are kept even when there is no file, so that later stores and auto-saves
        // use them.
        if (param instanceof Parameters) {
            params = (Parameters) param;
            if (params.file == null) {
                return;
            }
            try (FileInputStream input = new FileInputStream(params.file)) {
                engineLoad(input, params.protection == null ? null : params.protection.getPassword());
            }
        } else {
            // Any other parameter type is handled by the KeyStoreSpi default.
            super.engineLoad(param);
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // Only X.509 certificates are accepted, because entries and bags hold X509Certificate.
        if (!(cert instanceof X509Certificate)) {
            throw new KeyStoreException("Only X509Certificate supported");
        }
        X509Certificate xcert = (X509Certificate) cert;
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            // A key entry cannot be replaced by a certificate, but an existing certificate entry
            // has its mappings cleared before it is replaced.
            if (entry.hasKey()) {
                throw new KeyStoreException("Is a key entry");
            } else {
                removeMapping(entry);
            }
        }
        // The alias also becomes the friendly name, so it is written as an attribute on store.
        entry = new KeyEntry(alias, alias, null);
        entry.setCertificate(xcert);
        myCertMap.put(cert, entry);
        myEntries.put(alias, entry);
        // The certificate is added to the CertStore so that chains built later can reach it.
        if (!myCertStore.contains(xcert)) {
            myCertStore.addCertificate(xcert, true);
        }
        save();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // The raw bytes must be DER EncryptedPrivateKeyInfo; they are kept as a shrouded bag and
        // are never decrypted here.
        try {
            SafeBag bag = new SafeBag();
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(new DerDecode(key));
            bag.setShroudedKeyBag(epki);
            setKeyEntry(alias, bag, chain);
        } catch (AsnException ex) {
            throw new KeyStoreException("Key not in PKCS#8 EncryptedPrivateKeyInfo format", ex);
        }
        // The save runs only after the entry is set, so a decoding failure never triggers a write.
        save();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        try {
            PrivateKeyInfo pki;
            // RSA CRT keys are converted through RsaPrivateCrtKey; other keys have their encoded
            // form parsed as PrivateKeyInfo.
            if (key instanceof RSAPrivateCrtKey) {
                RsaPrivateCrtKey rsakey = new RsaPrivateCrtKey((RSAPrivateCrtKey) key);
                pki = rsakey.getPrivateKeyInfo();
            } else {
                byte[] encoded = key.getEncoded();
                pki = new PrivateKeyInfo(encoded);
            }
            SafeBag bag = new SafeBag();
            bag.setKeyBag(pki);
            // Without a password the bag is left as a plain key bag.
            if (password != null) {
                String pwd = new String(password);
                encryptKeyBag(bag, pwd);
            }
            setKeyEntry(alias, bag, chain);
        } catch (AsnException ex) {
            throw new KeyStoreException("Internal error when encoding key", ex);
        }
        save();
    }

    @Override
    public int engineSize() {
        return myEntries.size();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        // Two passes over the aliases write certificate-only entries first and then keys with
        // their chains, and storedCerts keeps any certificate from being written twice.
        SafeContents bags = new SafeContents();
        HashSet<AsnObject> storedKeys = new HashSet<>();
        HashSet<X509Certificate> storedCerts = new HashSet<>();
        Enumeration<String> en = myEntries.keys();
        // FIRST add all trusted certs
        while (en.hasMoreElements()) {
            KeyEntry entry = myEntries.get(en.nextElement());
            // Entries with neither a key nor a certificate are skipped.
            if (!entry.hasKey()) {
                X509Certificate cert = entry.certificate();
                if (cert != null) {
                    SafeBag certBag = new SafeBag();
                    certBag.setCertificate(cert);
                    if (entry.friendlyName() != null) {
                        certBag.setFriendlyName(entry.friendlyName());
                    }
                    storedCerts.add(cert);
                    bags.addBag(certBag);
                }
            }
        }

        // NEXT add all keys and related certs
        en = myEntries.keys();
        while (en.hasMoreElements()) {
            KeyEntry entry = myEntries.get(en.nextElement());
            if (entry.hasKey()) {
                AsnObject id = entry.id();
                X509Certificate[] chain = entry.chain();
                if (chain != null) {
                    for (int ix = 0; ix < chain.length; ++ix) {
                        X509Certificate cert = chain[ix];
                        // The chain head is always written, carrying the friendly name and local
                        // key id so that a reload pairs it with its key; the other chain
                        // certificates are written only if they are not already present.
                        if (ix <= 0 || !storedCerts.contains(cert)) {
                            SafeBag certBag = new SafeBag();
                            certBag.setCertificate(cert);
                            if (ix == 0) {
                                if (entry.friendlyName() != null) {
                                    certBag.setFriendlyName(entry.friendlyName());
                                }
                                if (id != null) {
                                    certBag.setLocalKeyId(id.getValue());
                                }
                            }
                            storedCerts.add(cert);
                            bags.addBag(certBag);
                        }
                    }
                }
                SafeBag key = entry.key();
                // Each id's key is written once. The friendly name and id are set on the entry's
                // own bag object, so the stored bag keeps them afterwards.
                if (id == null || !storedKeys.contains(id)) {
                    if (entry.friendlyName() != null) {
                        key.setFriendlyName(entry.friendlyName());
                    }
                    if (id != null) {
                        storedKeys.add(id);
                        key.setLocalKeyId(id.getValue());
                    }
                    bags.addBag(key);
                }
            }
        }

        String pwd = password == null ? null : new String(password);
        // The password is used both to encrypt the key bags and to compute the MAC.
        encodePfx(bags, stream, pwd);
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        if (param instanceof Parameters) {
            params = (Parameters) param;
            // FileOutputStream truncates the target before writing begins, so a failed store
            // leaves the file incomplete.
            try (FileOutputStream output = new FileOutputStream(params.file)) {
                engineStore(output, params.protection == null ? null : params.protection.getPassword());
            }
        } else {
            super.engineStore(param);
        }
    }

    private void getAlgorithms(Pfx pfx, SafeContents bags) {
        // The MAC supplies the hash and iteration count, and the first shrouded key bag supplies
        // the encryption algorithm.
        MacData md = pfx.getMacData();
        if (md != null) {
            params.hashAlgorithm = md.getMac().getAlgorithm().getOid();
            params.iterationCount = md.getIterations();
        }
        if (bags != null) {
            for (SafeBag bag : bags) {
                EncryptedPrivateKeyInfo epki = bag.getShroudedKeyBag();
                if (epki != null) {
                    AlgorithmId alg = epki.getAlgorithm();
                    params.encryptionAlgorithm = alg.getOid();
                    // For PBES2 the inner encryption scheme OID is recorded instead of the PBES2
                    // OID itself.
                    if (Oid.thePBES2.equals(params.encryptionAlgorithm)) {
                        params.encryptionAlgorithm
                                = ((Pbes2Params)alg.getParameter()).getEncryptionScheme().getOid();
                    }
                    break;
                }
            }
        }
    }

    private HashMap<AsnObject, KeyEntry> getDigestIdMap(Pfx pfx) {
        HashMap<AsnObject, KeyEntry> idmap;
        MacData md = pfx.getMacData();
        // The map is keyed by the MAC digest; a Pfx without a MAC gets a fresh map each time, so
        // nothing is shared between such loads.
        if (md != null) {
            AsnOctetString digest = md.getMac().getDigest();
            idmap = digestIdMap.get(digest);
            if (idmap == null) {
                idmap = new HashMap<>();
                digestIdMap.put(digest, idmap);
            }
        } else {
            idmap = new HashMap<>();
        }
        return idmap;
    }

    /**
     * Frees the entry's id and its reverse certificate mapping; the caller must remove the alias,
     * and the CertStore is left as it is.
     */
    protected void removeMapping(KeyEntry entry) {
        if (entry.hasKey()) {
            AsnObject id = entry.id();
            if (id != null) {
                myKeyIds.remove(id);
            }
            X509Certificate[] chain = entry.chain();
            if (chain != null && chain.length != 0) {
                myCertMap.remove(chain[0]);
            }
        } else {
            X509Certificate cert = entry.certificate();
            if (cert != null) {
                myCertMap.remove(cert);
            }
        }
    }

    protected void setKeyEntry(String alias, SafeBag bag, Certificate[] chain) throws KeyStoreException {
        X509Certificate[] xchain = null;
        // Every element must be X.509; the array is used as is when its type already fits and
        // copied otherwise, and an empty chain is treated as null.
        if (chain != null && chain.length != 0) {
            for (int i = 0; i < chain.length; ++i) {
                if (!(chain[i] instanceof X509Certificate)) {
                    throw new KeyStoreException("Only X509Certificate supported");
                }
            }
            if (chain instanceof X509Certificate[]) {
                xchain = (X509Certificate[])chain;
            } else {
                xchain = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, xchain, 0, chain.length);
            }
        }
        KeyEntry entry = myEntries.get(alias);
        if (entry != null) {
            // The mappings of the old entry are cleared first, so the replaced key's id and chain
            // head no longer point to a stale entry.
            removeMapping(entry);
        }
        // Each key entry gets a fresh id, even when it replaces an existing alias.
        AsnObject id = createId(null);
        entry = new KeyEntry(alias, alias, id);
        entry.setKey(bag, xchain);
        if (xchain != null && xchain.length != 0) {
            // Only the chain head goes into the reverse map, while every chain certificate is
            // added to the CertStore.
            myCertMap.put(xchain[0], entry);
            for (int i = 0; i < xchain.length; ++i) {
                if (!myCertStore.contains(xchain[i])) {
                    myCertStore.addCertificate(xchain[i], false);
                }
            }
        }
        myEntries.put(alias, entry);
    }

    // Called after a function that changes the keystore.
    private void save() throws KeyStoreException {
        // The store is written to a temporary file that is then moved over the target, so a failed
        // write leaves the existing file as it was.
        if (params != null && params.autoSave) {
            // Save keystore
            try {
                // The "___" suffix keeps the prefix at least three characters long, which
                // File.createTempFile requires.
                File tmp = File.createTempFile(FileUtils.baseName(params.file) + "___", FileUtils.extension(params.file));
                try (FileOutputStream output = new FileOutputStream(tmp)) {
                    engineStore(output, params.protection == null ? null : params.protection.getPassword());
                }
                Files.move(tmp.toPath(), params.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ex) {
                // Any failure, including a null file, is wrapped as KeyStoreException, the only
                // checked exception the callers declare.
                throw new KeyStoreException(ex);
            }
        }
    }

}
