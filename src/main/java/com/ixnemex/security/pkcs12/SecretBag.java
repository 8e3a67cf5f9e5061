package com.ixnemex.security.pkcs12;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;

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

    /**
     * The secret value is kept raw, whatever its type id. A type id may name a bag type, e.g. a
     * pkcs8ShroudedKeyBag id for a secret key in an octet string, whose syntax is not the one of
     * the value.
     */
    public void decodeInner(DerDecode input) throws AsnException {
        myId = Oid.getOid(new AsnObjectIdentifier(input));
        myContent = new AsnAny();
        myContent.decodeExplicit(input, 1342177280);
    }
}
