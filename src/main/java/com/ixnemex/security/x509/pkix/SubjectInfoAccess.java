package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * The X509v3 SubjectInfoAccess certificate extension.
 */
public class SubjectInfoAccess extends AsnArray<AccessDescription> {
    // Constructors
    /**
     * Creates a new SubjectInfoAccess object
     */
    public SubjectInfoAccess() {
        super(AccessDescription.class, 0x10000010);
    }

    /**
     * Parses the ASN's data and creates the SubjectInfoAccess
     *
     * @param asn The raw ASN data
     * @throws AsnException Thrown if the ASN cannot be decoded
     */
    public SubjectInfoAccess(byte[] asn) throws AsnException {
        super(AccessDescription.class, 0x10000010);
        // Decoding happens during construction, so malformed input throws AsnException instead of
        // returning an object.
        decode(new DerDecode(asn));
    }

    /**
     * Creates a new SubjectInfoAccess object
     *
     * @param descriptions An array of access descriptions
     */
    public SubjectInfoAccess(AccessDescription[] descriptions) {
        // The array is used as the element list directly, with no decoding.
        super(descriptions, 0X10000010);
    }

    /**
     * Parses the ASN's data and creates the SubjectInfoAccess
     *
     * @param decoder A open decoder
     * @exception AsnException Thrown if the ASN cannot be decoded
     */
    public SubjectInfoAccess(DerDecode decoder) throws AsnException {
        // The superclass constructor does the decoding itself, so no explicit decode call follows.
        super(decoder, AccessDescription.class, 0X10000010);
    }
}
