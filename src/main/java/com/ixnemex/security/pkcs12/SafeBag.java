package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs.EncryptedPrivateKeyInfo;
import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.pkcs.PrivateKeyInfo;
import com.ixnemex.security.util.AsnBmpString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attribute;
import com.ixnemex.security.x509.Attributes;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * A bag of a SafeContents, with its optional attributes.
 *
 *  SafeBag ::= SEQUENCE {
 *      bagId          BAG-TYPE.&id ({PKCS12BagSet}),
 *      bagValue       [0] EXPLICIT BAG-TYPE.&Type({PKCS12BagSet}{@bagId}),
 *      bagAttributes  SET OF PKCS12Attribute OPTIONAL
 *  }
 *
 */
public class SafeBag extends CommonBag {
    /**
     * Null when the bag has no attributes.
     */
    private Attributes myAttributes;

    /**
     * Construct an empty SafeBag object
     */
    public SafeBag() {
    }

    public void decodeInner(DerDecode input) throws AsnException {
        super.decodeInner(input);
        myAttributes = null;
        // Optional
        if (0 != input.tag()) {
            myAttributes = new Attributes(input);
        }
    }

    public int encodeInner(DerEncode output) throws AsnException {
        int l = super.encodeInner(output);
        if (null != myAttributes && !myAttributes.isEmpty()) {
            l += myAttributes.encode(output);
        }
        return l;
    }

    /**
     * Retrieve the bag attributes
     *
     * @return  The attributes or null if there are none.
     */
    public Attributes getAttributes() {
        return myAttributes;
    }

    /**
     * Retrieve the bag value
     *
     * @return  The value, e.g. a CertBag or a PrivateKeyInfo.
     */
    public AsnObject getBagValue() {
        return myContent;
    }

    /**
     * Retrieve the friendly name attribute
     *
     * @return  The friendly name or null if not present.
     */
    public String getFriendlyName() {
        AsnObject value = getAttributeValue(Pkcs9.theFriendlyName);
        return (value instanceof AsnString) ? ((AsnString)value).getString() : null;
    }

    /**
     * Retrieve the plain private key of a key bag.
     *
     * @return  The key or null if this is not a key bag.
     */
    public PrivateKeyInfo getKeyBag() {
        return Pkcs12.theKeyBag.equals(myId) ? (PrivateKeyInfo)myContent : null;
    }

    /**
     * Retrieve the private key of a key bag, decrypting it if the bag is a shrouded key bag.
     *
     * @param password      Password for decryption
     * @param providerName  Name of a Security Provider or null for default provider
     * @return  The key or null if this is no key bag.
     * @throws AsnException on decoding error
     * @throws NoSuchAlgorithmException if the algorithm is not available
     * @throws IllegalBlockSizeException on decryption error
     * @throws BadPaddingException on decryption error, e.g. a wrong password
     */
    public PrivateKeyInfo getKeyBag(String password, String providerName)
            throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {
        EncryptedPrivateKeyInfo epki = getShroudedKeyBag();
        if (null == epki) {
            return getKeyBag();
        }
        Cipher decrypt = Pkcs12Crypto.getDecryptCipher(epki.getAlgorithm(), password, providerName);
        return new PrivateKeyInfo(decrypt.doFinal(epki.getEncryptedKey().getValue()));
    }

    /**
     * Retrieve the local key id attribute
     *
     * @return  The id octets or null if not present.
     */
    public byte[] getLocalKeyId() {
        AsnObject value = getLocalKeyIdObj();
        return (null == value) ? null : value.getValue();
    }

    /**
     * Retrieve the local key id attribute
     *
     * @return  The id object or null if not present.
     */
    public AsnObject getLocalKeyIdObj() {
        return getAttributeValue(Pkcs9.theLocalKeyId);
    }

    /**
     * Retrieve the encrypted private key of a shrouded key bag.
     *
     * @return  The encrypted key or null if this is not a shrouded key bag.
     */
    public EncryptedPrivateKeyInfo getShroudedKeyBag() {
        return Pkcs12.thePkcs8ShroudedKeyBag.equals(myId) ? (EncryptedPrivateKeyInfo)myContent : null;
    }

