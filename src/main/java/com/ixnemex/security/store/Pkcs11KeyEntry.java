package com.ixnemex.security.store;

import com.ixnemex.crypto.pkcs11.AttributeBoolean;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.crypto.pkcs11.SessionInfo;
import com.ixnemex.crypto.pkcs11.SlotInfo;
import com.ixnemex.crypto.pkcs11.TokenInfo;
import com.ixnemex.security.provider.PrivateKeyImpl;
import com.ixnemex.security.provider.PublicKeyImpl;
import com.ixnemex.security.provider.SecretKeyImpl;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;

/**
 * A Pkcs11KeyEntry contains information about a key in a PKCS#11 module.
 *
 */
public class Pkcs11KeyEntry implements KeyStore.Entry
{
    /**
     * True once setHasLogin(true) is called; isLoggedIn only reports this flag and never asks the
     * token.
     */
    protected boolean myHasLogin;
    protected String myAlias;
    
    /**
     * A certificate or a fake certificate containing the public key. 
     */
    protected Certificate myCert;
    
    /**
     * Needed for PKCS11 findObjects
     */
    protected int myIdAttrType;
    
    /**
     * Needed for PKCS11 findObjects
     */
    protected byte[] myId;
    
    /**
     * Shared by all entries the factory built in one run; the find methods below lock on it.
     */
    protected Session mySession;      
    // Fully qualified, since KeyStore.Entry.Attribute would hide an imported Attribute
    protected com.ixnemex.crypto.pkcs11.Attribute[] myPrivateKeyTemplate;  
    protected com.ixnemex.crypto.pkcs11.Attribute[] mySecretKeyTemplate;
    protected com.ixnemex.crypto.pkcs11.Attribute[] myPublicKeyTemplate;
    /**
     * Never null after construction. It is the entry that holds the cached password hash and the
     * login lock for all its siblings, or this entry itself when it is the first one.
     */
    protected Pkcs11KeyEntry myFirstEntry;
    /**
     * Salted SHA-1 of the password, kept by the first entry; null means nothing is cached, so an
     * already logged in session can't be checked against a password.
     */
    protected byte[] myScrambledPw;
    protected byte[] mySalt;    
    protected SessionInfo mySessionInfo;
    protected SlotInfo mySlotInfo;
    protected TokenInfo myTokenInfo;   

    protected Pkcs11Exception suppressedException;    
    
    public static final String theDisablePinCachePropertyName = "pincache.disable";
    /**
     * Read once when the class loads, and true only if the system property is "true", ignoring
     * case, so setting it later has no effect.
     */
    protected static final boolean theDisablePinCache = Boolean.getBoolean(theDisablePinCachePropertyName);
    
    /**
     * Do NOT create Pkcs11KeyEntry instances. An instance is returned from the pkcs11 store and is only
     * valid as long as the underlying Pkcs11Module is valid.
     * @param alias Human readable, short name to help distinguish entries, needed by Entry. Not unique.
     * @param idAttrType object attribute type (CKA_ID, CKA_MODULUS or CKA_LABEL), needed for PKCS11 findObjects()
     * @param id object id, needed for PKCS11 findObjects()
     * @param cert may be null, as for secret keys.
     * @param sess a Session instance
     * @param firstEntry the first KeyEntry in the list returned by the factory or null.
     */
    protected Pkcs11KeyEntry(String alias, int idAttrType, byte[] id, Certificate cert, Session sess,
        Pkcs11KeyEntry firstEntry)
    {
        myAlias = alias;
        myCert = cert;
        myIdAttrType = idAttrType;
        myId = id;
        mySession = sess;
        // An entry created without a first entry becomes its own first entry; this is where the
        // delegation in login and setPassword stops.
        myFirstEntry = null != firstEntry ? firstEntry : this;
    }

    public String getAlias()
    {
        return myAlias;
    }

        /**
         * Gets the certificate or fake certificate.
         * @return may be null, as for secret keys.
         */
    public Certificate getCertificate()
    {
        return myCert;
    }
    
    /**
     * Sets whether the key entry has login permission.
     * 
     * @param hasLogIn Pass true if you expect the user to login, 
     * both with pincaching enabled and disabled.
     */
    public void setHasLogin(boolean hasLogIn)
    {
        myHasLogin = hasLogIn;
    }
    
    public boolean isLoggedIn()
    {
        return myHasLogin;
    }

    private final static Pkcs11KeyFactory theDefaultFactory = new Pkcs11KeyFactory();
    
        /**
         * Creates a new Pkcs11KeyEntry for each certificate that has an id attribute
         * or an RSA public key.
         * The returned KeyEntry's can be used to gather information about certificates 
         * without getting private keys.
         * <p>
         * <br>CKA_ID and CKA_VALUE are queried (attribute values needed to create a new Pkcs11KeyEntry)
         * <br>CKA_LABEL may be queried.
         * 
         * @param session The PKCS11 Session
         * @return new Pkcs11KeyEntry instances if the token has certificates, otherwise 
         * an empty array.
         */
    public static Pkcs11KeyEntry[] getCertificates(Session session)
    {
        return theDefaultFactory.getCertificates(session);
    }

