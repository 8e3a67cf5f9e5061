/*
 * Exposes certificates and keys held on the tokens of one or more PKCS#11 libraries through the
 * JCA KeyStore SPI. engineLoad with a non-null password only records a library name. A load with a
 * null password, or the first lookup, runs initPkcs11, which opens each named library once and
 * joins all their slot lists into theSlots. getAllCerts then opens one session per slot through
 * checkSessions, reads each slot's certificate entries into theKeys and flattens their aliases
 * into theAliases. Lookups scan theKeys, and setting a theKeys row or theAliases to null makes the
 * next getAllCerts rebuild that part.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeBoolean;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.crypto.pkcs11.SessionInfo;
import com.ixnemex.security.store.Pkcs11KeyEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Class to provide PKCS#11 keys as a JCA KeyStore
 */

public class KeyMasterKeyStore extends KeyStoreSpi {
    /**
     * Library names queued by engineLoad when a password is given; a name is added only once.
     */
    protected Vector<String> theLibNames = new Vector<>();
    /**
     * One entry per opened library, in load order, each carrying its slot count; this order must
     * match the order of slots in theSlots.
     */
    protected Vector<Pkcs11Info> thePkcs11Infos = null;
    /**
     * Slot IDs of all libraries joined together; index i in theSessions and theKeys always refers
     * to theSlots[i].
     */
    protected int[] theSlots;
    protected Session[] theSessions;
    /**
     * Certificate entries per slot; a null row means the slot has not been read yet or was
     * invalidated.
     */
    protected Pkcs11KeyEntry[][] theKeys;
    /**
     * Flat alias list built by makeAliases; null marks it as stale.
     */
    protected Vector<String> theAliases;
    /**
     * Library names already turned into Pkcs11 instances, so initPkcs11 never opens the same
     * library twice.
     */
    protected ArrayList<String> myLoadedLibs = null;

    /**
     * Probes each open session with a SessionInfo query, closes and clears any session that fails
     * along with its keys, and then tries to open a new session for every empty slot.
     */
    private void checkSessions() {
        int n = 0;
        Pkcs11 pkcs11 = null;

        // The iterator and the running slot count n are shared by the whole loop, so the search
        // for a slot's library only moves forward as i grows.
        Iterator<Pkcs11Info> iter = thePkcs11Infos.iterator();
        for(int i = 0; i < theSessions.length; i++) {
            if(null != theSessions[i]) {
                try {
                    SessionInfo info = new SessionInfo(theSessions[i]);
                    info.getInfo();
                } catch(Pkcs11Exception e) {
                    theSessions[i].closeSilent();
                    theSessions[i] = null;
                    if(null != theKeys[i]) {
                        theKeys[i] = null;
                        theAliases = null;
                    }
                }
            }

            if(null == theSessions[i]) {
                try {
                    // Advance to the library that owns slot i
                    while (i >= n && iter.hasNext()) {
                        Pkcs11Info pkcs11Info = iter.next();
                        pkcs11 = pkcs11Info.getPkcs11();
                        // With libraries of 2 and 3 slots, an empty slot i=3 first steps past the
                        // first library (n=2), then past the second (n=5), so slot 3 is opened
                        // with the second library's Pkcs11.
                        n += pkcs11Info.getSlotLength();
                    }
                    theSessions[i] = new Session(pkcs11, theSlots[i]);
                    theSessions[i].open();
                    // A new session can expose new entries, so the alias list must be rebuilt.
                    theAliases = null;
                } catch(Pkcs11Exception e) {
                    // Left null so that the next checkSessions call tries this slot again.
                    theSessions[i] = null;
                }
            }
        }
    }

    /**
     * Returns an empty enumeration when no library could be initialised.
     */
    public Enumeration<String> engineAliases() {
        // Loads or refreshes sessions, keys and aliases before the enumeration is built.
        getAllCerts();
        // Read once into a local, so the null check and the enumeration use the same vector even
        // if the field is cleared in between.
        Vector<String> aliases = theAliases;
        if(null == aliases) {
            return new Vector<String>().elements();
        }
        return aliases.elements();
    }

