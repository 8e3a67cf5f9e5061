/*
 * Defines PKCS#9 object identifiers as shared constants, each with a display name. Some also carry
 * a TypeIdentifier naming the ASN.1 class their values decode to and whether the attribute holds a
 * single value. Several constants share one octet-string TypeIdentifier. Once all constants exist,
 * the static block passes the class to Oid.addAllOidsInClass for registration.
 */
package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.AsnBmpString;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.AsnUtcTime;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;
import com.ixnemex.security.x509.DirectoryString;

/** Pkcs9 object identifiers */
public class Pkcs9 {
    /**
     * This flag and singleOctetString must stay above the constants that use them. Static fields
     * initialize in textual order, so a later declaration would still read as false or null at
     * that point.
     */
    private static boolean singleValue = true;
    private static TypeIdentifier singleOctetString = new TypeIdentifier(AsnOctetString.class,
            singleValue);
    public static final AsnObjectIdentifier theEmailAddress = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.1", "emailAddress", new TypeIdentifier(AsnIa5String.class));
    /**
     * Values decode as Pkcs9String, which also accepts the string tags listed in its decode.
     */
    public static final AsnObjectIdentifier theUnstructuredName = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.2", "UnstructuredName", new TypeIdentifier(Pkcs9String.class));
    public static final AsnObjectIdentifier theContentType = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.3", "ContentType", new TypeIdentifier(AsnObjectIdentifier.class,
                    singleValue));
    /**
     * Reuses singleOctetString, as theLocalKeyId and theRandomNonce also do.
     */
    public static final AsnObjectIdentifier theMessageDigest = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.4", "MessageDigest", singleOctetString);
    public static final AsnObjectIdentifier theSigningTime = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.5", "SigningTime",
            new TypeIdentifier(AsnUtcTime.class, singleValue));
    /**
     * No type is attached, so no value class is declared for this attribute here.
     */
    public static final AsnObjectIdentifier theCounterSignature = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.6", "CounterSignature");
    public static final AsnObjectIdentifier theChallengePassword = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.7", "ChallengePassword", new TypeIdentifier(DirectoryString.class,
                    singleValue));
    public static final AsnObjectIdentifier theUnstructuredAddress = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.8", "UnstructuredAddress", new TypeIdentifier(
                    DirectoryString.class));
    /**
     * Pkcs10.getExtensions looks this attribute up first to find requested extensions.
     */
    public static final AsnObjectIdentifier theExtensionRequest = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.14", "ExtensionRequest");

    /* S/MIME Attributes */
    public static final AsnObjectIdentifier theSMIMECapabilities = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.15", "SMIMECapabilities", SMIMECapabilities.class);
    // as pfx attribute
    public static final AsnObjectIdentifier theFriendlyName = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.20", "FriendlyName", new TypeIdentifier(AsnBmpString.class,
                    singleValue));
    public static final AsnObjectIdentifier theLocalKeyId = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.21", "LocalKeyId", singleOctetString);
    // Bag types
    public static final AsnObjectIdentifier theX509Certificate = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.22.1", "X509Certificate");
    public static final AsnObjectIdentifier theSdsiCertificate = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.22.2", "SdsiCertificate");

    public static final AsnObjectIdentifier theX509Crl = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.23.1", "X509Crl");
    public static final AsnObjectIdentifier theRandomNonce = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.25.3", "RandomNonce", singleOctetString);
    /**
     * Last constant; the static block runs after it, so registration sees every field already
     * initialized.
     */
    public static final AsnObjectIdentifier theSequenceNumber = new AsnObjectIdentifier(
            "1.2.840.113549.1.9.25.4", "SequenceNumber", new TypeIdentifier(AsnInteger.class,
                    singleValue));

    static {
        // Register all Pkcs9 Object Identifiers
        Oid.addAllOidsInClass(Pkcs9.class);
    }
}
