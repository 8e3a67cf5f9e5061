/*
 * Exposes the keys on PKCS#11 tokens through the KeyStoreSpi interface. Loading records a library
 * path, taken from the password, a static default or the load parameters. getAllCerts then loads
 * the library, picks slots, opens one session per slot, fetches each slot's key entries through
 * Pkcs11KeyFactory and flattens their aliases into a cached list. mySlots, mySessions and myKeys
 * are parallel by slot index, and a null in myKeys, a myKeys slot or myAliases means it is rebuilt
 * on the next lookup. When an error code is in the configured reinitialize list, finalizeDevice
 * drops the library and all sessions, so the next lookup starts from scratch.
 */
package com.ixnemex.security.store;

import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.crypto.pkcs11.SessionInfo;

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
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Pkcs11KeyStore extends KeyStoreSpi  {
    
	private static final Logger LOG = Logger.getLogger(Pkcs11KeyStore.class.getName());
	
	/**
	 * Library handle; when null, initPkcs11 loads it again from myP11Path and also forces the slot
	 * list to be re-read.
	 */
	private Pkcs11 myPkcs11;
	private int[] mySlots;
	private Session[] mySessions;
	/**
	 * Key entries per slot, indexed like mySlots and mySessions; a null row means that slot's keys
	 * are fetched again by getAllCerts.
	 */
	private Pkcs11KeyEntry[][] myKeys;
	/**
	 * Flattened aliases of all entries in myKeys; null marks the list stale so that makeAliases
	 * rebuilds it.
	 */
	private Vector<String> myAliases;
	private String myP11Path;
	private Pkcs11KeyFactory pkcs11KeyFactory;
	private Pkcs11LoadStoreParameters pkcs11Params;
	/**
	 * Static default library path shared by all instances, used only by the stream form of
	 * engineLoad when no password is given.
	 */
	private static String theP11Path;
    
    /**
     * Probes each session with a session-info call and replaces dead ones. A failed probe closes
     * the session and drops that slot's keys and the alias cache. If the error code makes
     * finalizeDevice reset the device, the library is reloaded and the scan restarts over the new
     * arrays. A slot whose session cannot be opened stays null, and getAllCerts skips it.
     */
    private void checkSessions() throws Pkcs11Exception {
		for (int i=0; null!=mySessions && i<mySessions.length; ++i) {
			if (null!=mySessions[i]) {
				try {
					SessionInfo info = new SessionInfo(mySessions[i]);
					info.getInfo();
				}
				catch (Pkcs11Exception e) {
				    LOG.log(Level.WARNING, "Error getting PKCS11 sessionInfo: " + e.getMessage(), e);
					mySessions[i].closeSilent();
					mySessions[i] = null;
					if (null!=myKeys[i]) {
						myKeys[i] = null;
						myAliases = null;
					}
					if (finalizeDevice(e)) {
						// finalizeDevice nulled mySessions and myKeys, so they are reallocated
						// here; if no slots are found, mySessions stays null and the loop
						// condition ends the scan.
						initPkcs11();
						LOG.log(Level.INFO, "Re-initialized the PKCS11 session.");
						myAliases = null;
						// Set to -1 so that the ++i of the loop restarts the scan at slot 0 of the
						// freshly sized arrays.
						i = -1;
						continue;
					}
				}
			}
			// Reached for a slot that never had a session or whose probe failed without a reset;
			// the alias cache is dropped so that the new session's keys get listed.
			if (null==mySessions[i]) {
				try {
					mySessions[i] = new Session(myPkcs11, mySlots[i]);
					mySessions[i].open();
					myAliases = null;
				}
				catch (Pkcs11Exception e) {
					mySessions[i] = null;
				}
			}
		}
	}
	/**
	 * Calls getAllCerts on every use, so sessions are re-probed each time; an error or an absence
	 * of slots yields an empty enumeration.
	 */
	public Enumeration<String> engineAliases() {
		try {
			getAllCerts();
		}
		catch (Pkcs11Exception e) {
		    LOG.log(Level.WARNING, "Failed engineAliases: " + e.getMessage(), e);
			return new Vector<String>().elements();
		}
		if (null!=myAliases) {
			return myAliases.elements();
		}
		return new Vector<String>().elements();
	}

	public boolean engineContainsAlias(String alias) {
		try {
			return null!=getKeyEntry(alias);
		}
		catch (Pkcs11Exception e) {
		    LOG.log(Level.WARNING, "Failed engineContainsAlias: " + e.getMessage(), e);
			return false;
		}
	}
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("deleteEntry not impl");
	}

	public Certificate engineGetCertificate(String alias) {
		try {
			Pkcs11KeyEntry entry = getKeyEntry(alias);
			if (null==entry) {
				return null;
			}
			return entry.getCertificate();
		}
		catch (Pkcs11Exception e) {
		    LOG.log(Level.WARNING, "Failed engineGetCertificate: " + e.getMessage(), e);
			return null;
		}
	}

	public String engineGetCertificateAlias(Certificate cert) {
		try {
			Pkcs11KeyEntry key = getKeyEntry(cert);
			if (null==key) {
				return null;
			}
			return key.myAlias;
		}
		catch (Pkcs11Exception e) {
		    LOG.log(Level.WARNING, "Failed engineGetCertificateAlias: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The chain holds only the entry's own certificate; issuer certificates are not looked up.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = engineGetCertificate(alias);
		if (null!=cert) {
			return new Certificate[] {cert};
		}
		return null;
	}

	/**
	 * Reports the certificate's notBefore date; entries without an X.509 certificate, such as
	 * secret keys, give null.
	 */
	public Date engineGetCreationDate(String alias) {
		try {
			Pkcs11KeyEntry entry = getKeyEntry(alias);
			if (null==entry) {
				return null;
			}
			Certificate cert = entry.getCertificate();
			if (!(cert instanceof X509Certificate)) {
				return null;
			}
			return ((X509Certificate)cert).getNotBefore();
		}
		catch (Pkcs11Exception e) {
		    LOG.log(Level.WARNING, "Failed engineGetCreationDate: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * A null protParam returns the entry without logging in, which is how the static getKeyEntry
	 * helpers use it. With a password, getKey is called for its login side effect. If getKey had
	 * to reset the device, the old entry belongs to the finalized library, so the alias is looked
	 * up again. The saved exception is rethrown only if the alias is gone after the reload.
	 */
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
	    throws KeyStoreException, NoSuchAlgorithmException,
	    UnrecoverableEntryException {
	    if (protParam != null && !(protParam instanceof KeyStore.PasswordProtection)) {
	        throw new IllegalArgumentException(
	            "Protection parameter must be of type " +
	            KeyStore.PasswordProtection.class.getName() + ", but is " +
	            protParam.getClass().getName());
	    }
	    try {
	        Pkcs11KeyEntry entry = getKeyEntry(alias);
            if (null!=entry && protParam != null) {
	            getKey(entry, alias, ((KeyStore.PasswordProtection)protParam).getPassword());
                if (entry.suppressedException != null) {
                    Pkcs11KeyEntry entry2 = getKeyEntry(alias);
                    if (entry2 == null) {
                        throw entry.suppressedException;
                    }
                    entry = entry2;
                }
	        }
	        return entry;
	    }
	    catch (Pkcs11Exception e) {
	        throw (UnrecoverableEntryException)
	            new UnrecoverableEntryException(e.getMessage()).initCause(e);
	    }
	}

	@Override
	public Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException {
	    return getKey(null, alias, password);
	}
	
	/**
	 * Makes at most two attempts: a first failure whose code makes finalizeDevice reset the device
	 * sets entry to null, so the second pass looks the alias up in the rebuilt store. For example,
	 * a login that fails with a listed code gives count 1, a reset and a continue; a second
	 * failure at count 2 is thrown as an UnrecoverableKeyException that keeps the cause.
	 */
	protected synchronized Key getKey(Pkcs11KeyEntry entry,
	    String alias, char[] password)
	    throws NoSuchAlgorithmException, UnrecoverableKeyException {
	    
	    Key key = null;
	    String pwds = password != null ? new String(password) : null;
	    // On a Pkcs11Exception, try again just once if
	    // finalizeDevice() returns true.
	    for (int count = 1;; ++count) {
	        try {
		        if (entry == null) {
		            entry = getKeyEntry(alias);
		        }
		        if (null==entry) {
			        return null;
		        }
			    entry.login(pwds);
			    // Entries that carry a certificate give their private key, and all others give a
			    // secret key.
			    if (entry.getCertificate()!=null) {
				    key = entry.getPrivateKey();
		        }
    			else {
	    			key = entry.getSecretKey();
		        }
		    }
		    catch (Pkcs11Exception e) {
		        if (count == 1 && finalizeDevice(e)) {
		            if (entry != null) {
		                // Lets engineGetEntry see that the entry it passed in became stale during
		                // the reset.
		                entry.suppressedException = e;
		            }
		            entry = null;
		            continue;
		        } else {
    		        throw (UnrecoverableKeyException)
	    	            new UnrecoverableKeyException(e.getMessage()).initCause(e);
		        }
    	    }
	        // An unknown alias returns null above, but a known alias that yields no key is an
	        // error.
	        if (null==key) {
	            throw new UnrecoverableKeyException(
	            "Private key not found, alias: "+alias);
	        }
	        return key;
        }
    	
    }
    
    @Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}
	public boolean engineIsKeyEntry(String alias) {
		try {
			return null!=getKeyEntry(alias);
		}
		catch (Pkcs11Exception e) {
		    LOG.log(Level.WARNING, "Failed engineIsKeyEntry: " + e.getMessage(), e);
			return false;
		}
	}
	/**
	 * The password array carries the library path, not a PIN, and the stream is ignored.
	 * pkcs11Params is not set here, so every slot the library reports is used, and no error code
	 * triggers a reset. Pkcs11 failures are wrapped in IOException.
	 */
	public void engineLoad(InputStream stream, char[] password)
	    throws IOException, NoSuchAlgorithmException, CertificateException {
		
	    if (null!=stream) {
			System.err.println("KeyStore.load() Input stream ignored");
	    }
	    
	    if (password != null) {
		    myP11Path = new String(password);
	    } else {
	        myP11Path = theP11Path;
	        if (myP11Path == null) {
	            throw new IllegalArgumentException(
	            "password must contain library name");
	        }
	    }
		try {
			getAllCerts();
		}
		catch (Pkcs11Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	/**
	 * Besides the library name, the parameters are kept for slot matching, for the key factory and
	 * for the list of error codes that finalizeDevice checks.
	 */
	public void engineLoad(KeyStore.LoadStoreParameter param)
	    throws IOException, NoSuchAlgorithmException, CertificateException {

	    if (!(param instanceof Pkcs11LoadStoreParameters)) {
	        throw new IllegalArgumentException(
	        "Parameter must be of type " +
	        Pkcs11LoadStoreParameters.class.getName() +
	        " but is " +
	        param.getClass().getName());
	    }
	    pkcs11Params = (Pkcs11LoadStoreParameters)param;
	    myP11Path = pkcs11Params.getLibraryName();
		try {
			getAllCerts();
		}
		catch (Pkcs11Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	public void engineSetCertificateEntry(String alias, Certificate cert)
	throws KeyStoreException {
		throw new KeyStoreException("setCertificateEntry not impl");
	}
	public void engineSetKeyEntry(
	    String alias, byte[] key, Certificate[] chain)
	    throws KeyStoreException {
	    
		throw new KeyStoreException("setKeyEntry not impl");
	}
	public void engineSetKeyEntry(String alias, Key key,
		    char[] password, Certificate[] chain)
		throws KeyStoreException {

		throw new KeyStoreException("setKeyEntry not impl");
	}
	/**
	 * Loads the store only when nothing has been loaded yet; otherwise it counts the cached
	 * aliases without re-probing the sessions.
	 */
	public int engineSize() {
		if (null==myKeys) {
			try {
				getAllCerts();
			}
			catch (Pkcs11Exception e) {
                LOG.log(Level.WARNING, "Failed engineSize: " + e.getMessage(), e);
				return 0;
			}
		}
		if (null==myAliases) {
			return 0;
		}
		return myAliases.size();
	}
	public void engineStore(OutputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {
		
		throw new IOException("store not impl");		
	}

	/**
	 * initPkcs11 must run first because checkSessions and the loop below index arrays that it
	 * sizes to the slot count. Keys are fetched only for slots that have a live session and no
	 * cached entries, so repeated calls reuse the earlier entries.
	 */
	private synchronized void getAllCerts() throws Pkcs11Exception {
		initPkcs11();
		// With no slots, the caches stay null and callers see an empty store.
		if (null==mySlots) {
			return;
		}
		if (pkcs11KeyFactory == null) {
		    pkcs11KeyFactory = new Pkcs11KeyFactory();
		}
		checkSessions();
		for (int i=0; null!=mySessions && i<mySessions.length; ++i) {
			if (null!=mySessions[i] && null==myKeys[i]) {
				myKeys[i] = pkcs11KeyFactory.getKeys(
				mySessions[i], pkcs11Params);
			}
		}
		makeAliases();
	}
	/**
	 * Passes a null protection parameter, so no login happens; any failure gives null.
	 */
	public static Pkcs11KeyEntry getKeyEntry(KeyStore ks, String alias) {
		try {
			KeyStore.Entry entry = ks.getEntry(alias, null);
			
			if (! (entry instanceof Pkcs11KeyEntry)) {
				return null;
			}
			return (Pkcs11KeyEntry)entry;
		}
		catch (Exception e) {
			return null;
		}
	}
	public static Pkcs11KeyEntry getKeyEntry(KeyStore ks, Certificate cert) {
	    try {
	    	String alias = ks.getCertificateAlias(cert);
    		if (alias==null) return null;
	    	return getKeyEntry(ks,alias);
	    }
	    catch (Exception e) {
	        return null;
	    }
	}
	/**
	 * Loads the store only if nothing is cached and does not re-probe sessions. Slots and entries
	 * are scanned in index order, so an alias present on two slots resolves to the lower slot
	 * index.
	 */
	private Pkcs11KeyEntry getKeyEntry(String alias) throws Pkcs11Exception {
		if (null==alias) {
			return null;
		}
		if (null==myKeys) {
			getAllCerts();
		}
		if (null!=myKeys) {
			for (int i=0; i<myKeys.length; ++i) {
				if (null!=myKeys[i]) {
					for (int j=0; j<myKeys[i].length; ++j) {
						if (null!=myKeys[i][j] &&
						    alias.equals(myKeys[i][j].myAlias)) {
							return myKeys[i][j];
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Matches by Certificate.equals against each entry's certificate, in the same slot order as
	 * the alias lookup.
	 */
	private Pkcs11KeyEntry getKeyEntry(Certificate cert) throws
	Pkcs11Exception {
		if (null==cert) {
			return null;
		}
		if (null==myKeys) {
			getAllCerts();
		}
		if (null!=myKeys) {
			for (int i=0; i<myKeys.length; ++i) {
				if (null!=myKeys[i]) {
					for (int j=0; j<myKeys[i].length; ++j) {
						if (null!=myKeys[i][j] &&
                        cert.equals(myKeys[i][j].getCertificate())) {
							return myKeys[i][j];
						}
					}
				}
			}
		}
		return null;
	}	
	/**
	 * Each stage runs only when its state is null, so repeated calls do nothing extra; an empty
	 * slot array is stored as null. For example, parameters matching two slots give arrays of
	 * length 2.
	 */
	private void initPkcs11() throws Pkcs11Exception {
		if (null==myPkcs11) {
			mySlots = null;
			myPkcs11 = new Pkcs11(myP11Path);
		}
		if (mySlots == null) {
		    int[] slots;
		    if (pkcs11Params != null) {
		        slots = pkcs11Params.matchingSlotIds(myPkcs11);
		    } else {
		        slots = myPkcs11.getSlots(false);
		    }
		    mySlots = slots != null && slots.length != 0 ? slots : null;
		}
		if (mySlots != null && null==mySessions) {
			mySessions = new Session[mySlots.length];
			myKeys = new Pkcs11KeyEntry[mySlots.length][];
		}
	}
	/**
	 * Rebuilds only when the cache is null; aliases follow slot order then entry order, and
	 * duplicates are kept.
	 */
	private void makeAliases() {
		if (null!=myKeys && null==myAliases) {
			myAliases = new Vector<>();
			for (int i=0; i<myKeys.length; ++i) {
				if (null!=myKeys[i]) {
					for (int j=0; j<myKeys[i].length; ++j) {
						if (null!=myKeys[i][j]) {
							myAliases.addElement(myKeys[i][j].myAlias);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only when load parameters exist and the code is in their list. A nonzero C_Finalize
	 * result is printed, but the state is discarded either way, so initPkcs11 reloads the library
	 * and re-reads the slots.
	 */
	private boolean finalizeDevice(Pkcs11Exception e) {
	    int code = e.getCode();
	    List<Integer> errors = pkcs11Params != null
	        ? pkcs11Params.getReinitializeDeviceOnErrors() : null;
	    if (errors != null && errors.contains(code)) {
	        int rc = myPkcs11.cFinalize();
	        if (rc != 0) {
	            System.out.println("Reload PKCS11 device, C_FINALIZE: " +
	                Pkcs11.ckr2string(rc) + ", " + myP11Path);
	        }
	        myPkcs11 = null;
	        mySessions = null;
	        myKeys = null;
	        return true;
	    }
	    return false;
	}
	
    public static void setP11Path(String path) {
        theP11Path = path;
    }
}
