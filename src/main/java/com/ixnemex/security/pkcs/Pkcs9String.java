/*
 * An ASN.1 string whose constructors set tag 22. Decoding adopts the input's tag only if it is one
 * of the listed tags; for any other tag the value is read with the tag already held.
 */
package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;

public class Pkcs9String extends AsnString {

    public Pkcs9String() {
        super(22);
    }

    public Pkcs9String(DerDecode der) throws AsnException {
        super(22);
        decode(der);
    }

    public Pkcs9String(String s) {
        super(22, s);
    }

    @Override
    public void decode(DerDecode der) throws AsnException {
        int tag = der.tag();
        // accept the directory string types as they are
        switch (tag) {
        case 12:
        case 19:
        case 20:
        case 28:
        case 30:
            myTag = tag;
            myType = tag;
            break;
        default:
            break;
        }
        myValue = der.getValue(myTag);
    }

} // Pkcs9String
