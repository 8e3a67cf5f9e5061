package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs7.ContentInfo;
import com.ixnemex.security.pkcs7.EncryptedContentInfo;
import com.ixnemex.security.pkcs7.EncryptedData;
import com.ixnemex.security.pkcs7.Pkcs7;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.BerDecode;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class can be used to manage a vector of SafeContents-s.
 *
 * AuthenticatedSafe :: = SEQUENCE OF ContentInfo  -- _ ** IMPLICIT** (IMPLICIT TAGS)
 */
public class AuthenticatedSafe extends AsnArray<ContentInfo> {
    /**
     * Provider for encryption/decryption. Null means that the default provider is used.
     */
    private String myProviderName;

    /**
     * Construct an empty AuthenticatedSafe object
     *
     * @param providerName  Name of a Security Provider or null for default provider
     */
    public AuthenticatedSafe(String providerName) {
        // The provider name is used only to build ciphers for encrypting and decrypting contents.
        super(ContentInfo.class, Asn.theTagSequence);
        myProviderName = providerName;
    }

    /**
     * Construct an AuthenticatedSafe object from an input stream
     *
     * @param input Decoding stream
     * @exception AsnException      On decoding error
     */
    public AuthenticatedSafe(DerDecode input) throws AsnException {
        super(input, ContentInfo.class, Asn.theTagSequence);
        // A safe built by decoding always uses the default provider when a password is later used
        // to decrypt its contents.
        myProviderName = null;  // For decoding, we need not to know the provider.
    }
    /**
     * Add an SafeContents object at the end of the authenticated safe.
     * The object is unencrypted.
     *
     * @param sc    SafeContents object.
     * @exception AsnException  On encoding error
     */
    public void addSafeContents(SafeContents sc) throws AsnException {
        // The plain form stores the DER encoding of the SafeContents inside an octet string under
        // content type data.
        ContentInfo ci = new ContentInfo(Pkcs7.theData, new AsnOctetString(sc.toByteArray()));
        addElement(ci);
    }

    /**
     * Add an SafeContents object at the end of the authenticated safe.
     * The object will be encrypted.
     *
     * @param sc    SafeContents object.
     * @param alg   Encryption algorithm. May include an encryption algorithm
     *              for confidentiality and a MAC algorithm for integrity protection.
     * @param password      Password for encryption/authentication
     * @param secureRandom  Random number generator for generating the salt and initialization vector
     * @exception AsnException  On encoding error
     * @throws NoSuchAlgorithmException if the algorithm is not available
     * @throws IllegalBlockSizeException on encryption error
     * @throws BadPaddingException on encryption error
     */
    public void addSafeContents(SafeContents sc, AlgorithmId alg, String password, SecureRandom secureRandom) throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {
        // alg is saved in the EncryptedContentInfo beside the ciphertext, so decryption can
        // rebuild the cipher from it and the password alone.
        Cipher encrypt = Pkcs12Crypto.getEncryptCipher(alg, password, secureRandom, myProviderName);
        byte[] encrypted = encrypt.doFinal(sc.toByteArray());
        EncryptedContentInfo eci = new EncryptedContentInfo(Pkcs7.theData, alg, new AsnOctetString(encrypted));
        ContentInfo ci = new ContentInfo(Pkcs7.theEncryptedData, new EncryptedData(eci));
        addElement(ci);
    }

    /**
     * Return the SafeContents object stored at a given index.
     *
     * If the content is not plain data, null will be returned.
     *
     * @param i     Index in vector
     * @return      The stored SafeContents object.
     * @throws AsnException on decoding error
     */
    public SafeContents safeContentsAt(int i) throws AsnException {
        ContentInfo ci = get(i);
        // Encrypted entries give null here. Callers need the overload that takes a password to
        // read them.
        if( !ci.getContentType().equals(Pkcs7.theData) ) {
            return null;
        }
        byte[] encoded = ci.getContent().getValue();
        return new SafeContents(new BerDecode(encoded));
    }

    /**
     * Return the SafeContents object stored at a given index.
     *
     * If the object is encrypted, the data will bed decrypted
     * before re-creating the object.
     *
     * @param i     Index in vector
     * @param password      Password for decryption/authentication if the contents are encrypted
     * @return      The stored SafeContents object.
     * @throws AsnException   on decoding error
     * @throws NoSuchAlgorithmException if the algorithm is not available
     * @throws IllegalBlockSizeException on decryption error
     * @throws BadPaddingException on decryption error
     */
    public SafeContents safeContentsAt(int i, String password) throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {
        ContentInfo ci = get(i);
        // Entries that are not encryptedData are delegated to the plain reader, so content types
        // other than data still give null.
        if( !ci.getContentType().equals(Pkcs7.theEncryptedData) ) {
            return safeContentsAt(i);
        }

        // The content of an encryptedData entry is assumed to be an EncryptedData instance. The
        // cast fails otherwise.
        EncryptedData ed = (EncryptedData)ci.getContent();
        EncryptedContentInfo eci = ed.getEncryptedContentInfo();
        AlgorithmId alg = eci.getAlgorithm();

        Cipher decrypt = Pkcs12Crypto.getDecryptCipher(alg, password, myProviderName);
        // The decrypted bytes are the same SafeContents encoding that the plain form stores in its
        // octet string.
        byte[] encoded = decrypt.doFinal(eci.getContent().getValue());

        return new SafeContents(new BerDecode(encoded));
    }

    public String toString() {
        // Elements are listed one per line.
        return toString("\n");
    }
}
