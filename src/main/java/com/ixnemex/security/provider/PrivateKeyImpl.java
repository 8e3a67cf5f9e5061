package com.ixnemex.security.provider;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;

import java.security.PrivateKey;

/**
 * A private key held on a PKCS#11 token. It carries only the object handle; the key material never
 * leaves the token, so it has no encoding.
 */
public class PrivateKeyImpl implements PrivateKey
{
    private static final long serialVersionUID = 1L;

    protected final transient ObjectHandle myHandle;
    protected final String myAlgorithm;

    protected PrivateKeyImpl(ObjectHandle handle, String algorithm)
    {
        myHandle = handle;
        myAlgorithm = algorithm;
    }

    /**
     * Makes a key for a token private key object, reading its CKA_KEY_TYPE.
     * @return  the key, or null if the key type is not RSA, DSA or EC.
     * @throws Pkcs11Exception  if the key type cannot be read.
     */
    public static PrivateKeyImpl getInstance(ObjectHandle handle)
        throws Pkcs11Exception
    {
        AttributeInteger keyType = new AttributeInteger(Attribute.CKA_KEY_TYPE);
        handle.getAttributeValue(new Attribute[] { keyType });
        switch (keyType.getInt()) {
        case Attribute.CKK_RSA:
            return new PrivateKeyImpl(handle, "RSA");
        case Attribute.CKK_DSA:
            return new PrivateKeyImpl(handle, "DSA");
        case Attribute.CKK_EC:
            return new PrivateKeyImpl(handle, "EC");
        default:
            return null;
        }
    }

    public ObjectHandle getHandle()
    {
        return myHandle;
    }

    /**
     * @return  RSA, DSA or EC.
     */
    @Override
    public String getAlgorithm()
    {
        return myAlgorithm;
    }

    @Override
    public String getFormat()
    {
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        return null;
    }
}