    /**
     * Retrieve the X.509 certificate of a certificate bag.
     *
     * @return  The certificate (an X509CertificateImpl) or null if this is not a certificate bag.
     * @throws CertificateException if the bag holds another type of certificate.
     */
    public X509Certificate getX509Certificate() throws CertificateException {
        return Pkcs12.theCertBag.equals(myId) ? ((CertBag)myContent).getX509Cert() : null;
    }

    /**
     * Make this a certificate bag for an X.509 certificate.
     *
     * @param cert  Certificate instance
     * @throws CertificateEncodingException on error
     */
    public void setCertificate(X509Certificate cert) throws CertificateEncodingException {
        myContent = new CertBag(cert);
        myId = Pkcs12.theCertBag;
    }

    /**
     * Make this a CRL bag for an X.509 CRL.
     *
     * @param crl   CRL instance
     * @throws CRLException on error
     */
    public void setCrl(X509CRL crl) throws CRLException {
        myContent = new CrlBag(crl);
        myId = Pkcs12.theCrlBag;
    }

    /**
     * Set the friendly name attribute
     *
     * @param name  The friendly name
     */
    public void setFriendlyName(String name) {
        setAttributeValue(Pkcs9.theFriendlyName, new AsnBmpString(name));
    }

    /**
     * Make this a plain key bag.
     *
     * @param key   The private key
     */
    public void setKeyBag(PrivateKeyInfo key) {
        myId = Pkcs12.theKeyBag;
        myContent = key;
    }

    /**
     * Make this a shrouded key bag, encrypting the key with the password.
     *
     * @param key           The private key
     * @param alg           Encryption algorithm, its salt/IV is filled in here.
     * @param password      Password for encryption
     * @param secureRandom  Random number generator for the salt and initialization vector, or null
     * @param providerName  Name of a Security Provider or null for default provider
     * @throws AsnException on encoding error
     * @throws NoSuchAlgorithmException if the algorithm is not available
     * @throws IllegalBlockSizeException on encryption error
     * @throws BadPaddingException on encryption error
     */
    public void setKeyBag(PrivateKeyInfo key, AlgorithmId alg, String password, SecureRandom secureRandom,
            String providerName)
            throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {
        Cipher encrypt = Pkcs12Crypto.getEncryptCipher(alg, password, secureRandom, providerName);
        byte[] encrypted = encrypt.doFinal(key.toByteArray());
        setShroudedKeyBag(new EncryptedPrivateKeyInfo(alg, new AsnOctetString(encrypted)));
    }

    /**
     * Set the local key id attribute
     *
     * @param id    The id octets
     */
    public void setLocalKeyId(byte[] id) {
        setAttributeValue(Pkcs9.theLocalKeyId, new AsnOctetString(id));
    }

    /**
     * Make this a secret bag.
     *
     * @param secret    The secret bag value
     */
    public void setSecretBag(SecretBag secret) {
        myId = Pkcs12.theSecretBag;
        myContent = secret;
    }

    /**
     * Make this a shrouded key bag with an already encrypted key.
     *
     * @param epki  The encrypted private key
     */
    public void setShroudedKeyBag(EncryptedPrivateKeyInfo epki) {
        myId = Pkcs12.thePkcs8ShroudedKeyBag;
        myContent = epki;
    }

    private AsnObject getAttributeValue(AsnObjectIdentifier type) {
        return (null == myAttributes) ? null : myAttributes.findAttributeValue(type);
    }

    private void setAttributeValue(AsnObjectIdentifier type, AsnObject value) {
        if (null == myAttributes) {
            myAttributes = new Attributes();
        }
        // An attribute of the same type gets the new value; otherwise one is added.
        Attribute attr = myAttributes.findAttribute(type);
        if (null != attr) {
            attr.setSingleValue(value);
        } else {
            myAttributes.addAttribute(new Attribute(type, value));
        }
    }
}
