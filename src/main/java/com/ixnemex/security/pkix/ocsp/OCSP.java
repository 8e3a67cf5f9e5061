/*
 * Declares the OCSP object identifiers as shared constants, each pairing a dotted OID with a
 * readable name and, for most extensions, a Java class for its value. The static block registers
 * them with Oid when the class is first initialized. OCSPRequest and OCSPResponse force that
 * initialization by constructing an OCSP instance in their own static blocks, so the registrations
 * exist before either class decodes anything.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.AsnNullObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.Oid;

/**
    Access the names and OIDs used in OCSP.

 */

public class OCSP {
    public static final AsnObjectIdentifier theOcsp =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1", "id-pkix-ocsp");
    public static final AsnObjectIdentifier theBasic =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");
    public static final AsnObjectIdentifier theNonce =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.2", "id-pkix-ocsp-nonce");
    /**
     * The crlID extension is bound to CrlId so its value has a dedicated type; the constants that
     * follow are bound the same way to their own value classes.
     */
    public static final AsnObjectIdentifier theCrl =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.3","id-pkix-ocsp-crl",
                        CrlId.class);
    public static final AsnObjectIdentifier theResponse =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.4", "id-pkix-ocsp-response",
                        AcceptedResponses.class);
    public static final AsnObjectIdentifier theNoCheck =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.5", "id-pkix-ocsp-nocheck",
                        AsnNullObject.class);
    public static final AsnObjectIdentifier theArchiveCutoff =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.6","id-pkix-ocsp-archive-cutoff",
                        AsnGeneralizedTime.class);
    public static final AsnObjectIdentifier theServiceLocator =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.7","id-pkix-ocsp-service-locator",
                        ServiceLocator.class);
    public static final AsnObjectIdentifier theExtendedRevoke =
        new AsnObjectIdentifier("1.3.6.1.5.5.7.48.1.9","id-pkix-ocsp-extended-revoke",
                        AsnNullObject.class);
    // Microsoft-specific OID.
    public static final AsnObjectIdentifier theCRLNextPublish =
        new AsnObjectIdentifier("1.3.6.1.4.1.311.21.4", "NextPublish",AsnTime.class);

    static {
        // Eight constants are registered here; theOcsp and theCRLNextPublish are declared above
        // but not passed to addOid.
        Oid.addOid(theBasic);
        Oid.addOid(theNonce);
        Oid.addOid(theCrl);
        Oid.addOid(theResponse);
        Oid.addOid(theNoCheck);
        Oid.addOid(theArchiveCutoff);
        Oid.addOid(theServiceLocator);
        Oid.addOid(theExtendedRevoke);

    }
}
