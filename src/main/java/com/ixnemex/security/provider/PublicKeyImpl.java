package com.ixnemex.security.provider;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.security.keymgmt.Pkcs11Util;
import com.ixnemex.security.util.AsnException;

import java.security.PublicKey;

/**
 * Builds public keys from the attributes of token public key objects.
 */
public class PublicKeyImpl
{
    private PublicKeyImpl()
    {
    }

    /**
     * Reads an RSA, DSA or EC public key from a token object.
     * @return  the key, or null if the key type is not RSA, DSA or EC.
     * @throws Pkcs11Exception  if the attributes cannot be read or decoded.
     */
    public static PublicKey getInstance(ObjectHandle handle)
        throws Pkcs11Exception
    {
        AttributeInteger keyType = new AttributeInteger(Attribute.CKA_KEY_TYPE);
        handle.getAttributeValue(new Attribute[] { keyType });
        try {
            switch (keyType.getInt()) {
            case Attribute.CKK_RSA:
                return Pkcs11Util.getPublicRsaKey(handle);
            case Attribute.CKK_DSA:
                return Pkcs11Util.getPublicDsaKey(handle);
            case Attribute.CKK_EC:
                return Pkcs11Util.getPublicEcKey(handle);
            default:
                return null;
            }
        } catch (AsnException e) {
            throw new Pkcs11Exception(e.getMessage(), e);
        }
    }
}