    /**
     * Gets the private key whose id attribute equals myId and whose CKA_CLASS is
     * CKO_PRIVATE_KEY.
     * @return null if no matching private key exists.
     * @throws Pkcs11Exception if an error occurs querying the PKCS11 module.
     */
    public PrivateKey getPrivateKey()
        throws Pkcs11Exception
    {
        if (myPrivateKeyTemplate == null)
        {
            // Built on first use and then reused: CKA_CLASS = CKO_PRIVATE_KEY, CKA_TOKEN = true,
            // plus the id attribute this entry was found by.
            myPrivateKeyTemplate = new com.ixnemex.crypto.pkcs11.Attribute[] {
                new AttributeInteger(0, 3),
                new AttributeBoolean(1, true),
                new com.ixnemex.crypto.pkcs11.Attribute(myIdAttrType, myId)};
        }
             
        // All find operations on the session are synchronized.
        synchronized (mySession)
        {
            // findObjectsInit and findObjects are two calls on shared session state; holding the
            // session lock keeps another thread from starting a different search between them.
            mySession.findObjectsInit(myPrivateKeyTemplate);
            ObjectHandle[] objs = mySession.findObjects();
            if (null == objs || 0 == objs.length)
            {
                return null;
            }
            
                // the first matching object is used
            return PrivateKeyImpl.getInstance(objs[0]);
        }
    }
        
    /**
     * Gets the public key whose id attribute equals myId and whose CKA_CLASS is
     * CKO_PUBLIC_KEY.
     * @return null if no matching public key exists.
     * @throws Pkcs11Exception if an error occurs querying the PKCS11 module.
     */
    public PublicKey getPublicKey()
        throws Pkcs11Exception
    {
        if (myPublicKeyTemplate == null)
        {
            myPublicKeyTemplate = new com.ixnemex.crypto.pkcs11.Attribute[] {
                new AttributeInteger(0, 2),
                new AttributeBoolean(1, true),
                new com.ixnemex.crypto.pkcs11.Attribute(myIdAttrType, myId)
                };
        }
        synchronized (mySession)
        {
            mySession.findObjectsInit(myPublicKeyTemplate);
            ObjectHandle[] objs = mySession.findObjects();
            if (null == objs || 0 == objs.length)
            {
                return null;
            }
            return PublicKeyImpl.getInstance(objs[0]);
        }
    }
    
    /**
     * Gets the secret key whose id attribute equals myId and whose CKA_CLASS is
     * CKO_SECRET_KEY.
     * @return null if no matching secret key exists.
     * @throws Pkcs11Exception if an error occurs querying the PKCS11 module.
     */
    public Key getSecretKey()
        throws Pkcs11Exception
    {
        if (mySecretKeyTemplate == null)
        {
            mySecretKeyTemplate =  new com.ixnemex.crypto.pkcs11.Attribute[] {
                new AttributeInteger(0, 4),
                new AttributeBoolean(1, true),
                new com.ixnemex.crypto.pkcs11.Attribute(myIdAttrType, myId)};
        }
        synchronized (mySession)
        {
            mySession.findObjectsInit(mySecretKeyTemplate);
            ObjectHandle[] objs = mySession.findObjects();
            if (null == objs || 0 == objs.length)
            {
                return null;
            }
            return new SecretKeyImpl(objs[0]);
        }
    }
    
        /**
         * Gets the session this key entry is associated to.
         * @return the session
         */
    public Session getSession()
    {
        return mySession;
    }

            /**
             * Gets info of the session this key entry is associated to. Does a Pkcs11 retrieve
             * to see that session is still alive.
             * @return Session info.
             * @throws Pkcs11Exception if something is wrong with the session or device.
             * @see #getSlotInfo()
             * @see #getTokenInfo()
             */
    public SessionInfo getSessionInfo()
        throws Pkcs11Exception
    {
            // SessionInfo isn't immutable, 
            // but isn't big problem if getInfo() is called twice
        if (null == mySessionInfo)
        {
            mySessionInfo = new SessionInfo(mySession);
        }
        // Refreshed on every call, so a closed session or removed token shows up as an exception
        // rather than stale info.
        mySessionInfo.getInfo();
        return mySessionInfo;
    }

            /**
             * Gets info of the slot this key entry is associated to.
             * @return Slot info.
             * @throws Pkcs11Exception if getSessionInfo() throws an exception or retrieving the slot info fails.
             * @see #getSessionInfo()
             */
    public SlotInfo getSlotInfo()
        throws Pkcs11Exception
    {
        // Called for its side effect: a dead session throws here before the slot is queried.
        getSessionInfo();
            // SlotInfo isn't immutable, 
            // but isn't big problem if getInfo() is called twice
        if (null == mySlotInfo)
        {
            mySlotInfo = new SlotInfo(mySession.pkcs11());
        }
        mySlotInfo.get(mySession.getSlotId());
        return mySlotInfo;
    }
    
