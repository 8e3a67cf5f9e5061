package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * X.509 authority infomation access extension object. It is
 * used X.509 CA certificate and CRL extensions.
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * AuthorityInfoAccessSyntax ::= 
 *         SEQUENCE SIZE (1..MAX) OF AccessDescription
 *
 * AccessDescription ::= SEQUENCE {
 *   accessMethod          OBJECT IDENTIFIER,
 *   accessLocation        GeneralName }
 * </pre> </blockquote>
 *
 * @see        GeneralName
 */
public class AuthorityInfoAccess extends AsnArray<AccessDescription> {

    public AuthorityInfoAccess() {
        super(AccessDescription.class, Asn.theTagSequence);
    }

    public AuthorityInfoAccess(byte[] encoded) throws AsnException {
        // The whole byte array is decoded as the extension value.
        super(AccessDescription.class, Asn.theTagSequence);
        decode(new DerDecode(encoded));
    }

    public AuthorityInfoAccess(AccessDescription[] descriptions) {
        // The array elements become the list entries in the given order.
        super(descriptions, Asn.theTagSequence);
    }

    public AuthorityInfoAccess(DerDecode d) throws AsnException {
        // Reads from the decoder's current position.
        super(d, AccessDescription.class, Asn.theTagSequence);
    }
}
