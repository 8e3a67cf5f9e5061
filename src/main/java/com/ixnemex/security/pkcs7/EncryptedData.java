package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * PKCS#7 for encrypted content
 * 
 * <code>
   EncryptedData ::= SEQUENCE {
       version CMSVersion,
       encryptedContentInfo EncryptedContentInfo,
       unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL
   }
 * </code>
 */
public class EncryptedData extends AsnObject {

    /** Version value for EncryptedData */
    protected static final int theVersion = 0;
    
    /** Version information. */
    protected AsnEnumInteger myVersion;
    
    /** Encrypted content info. */
    protected EncryptedContentInfo myInfo;

    /**
     * Construct an empty instance
     */
    public EncryptedData () {
        // universal constructed SEQUENCE
        super (0x10000010);
    }

    /**
     * Construct an instance with an encrypted content info
     * 
     * @param info
     *            the encrypted content info
     */
    public EncryptedData (EncryptedContentInfo info) {
        super (0x10000010);
        myInfo = info;
    }

    /**
     * Construct an instance using a DER encoding
     * 
     * @param code
     *            DER encoded info
     * 
     * @exception AsnException
     *                on error
     */
    public EncryptedData (DerDecode code) throws AsnException {
        super (0x10000010);
        decode (code);
    }
    
    @Override
    public void decodeInner (DerDecode code) throws AsnException {
        // The version is taken from the input as is and not checked against theVersion.
        myVersion = new AsnEnumInteger (code);
        myInfo = new EncryptedContentInfo (code);
    }
    
    @Override
    public int encodeInner (DerEncode code) throws AsnException {
        // An instance that was never decoded gets theVersion here; the field then stays set for
        // later calls.
        if (null == myVersion) {
            myVersion = new AsnEnumInteger (theVersion);
        }
        int l = myVersion.encode (code);
        // myInfo must be set before encoding, otherwise this throws NullPointerException.
        l += myInfo.encode (code);
        return l;
    }

    /**
     * @return encrypted content info
     */
    public EncryptedContentInfo getEncryptedContentInfo () {
        return myInfo;
    }

    /**
     * Get version
     * 
     * @return version
     */
    public int getVersion () {
        // Returns 0, the same as theVersion, before any decode or encode.
        return (null == myVersion ? 0 : myVersion.getInt ());
    }

    /**
     * @param info
     *            encrypted content info
     */
    public void setEncryptedContentInfo (EncryptedContentInfo info) {
        myInfo = info;
    }

    /**
     * Convert to string
     * 
     * @return string value
     */
    @Override
    public String toString () {
        // Before a decode or encode, the version prints as "null".
        String s = "Version " + myVersion + ", " + myInfo;
        return s;
    }

}