            /**
             * Gets info of the token this key entry is associated to.
             * @return Token info.
             * @throws Pkcs11Exception if getSessionInfo() throws an exception or retrieving the token info fails.
             * @see #getSessionInfo()
             */
    public TokenInfo getTokenInfo()
        throws Pkcs11Exception
    {
        getSessionInfo();
            // tokenInfo isn't immutable, but isn't big problem if getInfo() is called twice
        if (null == myTokenInfo)
        {
            myTokenInfo = new TokenInfo(mySession.pkcs11());
        }
        myTokenInfo.get(mySession.getSlotId());
        return myTokenInfo;
    }

        /**
         * Logs in the user through the first entry. If pincaching is enabled,
         * and the password isn't correct, a Pkcs11Exception will be thrown. 
         * @throws Pkcs11Exception
         */
    public void login(String password)
    	throws Pkcs11Exception
    {
    	// All entries log in through the first one so that they share one lock and one cached
    	// password.
    	myFirstEntry.login0(password);
    }

        /**
         * Does actual login with synchronization.
         * 
         * @throws Pkcs11Exception When the login fails, or the password is wrong and pincaching is enabled.
         */
    protected synchronized void login0(String password)
    	throws Pkcs11Exception
    {
        if (! theDisablePinCache)
        {
            login0AllowPinChache(password);        
        }
        else
        {
        	try
        	{
                // With caching off, every login goes to the token and nothing is remembered.
                mySession.loginUser(password);
        	}
			catch (Pkcs11Exception e)
        	{
        		// 256 is CKR_USER_ALREADY_LOGGED_IN
        		if (Pkcs11.CKR_USER_ALREADY_LOGGED_IN != e.getCode())
    			{
        			throw e;
    			}
        		
        		try
        		{
                    // The session is already logged in, perhaps with another PIN; logging out and
                    // in again makes the token check this password. A failed logout is left to the
                    // second loginUser to report.
                    mySession.logout();
        		}
                catch (Pkcs11Exception e1)
                {
                	// Ignore. It's up to caller to catch
                	// from loginUser.
                }
                
                mySession.loginUser(password);
        	}
        }
    }
    
    protected void login0AllowPinChache(String password)
    	throws Pkcs11Exception
    {
		while (true) // loop more than once only on CKR_USER_ALREADY_LOGGED_IN error.
		{
            try
			{
                mySession.loginUser(password);
                // This runs on the first entry, so the hash is stored here; a hash that is already
                // cached is replaced by the one the token just accepted.
                myScrambledPw = null;
                setPassword(password);
                return;
			} 
			catch (Pkcs11Exception e)
			{
				if (Pkcs11.CKR_USER_ALREADY_LOGGED_IN != e.getCode())
				{
					// Any other login failure drops the cache, so a later already logged in
					// session can't be accepted with the old password.
					myScrambledPw = null;
					throw e;
				}
				
					// If a cached password exists, verify that this is the right password.
					// It isn't safe to assume that loginUser() throws an exception if the new login 
					// password is different from the password used to login.
                if (null != myScrambledPw)
                {
                    if (!verifyPassword(password))
                    {
                    	// 160 is CKR_PIN_INCORRECT
                    	throw new Pkcs11Exception(Pkcs11.CKR_PIN_INCORRECT, "Invalid password");
                    }
                    
                    return; // password verified
                }

					try
					{
					    // Without a cached hash there is nothing to compare with, so log out and
					    // retry to let the token check the password.
					    mySession.logout();
					}
					catch (Pkcs11Exception e1)
					{
					    	// Without a logout the next loginUser would fail the same way again.
					    	throw e1;
					}
			}
		}
    }
    
    
    /**
     * Logs out on the session and clears the cached password.
     */
    public void logout()
    {
        try
        {
            // Cleared before the token call, so the cache is gone even if logout throws.
            myScrambledPw = null;
            mySession.logout();
        }
        catch (Pkcs11Exception e)
        {
            // Ignore it.
        }
    }
    
        /**
         * Gets the value of the id attribute of this KeyEntry.
         */
    public byte[] getId()
    {
        return myId;
    }
    
        private byte[] scramblePassword(String password)
        {
            try
            {
                if (mySalt == null)
                {
                    // Created once per entry and reused, so hashing the same password again gives
                    // the same digest: 100 random bytes in, a 20 byte SHA-1 digest out.
                    mySalt = new byte[100];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(mySalt);
                }
                
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(mySalt); // the password isn't kept in plain text
                // Any failure yields null, which setPassword stores as no cache and verifyPassword
                // treats as a mismatch.
                return md.digest(new String(password).getBytes(StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                return null;
            }
        }
        
    
        /**
         * Sets the password in memory.
         */
    public void setPassword(String password)
    {
        // Only the first entry keeps the hash; the others forward to it.
        if (this != myFirstEntry)
        {
            myFirstEntry.setPassword(password);
        }
        else if (myScrambledPw == null && password != null)
        {
            // The password stored stays until a login or logout clears it; a null
            // password is never cached.
            myScrambledPw = scramblePassword(password);
        }

    }
    
    /**
     * Checks the password against the scrambled password in memory.
     */
    private boolean verifyPassword(String password)
    {
        // Returns false when no hash is cached.
        if (myScrambledPw != null &&
            Arrays.equals(myScrambledPw, scramblePassword(password)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
