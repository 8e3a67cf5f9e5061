/*
 * Models one recipient entry of an enveloped message as a DER sequence of version,
 * issuer-and-serial certificate identifier, key-encryption algorithm and encrypted content key.
 * Decoding reads the four fields in that order and rejects any version but 0; encoding writes them
 * in the same order, supplying version 0 when none was set. The setters fill the fields before
 * encoding, and the getters expose them after decoding.
 */
package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;

public class RecipientInfo extends AsnObject {

    protected static final int theVersion = 0;

    protected AsnEnumInteger myVersion;
    protected IssuerAndSerialNumber myIssuerSerial;
    protected AlgorithmId myKeyEncrAlg;
    protected AsnOctetString myEncryptedKey;

    /** Default Constructor */
    public RecipientInfo() {super(Asn.theTagSequence);}
    
    @Override
    public void decodeInner(DerDecode decoder)throws AsnException {
        myVersion = new AsnEnumInteger(decoder);
        // Fails on any version other than 0 before the remaining fields are read.
        if (theVersion != myVersion.getInt()) {
            throw new AsnException("Unsupported version of RecipientInfo: " + myVersion.toString());
        }
        myIssuerSerial = new IssuerAndSerialNumber(decoder);
        myKeyEncrAlg = new AlgorithmId(decoder);
        myEncryptedKey = new AsnOctetString(decoder);
    }

    @Override
    public int encodeInner(DerEncode encoder)throws AsnException {
        int l;
        // An instance built with the default constructor and setters has no version, so it is
        // created here; the issuer-serial, algorithm and encrypted key must all be set beforehand
        // or encoding fails with a NullPointerException.
        if (null == myVersion) myVersion = new AsnEnumInteger(theVersion);
        l = myVersion.encode(encoder);
        l += myIssuerSerial.encode(encoder);
        l += myKeyEncrAlg.encode(encoder);
        l += myEncryptedKey.encode(encoder);
        // Total length of the four inner elements, summed from each encode call.
        return l;
    }

    /** Returns the encrypted digital envelope */
    public AsnOctetString getEncryptedKey() {
        return myEncryptedKey;
    }

    /** Returns the Certificate Identifier */
    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return myIssuerSerial;
    }

    /** Returns the algorithm used to create the digital envelope */
    public AlgorithmId getKeyEncryptionAlgorithm() {
        return myKeyEncrAlg;
    }

    /** Returns the version of the object */
    public int getVersion() {
        // Gives 0 before any decode or encode, which matches theVersion.
        return null==myVersion?0:myVersion.getInt();
    }

    /** Sets the encrypted Key as an Octet String */
    public void setEncryptedKey(AsnOctetString encryptedKey) {
        myEncryptedKey = encryptedKey;
    }

    /** Set the IssuerAndSerialNumber identifying the recipient's certificate */
    public void setIssuerAndSerialNumber(IssuerAndSerialNumber issuerSerial) {
        myIssuerSerial = issuerSerial;
    }

    /** Sets the Key Encryption Algorithm used to encrypt the Key */
    public void setKeyEncryptionAlgorithm(AlgorithmId keyEncrAlg) {
        myKeyEncrAlg = keyEncrAlg;    
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        String s = "Version: " + myVersion + 
                "\nIssuerSerial: " + myIssuerSerial + 
                "\nKeyEncrAlg: " + myKeyEncrAlg + 
                "\nEncryptedKey: " + myEncryptedKey;
        return s;
    }
    
}
