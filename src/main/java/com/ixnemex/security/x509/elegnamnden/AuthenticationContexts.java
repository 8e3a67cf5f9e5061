/*
 * Represents the extension value as a DER SEQUENCE of AuthenticationContext entries, and registers
 * its object identifier with Oid when the class loads.
 */
package com.ixnemex.security.x509.elegnamnden;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;

public class AuthenticationContexts extends AsnArray<AuthenticationContext>
{
    /**
     * The identifier carries this class, tying the OID to the type that parses the extension
     * value.
     */
    public static final AsnObjectIdentifier idCeAuthContext = new AsnObjectIdentifier(
        "1.2.752.201.5.1", "id-ce-authContext", AuthenticationContexts.class);

    static {
        // Registered in the static initializer; Oid's static block loads this class.
        Oid.addOid(idCeAuthContext);
    }

    public AuthenticationContexts() {
        super(AuthenticationContext.class, Asn.theTagSequence);
    }

    /**
     * Decodes the whole byte array as one SEQUENCE, with AuthenticationContext as the element
     * class.
     */
    public AuthenticationContexts(byte[] encoded) throws AsnException {
        super(new DerDecode(encoded), AuthenticationContext.class, Asn.theTagSequence);
    }
}