    public boolean engineContainsAlias(String alias) {
        return null != getKeyEntry(alias);
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("deleteEntry not impl");
    }

    public Certificate engineGetCertificate(String alias) {
        Pkcs11KeyEntry entry = getKeyEntry(alias);
        if(null == entry) {
            return null;
        }
        return entry.getCertificate();
    }

    /**
     * Matches with Certificate.equals against each entry's certificate; the first match wins.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        Pkcs11KeyEntry key = getKeyEntry(cert);
        if (null != key)
            return key.getAlias();
        else
            return null;
    }

    /**
     * The chain holds only the entry's own certificate; no issuer certificates are looked up.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate c = engineGetCertificate(alias);
        if (c == null) {
            return null;
        }
        if (c instanceof X509Certificate) {
            return new X509Certificate[] {(X509Certificate)c};
        }
        return new Certificate[] { c };
    }

    /**
     * Uses the certificate's notBefore as the creation date; returns null when the entry has no
     * X509 certificate.
     */
    public Date engineGetCreationDate(String alias) {
        Pkcs11KeyEntry entry = getKeyEntry(alias);
        if (null == entry)
            return null;
        Certificate cert = entry.getCertificate();
        if(null != cert && cert instanceof X509Certificate) {
            return ((X509Certificate)cert).getNotBefore();
        }
        return null;
    }

