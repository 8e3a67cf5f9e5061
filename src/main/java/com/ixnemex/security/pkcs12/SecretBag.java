package com.ixnemex.security.pkcs12;

import com.ixnemex.security.util.AsnObject;

/**
 * Simple utility class for handling secret bags.
 *
 *  SecretBag ::= SEQUENCE {
 *      secretTypeId    BAG-TYPE.&id ({SecretTypes}),
 *      secretValue     [0] EXPLICIT BAG-TYPE.&Type ({SecretTypes}{@secretTypeId})
 *  }
 *
 */
public class SecretBag extends CommonBag {
    /**
     * Construct an empty SecretBag object
     */
    public SecretBag() {
    }

    /**
     * Encapsulate a secret value as a secret key
     *
     * @param value  The secret value, as an octet string
     */
    public SecretBag(AsnObject value) {
        super(Pkcs12.theCmSecretKey, value);
    }
}
