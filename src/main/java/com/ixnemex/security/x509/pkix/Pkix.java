/*
 * Declares well-known object identifiers as public constants, each built from a dotted OID string,
 * a display name and, for some, the AsnObject class that decodes the value carried under that id.
 * The static block at the end passes the class to Oid.addAllOidsInClass so its fields are
 * registered. Decoders such as QcStatement and SemanticsInformation run a freshly decoded
 * identifier through Oid.getOid to get the registered instance. QcStatement then reads
 * getSyntaxClass from it and instantiates that class with newInstance to decode the statement
 * info, falling back to AsnAny when the class is null.
 */
package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.DirectoryString;

/**
 * 定义与数字证书相关的DER Id（类型）
 */
public class Pkix {

    // PKIX Policy Qualifier Ids
    /**
     * Policy Qualifier Id for Certification Practice Statement
     */
    public static final AsnObjectIdentifier theQtCps = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.2.1", "qt-cps", CpsUri.class);
    /**
     * Policy Qualifier Id for User Notice
     */
    public static final AsnObjectIdentifier theQtUserNotice = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.2.2", "qt-unotice", UserNotice.class);
    /**
     * PKIX Extended Key Usage Ids
     */
    public static final AsnObjectIdentifier theKpServerAuth = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.1", "ServerAuth");
    /**
     * Like the server-auth id above, the key-usage constants pass only an OID string and a name,
     * with no syntax class, so they label an id without saying how a value under it is decoded.
     */
    public static final AsnObjectIdentifier theKpClientAuth = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.2", "ClientAuth");
    public static final AsnObjectIdentifier theKpCodeSigning = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.3", "CodeSigning");
    public static final AsnObjectIdentifier theKpEmailProtection = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.4", "EmailProtection");
    public static final AsnObjectIdentifier theKpIpsecEndSystem = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.5", "IpsecEndSystem");
    public static final AsnObjectIdentifier theKpIpsecTunnel = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.6", "IpsecTunnel");
    public static final AsnObjectIdentifier theKpIpsecUser = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.7", "IpsecUser");
    public static final AsnObjectIdentifier theKpTimeStamping = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.8", "TimeStamping");
    public static final AsnObjectIdentifier theKpOCSPSigning = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.3.9", "OCSPSigning");
    /**
     * This id sits under a different arc (.6) from the key-usage ids, so it is not one of them
     * despite being declared next to them.
     */
    public static final AsnObjectIdentifier theNoSignature = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.6.2", "noSignature");
    /**
     * The three CMC status ids end in .1, .8 and .25, not a running count, so each new constant
     * needs its exact arc rather than the next number.
     */
    public static final AsnObjectIdentifier theIdCmcStatusInfo = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.7.1", "cmc-cMCStatusInfo");
    public static final AsnObjectIdentifier theCmcAddExtensions = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.7.8", "cmc-addExtensions");
    public static final AsnObjectIdentifier theIdCmcStatusInfoV2 = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.7.25", "cmc-CMCStatusInfoV2");
    /**
     * The personal-data container id passes no syntax class, while the attribute ids under it
     * (.9.x) each do.
     */
    public static final AsnObjectIdentifier theOnPersonalData = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.8.1", "PersonalData");
    /**
     * Each personal-data attribute names its value type: a GeneralizedTime here, a DirectoryString
     * for place of birth, and a PrintableString for gender and both country ids, so a lookup can
     * build the right decoder.
     */
    public static final AsnObjectIdentifier thePdaDateOfBirth = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.9.1", "dateOfBirth", AsnGeneralizedTime.class);
    public static final AsnObjectIdentifier thePdaPlaceOfBirth = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.9.2", "placeOfBirth", DirectoryString.class);
    public static final AsnObjectIdentifier thePdaGender = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.9.3", "gender", AsnPrintableString.class);
    public static final AsnObjectIdentifier thePdaCountryOfCitizenship = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.9.4", "countryOfCitizenship",
            AsnPrintableString.class);
    public static final AsnObjectIdentifier thePdaCountryOfResidence = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.9.5", "countryOfResidence",
            AsnPrintableString.class);
    /**
     * Both QC syntax versions map to SemanticsInformation, so a QcStatement carrying either id is
     * decoded by SemanticsInformation.decodeInner, which reads an optional OID (tag 0x06) and then
     * an optional SEQUENCE of name RAs.
     */
    public static final AsnObjectIdentifier theQcsPkixQcSyntaxV1 = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.11.1", "pkixQCSyntax-v1",
            SemanticsInformation.class);
    public static final AsnObjectIdentifier theQcsPkixQcSyntaxV2 = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.11.2", "pkixQCSyntax-v2",
            SemanticsInformation.class);
    /**
     * The cct ids under .12 differ from theIdCtPkiData under .5 at the end of the class by a
     * single letter in the field name, so choose between them by OID, not by name.
     */
    public static final AsnObjectIdentifier theIdCctPkiData = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.12.2", "cct-PkiData");
    public static final AsnObjectIdentifier theIdCctPkiResponse = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.12.3", "cct-PkiResponse");
    /**
     * The access-method ids under .48 carry no syntax class, so a QcStatement whose id resolves to
     * one of them decodes its info as AsnAny.
     */
    public static final AsnObjectIdentifier theAdOcsp = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.48.1", "ad-ocsp");
    public static final AsnObjectIdentifier theAdCaIssuers = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.48.2", "ad-caIssuers");
    public static final AsnObjectIdentifier theAdTimeStamping = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.48.3", "ad-timeStamping");
    public static final AsnObjectIdentifier theAdCaRepository = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.48.5", "ad-caRepository");
    // Hold Instruction OIDs
    /**
     * Hold Instruction Id for none
     */
    public static final AsnObjectIdentifier theHoldInstructionNone = new AsnObjectIdentifier(
            "1.2.840.10040.2.1", "holdinstruction-none");
    /**
     * Hold Instruction Id for call issuer
     */
    public static final AsnObjectIdentifier theHoldInstructionCallIssuer = new AsnObjectIdentifier(
            "1.2.840.10040.2.2", "holdinstruction-callissuer");
    /**
     * Hold Instruction Id for reject
     */
    public static final AsnObjectIdentifier theHoldInstructionReject = new AsnObjectIdentifier(
            "1.2.840.10040.2.3", "holdinstruction-reject");
    /**
     * DC Component type (RDN) for domainComponent
     */
    public static final AsnObjectIdentifier theDomainComponent = new AsnObjectIdentifier(
            "0.9.2342.19200300.100.1.25", "domainComponent", AsnIa5String.class);
    /**
     * X509 extension for Authority Information Access
     */
    public static final AsnObjectIdentifier theAuthorityInfoAccess = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess", AuthorityInfoAccess.class);
    /**
     * X509 extension for Biometric Information
     */
    public static final AsnObjectIdentifier theBiometricInfo = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.1.2", "BiometricInfo", BiometricInfo.class);
    /**
     * X509 extension for Qualified Certificates
     */
    public static final AsnObjectIdentifier theQcStatements = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.1.3", "QcStatements", QcStatements.class);
    /**
     * X509 extension for Subject Information Access (SIA)
     */
    public static final AsnObjectIdentifier theSubjectInfoAccess = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.1.11", "SubjectInfoAccess", SubjectInfoAccess.class);
    /**
     * PKCS #7 data if encapsulated in a CMP message
     */
    public static final AsnObjectIdentifier theIdCtPkiData = new AsnObjectIdentifier(
            "1.3.6.1.5.5.7.5.2", "PkiData");

    // Registers all OIDs declared in this class
    static {
        // This block must stay below every field: static initializers run in textual order, so a
        // field declared after it would still be null when the class is scanned. Oid's static
        // block loads this class, so the registration is in place for any lookup.
        Oid.addAllOidsInClass(Pkix.class);
    }

}