    /**
     * The password is used as the token PIN only when the entry is not yet logged in; a
     * Pkcs11Exception is rethrown as UnrecoverableKeyException with the original as its cause.
     */
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Pkcs11KeyEntry entry = getKeyEntry(alias);
        if(null == entry) {
            return null;
        }
        try {
            if (!entry.isLoggedIn())
                entry.login(new String(password));
            Key key = entry.getPrivateKey();
            if (null == key) {
                throw new UnrecoverableKeyException("Private key not found");
            }
            // The login flag is set only after a private key was really obtained.
            entry.setHasLogin(true);
            return key;
        } catch(Pkcs11Exception e) {
            throw (UnrecoverableKeyException)new UnrecoverableKeyException(e.getMessage()).initCause(e);
        }
    }

    /**
     * No alias is ever reported as a certificate-only entry; each alias comes from a key entry.
     */
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    public boolean engineIsKeyEntry(String alias) {
        if (null == getKeyEntry(alias)) {
            return false;
        }
        return true;
    }

    /**
     * Only a null stream is accepted; the password argument carries a library name rather than a
     * secret.
     */
    public void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        if (stream != null) {
            throw new IOException("load() from stream not implemented");
        }
        // A non-null password is taken as the name of a PKCS#11 library to use
        if (password != null) {
            String pw = new String(password);
            if (!theLibNames.contains(pw)) {
                theLibNames.add(pw);
            }
            return;
        }
        // A null password starts library initialisation; a Pkcs11 failure becomes an IOException
        // with the message only.
        try {
            initPkcs11();
        } catch (Pkcs11Exception e) {
            throw new IOException("load(): " + e.getMessage());
        }
    }

    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        throw new KeyStoreException("setCertificateEntry not impl");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("setKeyEntry not impl");
    }

    /**
     * Only replaces the certificate of an existing alias on its token: the key must be null and
     * the chain must hold exactly one certificate.
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if(key != null) {
            throw new KeyStoreException("setKeyEntry cannot handle private keys (yet...)");
        }
        if(chain == null || chain.length != 1) {
            throw new KeyStoreException("setKeyEntry can only handle the case of ONE certificate");
        }

        Certificate newCertificate = chain[0];
        // The old certificate's DER encoding is what finds the matching token object below.
        Certificate oldCertificate = engineGetCertificate(alias);
        Pkcs11KeyEntry entry = getKeyEntry(alias);
        if(entry == null) {
            throw new KeyStoreException("setKeyEntry could not map alias to certificate");
        }
        try {
            // Locking on the entry's session keeps other writers through the same session out
            // while the certificate is swapped.
            synchronized(entry.getSession()) {
                // Get a fresh session
                Session session = new Session(entry.getSession());
                session.openRw();
                try {
                // The password serves as user PIN here; a token that is already logged in is
                // accepted.
                if (password != null) {
                    try {
                        session.loginUser(new String(password));
                    } catch(Pkcs11Exception p) {
                        // 256 = CKR_USER_ALREADY_LOGGED_IN
                        if (p.getCode() != Pkcs11.CKR_USER_ALREADY_LOGGED_IN) {
                            throw p;
                        }
                    }
                }
                // CKA_CLASS = CKO_CERTIFICATE, CKA_TOKEN = true, CKA_VALUE = old certificate
                Attribute[] query = new Attribute[] {
                        new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE),
                        new AttributeBoolean(Attribute.CKA_TOKEN, true),
                        new Attribute(Attribute.CKA_VALUE, oldCertificate.getEncoded()),
                };
                // Exactly one token certificate must match the old encoding, otherwise nothing is
                // changed.
                session.findObjectsInit(query);
                ObjectHandle[] objs = session.findObjects();
                if(objs.length != 1) {
                    throw new KeyStoreException("setKeyEntry : unexpected number of objects ("+objs.length+") found");
                }
                // CKA_ID
                Attribute[] ckaid = new Attribute[] {
                        new Attribute(Attribute.CKA_ID),
                };
                // Get the keyIdentifier for the oldCertificate
                objs[0].getAttributeValue(ckaid);
                // Destroy it
                objs[0].destroy();
                // CKA_CLASS, CKA_TOKEN, CKA_CERTIFICATE_TYPE = CKC_X_509, CKA_ID, CKA_VALUE = new certificate
                Attribute[] certAttr = new Attribute[] {
                        new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE),
                        new AttributeBoolean(Attribute.CKA_TOKEN, true),
                        new AttributeInteger(Attribute.CKA_CERTIFICATE_TYPE, Attribute.CKC_X_509),
                        new Attribute(Attribute.CKA_ID, ckaid[0].getValue()),
                        new Attribute(Attribute.CKA_VALUE, newCertificate.getEncoded()),
                };
                // Create it
                objs[0].create(certAttr);
                // Closing and nulling here keeps the finally block from closing again; on an
                // exception the finally block closes the session silently.
                session.close();
                session = null;
                } finally {
                    if (null != session) {
                        session.closeSilent();
                    }
                }

                // Invalidate the cached sessions matching the entry's session
                for(int i = 0; i < theSessions.length; i++) {
                    // Every cached session equal to the entry's session is dropped together with
                    // its keys and aliases, so the next getAllCerts reopens the slot and reads the
                    // new certificate.
                    if(entry.getSession().equals(theSessions[i])) {
                        theSessions[i].closeSilent();
                        theSessions[i] = null;
                        theKeys[i] = null;
                        theAliases = null;
                    }
                }
            }
            // Refresh the slot lengths
            getSlots(false);
        } catch (Exception e) {
            // Every failure, including the KeyStoreExceptions raised above, is rewrapped here with
            // its message only.
            throw new KeyStoreException("setKeyEntry: "+
                    "error occurred in underlying software : "+e.getMessage());
        }
    }

    /**
     * Loads only when theKeys is null; otherwise it counts the cached aliases without checking the
     * sessions.
     */
    public int engineSize() {
        if(null == theKeys)
            getAllCerts();
        Vector<String> aliases = theAliases;
        if(null == aliases) {
            return 0;
        }
        return aliases.size();
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        throw new IOException("store not impl");
    }

    // ************************************************************************
    // *   NON JCA METHODS
    // ************************************************************************
    private synchronized void getAllCerts() {
        // Init PKCS
        if(null == thePkcs11Infos || null == theSlots) {
            // A Pkcs11 failure is swallowed; if theSlots was never set, the method returns below
            // with nothing loaded.
            try {
                initPkcs11();
            } catch(Pkcs11Exception e) {
            }
        }
        if(null == theSlots) {
            return;
        }

        // Create a set of (slot,sessions) if missing
        if (null == theSessions) {
            // Both arrays are sized once from the slot count and are not resized on later calls.
            theSessions = new Session[theSlots.length];
            theKeys = new Pkcs11KeyEntry[theSlots.length][];
        }

        checkSessions();

        for(int i = 0; i < theSessions.length; i++) {
            if(null != theSessions[i] && null == theKeys[i]) {
                // Only slots with a live session and no cached entries are read, so slots read
                // earlier are not fetched again.
                theKeys[i] = Pkcs11KeyEntry.getCertificates(theSessions[i]);
            }
        }
        makeAliases();
    }

    /**
     * Linear scan over all slots; with the same alias on two slots, the entry of the lower slot
     * index is returned.
     */
    public Pkcs11KeyEntry getKeyEntry(String alias) {
        if(null == alias) {
            return null;
        }
        if (null == theKeys) {
            getAllCerts();
        }
        Pkcs11KeyEntry[][] keys = theKeys;
        if (null != keys) {
            for (int i = 0; i < keys.length; i++) {
                if(null != keys[i]) {
                    for (int j = 0; j < keys[i].length; j++) {
                        if (null != keys[i][j]
                                && alias.equals(keys[i][j].getAlias()))
                            return keys[i][j];
                    }
                }
            }
        }
        return null;
    }

    public Pkcs11KeyEntry getKeyEntry(Certificate cert) {
        if(null == cert) {
            return null;
        }
        if (null == theKeys) {
            getAllCerts();
        }
        Pkcs11KeyEntry[][] keys = theKeys;
        if (null != keys) {
            for (int i = 0; i < keys.length; i++) {
                if(null != keys[i]) {
                    for (int j = 0; j < keys[i].length; j++) {
                        if (null != keys[i][j]
                                && cert.equals(keys[i][j].getCertificate()))
                            return keys[i][j];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Records each library's slot count in its Pkcs11Info, which checkSessions relies on, and
     * joins the slot lists in library order; for example {1,2} and {0} give {1,2,0}.
     */
    private int[] getSlots(boolean tokenPresent) throws Pkcs11Exception {
        int n = 0;
        Vector<int[]> slotList = new Vector<>();
        Iterator<Pkcs11Info> iter = thePkcs11Infos.iterator();
        while (iter.hasNext()) {
            Pkcs11Info info = iter.next();
            int[] slots = info.getPkcs11().getSlots(tokenPresent);
            info.setSlotLength(slots.length);
            n += slots.length;
            slotList.add(slots);
        }
        // With exactly one library its own array is returned without copying; with none, an empty
        // array results.
        if (slotList.size() == 1) {
            return slotList.get(0);
        }
        int[] newSlotArray = new int[n];
        n = 0;
        Iterator<int[]> iter1 = slotList.iterator();
        while (iter1.hasNext()) {
            int[] slots = iter1.next();
            System.arraycopy(slots, 0, newSlotArray, n, slots.length);
            n += slots.length;
        }
        return newSlotArray;
    }

    /**
     * Libraries are added in the order of theLibNames; each one starts with slot length -1 until
     * getSlots sets the real count, and slots are then recomputed for all libraries.
     */
    private void initPkcs11() throws Pkcs11Exception {
        if (null == thePkcs11Infos) {
            thePkcs11Infos = new Vector<>();
        }
        Iterator<String> i = theLibNames.iterator();
        while (i.hasNext()) {
            String libName = i.next();
            if (!getLoadedLibs().contains(libName)) {
                thePkcs11Infos.addElement(
                        new Pkcs11Info(new Pkcs11(libName), -1));
                getLoadedLibs().add(libName);
            }
        }
        theSlots = getSlots(false);
    }

    /**
     * Builds the list only when theAliases is null, slot by slot and then in entry order;
     * duplicate aliases are kept.
     */
    private void makeAliases() {

        if(null != theKeys && null == theAliases) {
            theAliases = new Vector<>();
            for (int i = 0; i < theKeys.length; i++) {
                if (null != theKeys[i]) {
                    for (int j = 0; j < theKeys[i].length; j++) {
                        if(null != theKeys[i][j]) {
                            theAliases.addElement(theKeys[i][j].getAlias());
                        }
                    }
                }
            }
        }
    }

    protected List<String> getLoadedLibs() {
        if(null == myLoadedLibs) {
            myLoadedLibs = new ArrayList<>();
        }
        return myLoadedLibs;
    }
}
