/*
 * Keeps one lookup table, shared across the process, that maps dotted OID strings and lowercased
 * algorithm, attribute and extension names to shared AsnObjectIdentifier constants. Many of those
 * constants carry a TypeIdentifier for their parameters. Field initializers build the constants
 * first. The static block then registers every public static AsnObjectIdentifier field by
 * reflection, adds fixed aliases and a "/" form of each name containing "with", and loads other
 * registry classes. String lookups lowercase their input, so callers may pass a dotted string or a
 * registered name in any casing.
 */
package com.ixnemex.security.util;

import com.ixnemex.security.cil.CilDistributionSegment;
import com.ixnemex.security.cmp.PBMParameters;
import com.ixnemex.security.etsi.Etsi;
import com.ixnemex.security.identrus.Identrus;
import com.ixnemex.security.pkcs.Pbes2Params;
import com.ixnemex.security.pkcs.Pbkdf2Params;
import com.ixnemex.security.pkcs.Pbmac1Params;
import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.pkcs1.RsaEsOaepParams;
import com.ixnemex.security.pkcs1.RsaSsaPssParams;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.DSAParameters;
import com.ixnemex.security.x509.EcParameters;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.elegnamnden.AuthenticationContexts;
import com.ixnemex.security.x509.pkix.Pkix;
import com.ixnemex.security.x509.sigi.Sigi;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Oid {

    /**
     * Holds two kinds of key for the same object: oid.myString as stored, and the lowercased name.
     * Initial capacity 200 is a sizing hint only, and the map grows past it. It is declared first
     * so that it already exists when the static block fills it.
     */
    private static final Map<String, AsnObjectIdentifier> theOidTable = new HashMap<>(200);
    
    /**
     * Readable names for the boolean third argument of TypeIdentifier, so that true means optional
     * and false means required.
     */
    private static final boolean optional = true, required = false;
    
    /**
     * Parameter descriptor with a null class, marked required; it is used by the DSA, ECDSA and
     * SHA-3 hash entries.
     */
    private static final TypeIdentifier paramAbsent = new TypeIdentifier(null, 0, required);
    /**
     * Required AsnNullObject parameter, used by the RSA signature, MD2/MD5 and HMAC entries.
     */
    private static final TypeIdentifier paramNull = new TypeIdentifier(AsnNullObject.class, 0, required);
    /**
     * Same NULL type as paramNull but marked optional, used by the SHA-1, SHA-2 and RIPEMD hash
     * entries.
     */
    private static final TypeIdentifier asnNullOptional = new TypeIdentifier(AsnNullObject.class, 0, optional);
    
    /**
     * Each public static AsnObjectIdentifier field in this class, including ones that only
     * reference another class's object, is picked up by addAllOidsInClass in the static block. So
     * adding a field here is enough to make it findable by dotted string and by name.
     */
    public static final AsnObjectIdentifier
    
    //eGK
    theSeisCpS10                   = new AsnObjectIdentifier("1.2.752.34.1.1","SeisCpS10"),
    theSeisPeCardNumber            = new AsnObjectIdentifier("1.2.752.34.2.1","SeisPeCardNumber"),
    
    theCmsUsagePolicy              = new AsnObjectIdentifier("1.2.752.36.2.2.2","CmsUsagePolicy");
    
    /**
     * These are plain Strings, not AsnObjectIdentifier, so the reflective registration skips them
     * and getKnownOid cannot find them.
     */
    public static final String
    theTachographCertExtension      = "1.2.752.36.2.4.1",
    theTachographCertContentExtension = "1.2.752.36.2.4.2";
    
    /**
     * Unlike its neighbours, this extension is an AsnObjectIdentifier, so it is registered under
     * its dotted string and "transportcertificateextension".
     */
    public static final AsnObjectIdentifier
    theTransportCertificateExtension = new AsnObjectIdentifier("1.2.752.36.2.5.26.2","TransportCertificateExtension");
    
	/**
	 * Strings again, so they are kept out of theOidTable.
	 */
	public static final String
	theCvcCertExtension				= "1.2.752.36.2.6.1",
	theCvcCertContentExtension		= "1.2.752.36.2.6.2";

    /**
     * Internal certificate extensions
     */
	public static final AsnObjectIdentifier
	theCmsInternalCertExtension		= new AsnObjectIdentifier("1.3.6.1.4.1.31086.10.1.1","CmsInternalCertExtension"),

	theCilDistributionSegment		= new AsnObjectIdentifier("1.3.6.1.4.1.31086.10.1.2",
		"id-cilDistributionSegment", CilDistributionSegment.class),		

	thePgpPublicKeyExtension		= new AsnObjectIdentifier("1.3.6.1.4.1.31086.10.1.3",
		"PgpPublicKeyExtension", AsnOctetString.class),
   
	theIeee1609Dot2CertExtension	= new AsnObjectIdentifier("1.3.6.1.4.1.31086.10.1.4",
		"Ieee1609Dot2CertExtension", AsnOctetString.class),
		

    /**
     * Digital Signature algorithm
     */
    theDsa      
    	= new AsnObjectIdentifier("1.2.840.10040.4.1","DSA",new TypeIdentifier(DSAParameters.class)),
    theDsaWithSha1 
    	= new AsnObjectIdentifier("1.2.840.10040.4.3","SHA1withDSA",paramAbsent),    
    
    theDsaWithSha224            = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.1","SHA224withDSA",paramAbsent),
    theDsaWithSha256            = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.2","SHA256withDSA",paramAbsent),
    theDsaWithSha384            = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.3","SHA384withDSA",paramAbsent),
    theDsaWithSha512            = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.4","SHA512withDSA",paramAbsent);

    /**
     * Elliptic Curve Cryptography
     */

    public static final String
    theEcDenotedString = "1.3.132.0.1";

    
    /**
     * RSA Algorithm / Signatures / Encryption
     */    
    public static final AsnObjectIdentifier
    theRsaEncryption			= new AsnObjectIdentifier("1.2.840.113549.1.1.1","RSA",paramNull),    
    
    theMd2WithRsaEncryption		= new AsnObjectIdentifier("1.2.840.113549.1.1.2","MD2withRSA",paramNull),
    theMd5WithRsaEncryption		= new AsnObjectIdentifier("1.2.840.113549.1.1.4","MD5withRSA",paramNull),
    theSha1WithRsaEncryption		= new AsnObjectIdentifier("1.2.840.113549.1.1.5","SHA1withRSA",paramNull),        

    theRsaEsOaep			= new AsnObjectIdentifier("1.2.840.113549.1.1.7","RSAES-OAEP",new TypeIdentifier(RsaEsOaepParams.class,0,optional)),
    theMgf1				= new AsnObjectIdentifier("1.2.840.113549.1.1.8","MGF1", new TypeIdentifier(AlgorithmId.class)),
    theRsaSsaPss			= new AsnObjectIdentifier("1.2.840.113549.1.1.10","RSASSA-PSS", new TypeIdentifier(RsaSsaPssParams.class,0,optional));
    
    /**
     * Secure Hash Algorithm
     */
      private static final TypeIdentifier integer = new TypeIdentifier(AsnInteger.class);
      
      /**
       * SHAKE entries take an AsnInteger parameter; HMAC-SHA3 and RSA entries require NULL; SHA3
       * digests and DSA/ECDSA signatures use paramAbsent. The private integer and octetString
       * descriptors are not public, and not OIDs, so they are never registered.
       */
      public static final AsnObjectIdentifier
      theSha256 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.1","SHA-256", asnNullOptional),
      theSha384 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.2","SHA-384", asnNullOptional),
      theSha512 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.3","SHA-512", asnNullOptional),
      theSha224 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.4","SHA-224", asnNullOptional),
      
      theSha512_224 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.5","SHA-512/224", asnNullOptional),
      theSha512_256 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.6","SHA-512/256", asnNullOptional),
      
      theSha3_224     = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.7","SHA3-224", paramAbsent),
      theSha3_256     = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.8","SHA3-256", paramAbsent),
      theSha3_384     = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.9","SHA3-384", paramAbsent),
      theSha3_512     = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.10","SHA3-512", paramAbsent),
      
      theShake128     = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.11","SHAKE128", integer),
      theShake256     = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.12","SHAKE256", integer),
      
      theHmacSha3_224 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.13","HmacSHA3-224", paramNull),
      theHmacSha3_256 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.14","HmacSHA3-256", paramNull),
      theHmacSha3_384 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.15","HmacSHA3-384", paramNull),
      theHmacSha3_512 = new AsnObjectIdentifier("2.16.840.1.101.3.4.2.16","HmacSHA3-512", paramNull),

      theDsaWithSha3_224    = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.5","SHA3-224withDSA",paramAbsent),
      theDsaWithSha3_256    = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.6","SHA3-256withDSA",paramAbsent),
      theDsaWithSha3_384    = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.7","SHA3-384withDSA",paramAbsent),
      theDsaWithSha3_512    = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.8","SHA3-512withDSA",paramAbsent),
      
      theEcdsaWithSha3_224  = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.9","SHA3-224withECDSA",paramAbsent),
      theEcdsaWithSha3_256  = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.10","SHA3-256withECDSA",paramAbsent),
      theEcdsaWithSha3_384  = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.11","SHA3-384withECDSA",paramAbsent),
      theEcdsaWithSha3_512  = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.12","SHA3-512withECDSA",paramAbsent),
      
      theSha3_224WithRsaEncryption = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.13","SHA3-224withRSA",paramNull),
      theSha3_256WithRsaEncryption = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.14","SHA3-256withRSA",paramNull),
      theSha3_384WithRsaEncryption = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.15","SHA3-384withRSA",paramNull),
      theSha3_512WithRsaEncryption = new AsnObjectIdentifier("2.16.840.1.101.3.4.3.16","SHA3-512withRSA",paramNull),
      
      theSha256WithRsaEncryption = new AsnObjectIdentifier("1.2.840.113549.1.1.11","SHA256withRSA",paramNull),
      theSha384WithRsaEncryption = new AsnObjectIdentifier("1.2.840.113549.1.1.12","SHA384withRSA",paramNull),
      theSha512WithRsaEncryption = new AsnObjectIdentifier("1.2.840.113549.1.1.13","SHA512withRSA",paramNull),
      theSha224WithRsaEncryption = new AsnObjectIdentifier("1.2.840.113549.1.1.14","SHA224withRSA",paramNull),
      
    /**
     * RipeMD
     */
    theRipeMd160    = new AsnObjectIdentifier("1.3.36.3.2.1","RIPEMD-160",asnNullOptional),
    theRipeMd128    = new AsnObjectIdentifier("1.3.36.3.2.2","RIPEMD-128",asnNullOptional),
    theRipeMd256    = new AsnObjectIdentifier("1.3.36.3.2.3","RIPEMD-256",asnNullOptional),

    /**
     * RipeMD with RSA
     */
    theRipeMd160WithRsaSignature = new AsnObjectIdentifier("1.3.36.3.3.1.2","RIPEMD160withRSA",paramNull),
    theRipeMd128WithRsaSignature = new AsnObjectIdentifier("1.3.36.3.3.1.3","RIPEMD128withRSA",paramNull),
    theRipeMd256WithRsaSignature = new AsnObjectIdentifier("1.3.36.3.3.1.4","RIPEMD256withRSA",paramNull),
    
    /**
     * PKCS#5 password based encryption.
     */
    thePbeWithMd2AndDesCbc    = new AsnObjectIdentifier("1.2.840.113549.1.5.1"),
    thePbeWithMd5AndDesCbc    = new AsnObjectIdentifier("1.2.840.113549.1.5.3"),
    
    theEmailAddress	      = Pkcs9.theEmailAddress,
    
    theMd2                  = new AsnObjectIdentifier("1.2.840.113549.2.2","MD2",paramNull),            
    theMd5                  = new AsnObjectIdentifier("1.2.840.113549.2.5","MD5",paramNull),
    
    theEcPublicKey          = new AsnObjectIdentifier("1.2.840.10045.2.1","EC",new TypeIdentifier(EcParameters.class)),
    
    theEcSecp192r1            = new AsnObjectIdentifier("1.2.840.10045.3.1.1","secp192r1"),
    theEcSecp256r1            = new AsnObjectIdentifier("1.2.840.10045.3.1.7","secp256r1"),
    
    // Including synonyms
    theEcPrime192v1           = theEcSecp192r1,
    theEcPrime256v1           = theEcSecp256r1,
    
    theEcSecp224r1            = new AsnObjectIdentifier("1.3.132.0.33","secp224r1"),
    theEcSecp384r1            = new AsnObjectIdentifier("1.3.132.0.34","secp384r1"),
    theEcSecp521r1            = new AsnObjectIdentifier("1.3.132.0.35","secp521r1"),

    /**
     * Elliptic Curve: Signature algorithms
     */
    
    theEcdsaWithSha1 		= new AsnObjectIdentifier("1.2.840.10045.4.1","SHA1withECDSA",paramAbsent),    

    /**
     * Password based MAC and PKCS#5 algorithms
     */
    
    thePasswordBasedMac     = new AsnObjectIdentifier("1.2.840.113533.7.66.13","PasswordBasedMac",new TypeIdentifier(PBMParameters.class)),
    
    thePBKDF2 = new AsnObjectIdentifier("1.2.840.113549.1.5.12","PBKDF2", new TypeIdentifier(Pbkdf2Params.class)),
    thePBES2  = new AsnObjectIdentifier("1.2.840.113549.1.5.13","PBES2",  new TypeIdentifier(Pbes2Params.class)),
    thePBMAC1 = new AsnObjectIdentifier("1.2.840.113549.1.5.14","PBMAC1", new TypeIdentifier(Pbmac1Params.class)),
    
    theHmacSha1   = new AsnObjectIdentifier("1.2.840.113549.2.7","HmacSHA1",paramNull),
    		
    theHmacSha224 = new AsnObjectIdentifier("1.2.840.113549.2.8","HmacSHA224",paramNull),
    theHmacSha256 = new AsnObjectIdentifier("1.2.840.113549.2.9","HmacSHA256",paramNull),
    theHmacSha384 = new AsnObjectIdentifier("1.2.840.113549.2.10","HmacSHA384",paramNull),
    theHmacSha512 = new AsnObjectIdentifier("1.2.840.113549.2.11","HmacSHA512",paramNull),
    
    theHmacSha512_224 = new AsnObjectIdentifier("1.2.840.113549.2.12","HmacSHA512/224",paramNull),
    theHmacSha512_256 = new AsnObjectIdentifier("1.2.840.113549.2.13","HmacSHA512/256",paramNull),
    
    /**
     * Elliptic Curve Cryptography
     */
    theEcdsaWithSha224 = new AsnObjectIdentifier("1.2.840.10045.4.3.1","SHA224withECDSA",paramAbsent),
    theEcdsaWithSha256 = new AsnObjectIdentifier("1.2.840.10045.4.3.2","SHA256withECDSA",paramAbsent),
    theEcdsaWithSha384 = new AsnObjectIdentifier("1.2.840.10045.4.3.3","SHA384withECDSA",paramAbsent),
    theEcdsaWithSha512 = new AsnObjectIdentifier("1.2.840.10045.4.3.4","SHA512withECDSA",paramAbsent),
    
    /**
     * Brainpool
     */
    
    theBrainpoolP192r1           = new AsnObjectIdentifier("1.3.36.3.3.2.8.1.1.3","brainpoolP192r1"),
    theBrainpoolP224r1           = new AsnObjectIdentifier("1.3.36.3.3.2.8.1.1.5","brainpoolP224r1"),
    theBrainpoolP256r1           = new AsnObjectIdentifier("1.3.36.3.3.2.8.1.1.7","brainpoolP256r1"),
    theBrainpoolP320r1           = new AsnObjectIdentifier("1.3.36.3.3.2.8.1.1.9","brainpoolP320r1"),
    theBrainpoolP384r1           = new AsnObjectIdentifier("1.3.36.3.3.2.8.1.1.11","brainpoolP384r1"),
    theBrainpoolP512r1           = new AsnObjectIdentifier("1.3.36.3.3.2.8.1.1.13","brainpoolP512r1"),

    /**
     * Microsoft
     */

    theSmartCardLogon           = new AsnObjectIdentifier("1.3.6.1.4.1.311.20.2.2","SmartCardLogon"),
    theUserPrincipalName        = new AsnObjectIdentifier("1.3.6.1.4.1.311.20.2.3","UserPrincipalName",AsnUtf8String.class),
    
    theSha1                     = new AsnObjectIdentifier("1.3.14.3.2.26","SHA-1",asnNullOptional),
    theSha1WithRsaSignature     = new AsnObjectIdentifier("1.3.14.3.2.29","sha1-with-rsa-signature");
        
    /**
     * AES
     */
    private static final TypeIdentifier
    octetString = new TypeIdentifier(AsnOctetString.class);
    
    /**
     * The AES entries carry an octet string parameter. The X.501 attribute and X.509 extension
     * fields are the same instances as in X509, so registering them here writes a name into those
     * shared objects whenever their myName is null.
     */
    public static final AsnObjectIdentifier
    theAes128_CBC_PAD  = new AsnObjectIdentifier("2.16.840.1.101.3.4.1.2", "aes128-CBC-PAD", octetString),
    theAes192_CBC_PAD = new AsnObjectIdentifier("2.16.840.1.101.3.4.1.22", "aes192-CBC-PAD", octetString),
    theAes256_CBC_PAD  = new AsnObjectIdentifier("2.16.840.1.101.3.4.1.42", "aes256-CBC-PAD", octetString),

    // X.501 Attributes

    theCommonName                 = X509.theCommonName,
    theSurname                    = X509.theSurname,
    theGivenName                  = X509.theGivenName,
    theOrganizationName           = X509.theOrganizationName,
    theOrganizationalUnitName     = X509.theOrganizationalUnitName,
    theSerialNumber               = X509.theSerialNumber,
    theCountryName                = X509.theCountryName,
    theLocalityName               = X509.theLocalityName,
    theStateOrProvinceName        = X509.theStateOrProvinceName,
    theStreetAddress              = X509.theStreetAddress,
    theTitle                      = X509.theTitle,
    theDescription                = X509.theDescription,
    thePostalAddress              = X509.thePostalAddress,
    thePostalCode                 = X509.thePostalCode,
    theTelephoneNumber            = X509.theTelephoneNumber,
    theName                       = X509.theName,
    theInitials                   = X509.theInitials,
    theUniqueIdentifier           = X509.theUniqueIdentifier,
    theDnQualifier                = X509.theDnQualifier,

    theDmdName                    = X509.theDmdName,
        
    /**
     * X509v3 Extensions
     */
    
    theAuthorityKeyIdentifier     = X509.theAuthorityKeyIdentifier,
    theBasicConstraints           = X509.theBasicConstraints,
    theCertificatePolicies        = X509.theCertificatePolicies,
    theCrlDistributionPoints      = X509.theCrlDistributionPoints,    
    theCrlReason                  = X509.theCrlReason,         
    theIssuerAltName              = X509.theIssuerAltName,            
    theKeyUsage                   = X509.theKeyUsage,
    theNameConstraints            = X509.theNameConstraints,    
    thePrivateKeyUsagePeriod      = X509.thePrivateKeyUsagePeriod,        
    theSubjectAltName             = X509.theSubjectAltName,
    theSubjectKeyIdentifier       = X509.theSubjectKeyIdentifier
    
    ;    
    
    /**
     * Used only by verifyOidString to log parse failures.
     */
    private static final Logger logger = Logger.getLogger(Oid.class.getName());    

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Oid(){}

    static {
        // Static initializers run in textual order, so by this point every field above is assigned
        // and the table exists. Synonym fields such as theEcPrime192v1 yield the same object as
        // theEcSecp192r1 and simply re-put identical entries.
        addAllOidsInClass(Oid.class);

        // add some aliases
        theOidTable.put("SHA244/DSA".toLowerCase(Locale.ENGLISH),theDsaWithSha224);
        // Keys are lowercased to match the lowercasing in the string lookups; "SHA-1/RSA" is
        // stored as "sha-1/rsa".
        theOidTable.put("SHA-1/RSA".toLowerCase(Locale.ENGLISH),theSha1WithRsaEncryption);
        theOidTable.put("SHA-224/RSA".toLowerCase(Locale.ENGLISH),theSha224WithRsaEncryption);
        theOidTable.put("SHA-256/RSA".toLowerCase(Locale.ENGLISH),theSha256WithRsaEncryption);
        theOidTable.put("SHA-384/RSA".toLowerCase(Locale.ENGLISH),theSha384WithRsaEncryption);
        theOidTable.put("SHA-512/RSA".toLowerCase(Locale.ENGLISH),theSha512WithRsaEncryption);
        // "ecdsa" resolves to the EC public key OID, not to a signature algorithm.
        theOidTable.put("ECDSA".toLowerCase(Locale.ENGLISH), theEcPublicKey);
        theOidTable.put("EcPublicKey".toLowerCase(Locale.ENGLISH), theEcPublicKey);
        // The reflective pass only registered the secp names, because the prime fields are the
        // same objects; these lines add the second names.
        theOidTable.put("prime192v1".toLowerCase(Locale.ENGLISH),theEcPrime192v1);
        theOidTable.put("prime256v1".toLowerCase(Locale.ENGLISH),theEcPrime256v1);

        // every name containing "with" is also reachable with "/" in its place
        Map<String,AsnObjectIdentifier> aliases
            = theOidTable.entrySet().stream()
            .filter(e -> e.getKey().contains("with"))
            .collect(Collectors.toMap(e -> e.getKey().replace("with","/"), Map.Entry::getValue));
        // The aliases are collected into a separate map before putAll, because putting into
        // theOidTable while streaming its entrySet could throw ConcurrentModificationException.
        // For example, "sha256withrsa" gains "sha256/rsa", and "sha1-with-rsa-signature" gains
        // "sha1-/-rsa-signature". Collectors.toMap throws IllegalStateException if two replaced
        // keys coincide, which would fail class initialization.
        theOidTable.putAll(aliases);
        // The extension and attribute OIDs of these classes are registered by their own static
        // blocks, so they are loaded here for a plain parse to find them.
        for(Class<?> c : new Class<?>[] { Pkix.class, Etsi.class, Sigi.class, Identrus.class, AuthenticationContexts.class })
            try { Class.forName(c.getName(), true, c.getClassLoader()); } catch(ClassNotFoundException e) { }
    }
    
    /*
     * Registers all public static OIDs of the class
     */
    
    public static void addAllOidsInClass(Class<?> clazz) {
        // The stream is materialized into a list before the loop, so that addOid's writes cannot
        // disturb the reflective read. Fields that point at the same object register it more than
        // once, and the later puts overwrite equal keys.
        for(AsnObjectIdentifier oid : getAllOidsInClass(clazz).collect(Collectors.toList())) {
        	// Only unnamed OIDs get a name. The name is taken from oid.getName() with a leading
        	// "the" removed, and an existing name is left untouched.
        	if(null==oid.myName) {
        		String name=oid.getName();
        		if(name.startsWith("the")) name=name.substring(3);
        		oid.myName=name;
        	}
            // Registers the dotted string and, now that myName is set, the lowercased name as
            // well.
            addOid(oid);
        }
    }

    /**
     * Returns the current values of the public static AsnObjectIdentifier fields, including
     * inherited public ones, since getFields reports those too.
     */
    public static Stream<AsnObjectIdentifier> getAllOidsInClass(Class<?> clazz) {
        return getPublicStaticFieldsOfType(clazz,AsnObjectIdentifier.class);
    }

    /**
     * Shared helper: yields the values of the public static fields whose declared type is
     * fieldType or a subtype of it, and drops any that read as null.
     */
    public static <T> Stream<T> getPublicStaticFieldsOfType(Class container, Class<T> fieldType) {
        return Arrays.stream(container.getFields())
                .filter(f -> Modifier.isStatic(f.getModifiers()))
                .filter(f -> Modifier.isPublic(f.getModifiers()))
                .filter(f -> fieldType.isAssignableFrom(f.getType()))
                .map( f -> {
                    try {
                        // A null receiver works because only static fields pass the filter. The
                        // cast is unchecked, but the isAssignableFrom filter already limits the
                        // values to T.
                        return (T)f.get(null);
                    } catch (IllegalAccessException e) {
                        // An unreadable field is mapped to null and then dropped by the nonNull
                        // filter, instead of aborting the whole stream.
                        return null;
                    }
                })
                .filter(Objects::nonNull);
    }
    
    /**
     * Adds or overwrites entries for this OID; a later OID with the same string or name replaces
     * the earlier one as the lookup result.
     */
    public static void addOid(AsnObjectIdentifier oid) {
    	// The dotted key is stored without lowercasing. Lookups lowercase their input, which
    	// leaves digit-and-dot strings unchanged.
    	theOidTable.put(oid.myString, oid);
    	if(null != oid.myName) {
    		theOidTable.put(oid.myName.toLowerCase(Locale.ENGLISH), oid);
    	}
    	else {
    		// An unnamed OID is named after its own dotted string, so myName is never null after
    		// registration.
    		oid.myName=oid.myString;
    	}
    }
        
    /**
     * Registers an additional name for an OID
     */

    public static void addOidName(AsnObjectIdentifier oid, String friendlyName) {
    	// The friendly name becomes the primary name only when none exists yet. Otherwise it is
    	// added as an extra lowercased key, and the existing name stays primary. A null
    	// friendlyName in that second case throws NullPointerException from toLowerCase.
    	if(null == oid.myName) {
    		oid.myName = friendlyName;
    	}
    	else {
    		theOidTable.put(friendlyName.toLowerCase(Locale.ENGLISH), oid);
    	}
    	// Re-registers the dotted string and the primary name; for a fresh name this is where its
    	// lowercased key is added.
    	addOid(oid);
    }
    
    /**
     * Returns a static, predefined OID if there is a corresponding one.
     * Parameters are not used for the check.
     */
        
    public static AsnObjectIdentifier getKnownOid(AsnObjectIdentifier oid) {
        // Looks up by oid.getString() without lowercasing and returns null when the OID is not in
        // the table.
        return theOidTable.get(oid.getString());
    }

    /**
     * Accepts a dotted string or a name in any casing; "SHA256/RSA", "sha256withrsa" and
     * "1.2.840.113549.1.1.11" all return theSha256WithRsaEncryption, and an unknown input returns
     * null.
     */
    public static AsnObjectIdentifier getKnownOid(String oid) {
        return theOidTable.get(oid.toLowerCase(Locale.ENGLISH));
    }    

    /**
     * Returns a static, predefined OID if there is one, the provided one otherwise.
     */

    public static AsnObjectIdentifier getOid(AsnObjectIdentifier oid) {
        // Prefers the registered instance, so callers get its name and parameter descriptor;
        // otherwise the caller's own object is returned unchanged.
        AsnObjectIdentifier known = theOidTable.get(oid.getString());
        if(null != known)
            return known;
        return oid;
    }  
    
    /**
     * Returns a static, predefined OID if there is one, a new OID built from the provided string otherwise.
     */
    
    public static AsnObjectIdentifier getOid(String oidString) {
        // Lowercasing lets names in any casing match, so "sha-256" finds theSha256.
        AsnObjectIdentifier oid = theOidTable.get(oidString.toLowerCase(Locale.ENGLISH));
        if(oid==null) {
            // The new object is not added to theOidTable, so a repeated call builds another
            // instance.
            oid = new AsnObjectIdentifier(oidString);
        }
        return oid;
    }
    
    /**
     * True only if the getString() value is registered as stored.
     */
    public static boolean knownOid(AsnObjectIdentifier oid) {
        return (null != theOidTable.get(oid.getString()));
    }

    /**
     * Same case-insensitive lookup as getKnownOid(String), so registered names count as known, not
     * just dotted strings.
     */
    public static boolean knownOid(String oid) {
        return (null != theOidTable.get(oid.toLowerCase(Locale.ENGLISH)));
    }
    
    /**
     * Returns true for a registered dotted string or name, or for a dotted string that survives a
     * DER encode/decode round trip unchanged.
     */
    public static boolean verifyOidString(String oid) {    	    	
        // Null and empty input return false without touching the table.
        if(oid!=null&&!oid.isEmpty()) {
            if(knownOid(oid)) return true;

            // check for some more obscure oid
            try {
                // Encodes the text, then decodes the bytes into a fresh AsnObjectIdentifier, so
                // the result shows how the string is read back from DER.
                AsnObjectIdentifier oid2 = new AsnObjectIdentifier(new DerDecode(new AsnObjectIdentifier(oid).toByteArray()));
                // Any text that comes back in a different form is rejected, even though it encoded
                // without error.
                if(!oid.equals(oid2.getString())) return false;
                return true;
            }
            catch(AsnException|NumberFormatException e) {
                // Parse failures are logged at INFO and fall through to false; other exception
                // types are not caught and reach the caller.
                logger.log(Level.INFO,"verifyOidString",e);
            }
        }
        return false;
    }
}
