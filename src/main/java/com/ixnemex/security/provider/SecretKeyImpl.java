/*
 * Wraps a PKCS#11 token object as a JCA SecretKey. The constructor reads the object's key type
 * attribute once through the handle and maps it to a JCA algorithm name, which getAlgorithm then
 * returns. The key bytes are not exposed, so getFormat and getEncoded both return null.
 */
package com.ixnemex.security.provider;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;

import javax.crypto.SecretKey;

/**
 * A secret key held on a PKCS#11 token, known by its object handle only.
 */
public class SecretKeyImpl implements SecretKey
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is left out when the key is serialized; a deserialized copy has a null
     * handle but keeps its algorithm name.
     */
    protected final transient ObjectHandle myHandle;
    protected final String myAlgorithm;

    /**
     * @throws Pkcs11Exception  if the key type cannot be read.
     */
    public SecretKeyImpl(ObjectHandle handle)
        throws Pkcs11Exception
    {
        myHandle = handle;
        AttributeInteger keyType = new AttributeInteger(Attribute.CKA_KEY_TYPE);
        handle.getAttributeValue(new Attribute[] { keyType });
        // Two-key and three-key triple DES both map to "DESede", and a key type not listed here
        // becomes "Generic".
        switch (keyType.getInt()) {
        case Attribute.CKK_AES:
            myAlgorithm = "AES";
            break;
        case Attribute.CKK_DES:
            myAlgorithm = "DES";
            break;
        case Attribute.CKK_DES2:
        case Attribute.CKK_DES3:
            myAlgorithm = "DESede";
            break;
        case Attribute.CKK_RC2:
            myAlgorithm = "RC2";
            break;
        case Attribute.CKK_RC4:
            myAlgorithm = "RC4";
            break;
        default:
            myAlgorithm = "Generic";
            break;
        }
    }

    @Override
    public String getAlgorithm()
    {
        return myAlgorithm;
    }

    @Override
    public String getFormat()
    {
        // No format or encoding is offered because this object holds only the handle, not the key
        // material.
        return null;
    }

    @Override
    public byte[] getEncoded()
    {
        return null;
    }
}
