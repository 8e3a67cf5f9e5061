/*
 * Declares OID constants that pair a dotted identifier with a display name and, for most of them,
 * the class that represents the value. The static block hands each constant to Oid.addOid, so the
 * mappings exist once Sigi has been initialised. The value classes are mostly types from this
 * package; NameAtBirth reuses DirectoryString.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.DirectoryString;

public class Sigi
{
    public static final AsnObjectIdentifier theLiabilityLimitationFlag = new AsnObjectIdentifier("0.2.262.1.10.12.0", "LiabilityLimitationFlag", LiabilityLimitationFlag.class);
    public static final AsnObjectIdentifier theRegistrationAuthority = new AsnObjectIdentifier("1.3.6.1.4.1.4788.1.1",    "RegistrationAuthority", RegistrationAuthority.class);
    public static final AsnObjectIdentifier theDateOfCertGen = new AsnObjectIdentifier("1.3.36.8.3.1",    "DateOfCertGen", DateOfCertGen.class);
    public static final AsnObjectIdentifier theProcuration = new AsnObjectIdentifier("1.3.36.8.3.2",    "Procuration", Procuration.class);
    public static final AsnObjectIdentifier theAdmission = new AsnObjectIdentifier("1.3.36.8.3.3",    "Admission", Admission.class);
    public static final AsnObjectIdentifier theMonetaryLimit = new AsnObjectIdentifier("1.3.36.8.3.4",    "MonetaryLimit", MonetaryLimit.class);
    public static final AsnObjectIdentifier theDeclarationOfMajority = new AsnObjectIdentifier("1.3.36.8.3.5",    "DeclarationOfMajority", DeclarationOfMajority.class);
    public static final AsnObjectIdentifier theRestriction = new AsnObjectIdentifier("1.3.36.8.3.8",    "Restriction", Restriction.class);
    public static final AsnObjectIdentifier theAdditionalInformation = new AsnObjectIdentifier("1.3.36.8.3.15",    "AdditionalInformation", AdditionalInformation.class);
     /**
      * This is the only constant built without a value class; it registers just the identifier and
      * its name.
      */
     public static final AsnObjectIdentifier  theNamingAuthorities  = new AsnObjectIdentifier("1.3.36.8.3.11",    "NamingAuthorities");
    /**
     * The value is typed as the shared DirectoryString rather than a dedicated class from this
     * package.
     */
    public static final AsnObjectIdentifier theNameAtBirth = new AsnObjectIdentifier("1.3.36.8.3.14",    "NameAtBirth", DirectoryString.class);

    /**
     * Registration happens when Sigi is first initialised, which Oid's static block does.
     */
    static
    {
        // Every constant declared above has its own addOid call here. A new constant needs a
        // matching line, or it stays out of the Oid registry.
        Oid.addOid(theLiabilityLimitationFlag);
        Oid.addOid(theRegistrationAuthority);
        Oid.addOid(theDateOfCertGen);
        Oid.addOid(theProcuration);
        Oid.addOid(theAdmission);
        Oid.addOid(theMonetaryLimit);
        Oid.addOid(theDeclarationOfMajority);
        Oid.addOid(theRestriction);
        Oid.addOid(theAdditionalInformation);
        Oid.addOid(theNamingAuthorities);
        Oid.addOid(theNameAtBirth);
    }

}
