/*
 * Models the X.509 AlgorithmIdentifier SEQUENCE, which is an OID plus optional parameters, and
 * keeps a process-wide lookup table that maps lowercase algorithm names, identities and OID
 * strings to AlgorithmId instances. The static initializer fills the table once by reflecting over
 * the public static final constants. getAlgorithmId adds to it later as it builds and caches
 * instances for text it has not seen. decodeInner and encodeInner convert to and from DER, and
 * parse reads the AsnDataReader textual form. In equals, hashCode, toString and registration, a
 * parameter tagged 5 (ASN.1 NULL) counts the same as no parameter, while parameter objects that
 * implement AlgorithmParameter supply identities and parameter checks.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.JcaAlgorithmNameLookUp;
import com.ixnemex.security.pkcs1.RsaEsOaepParams;
import com.ixnemex.security.pkcs1.RsaSsaPssParams;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnDataParsing;
import com.ixnemex.security.util.AsnDataReader;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnNullObject;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
Algorithm Identifier    ::= SEQUENCE  {
                                algorithm        OBJECT IDENTIFIER,
                                parameters       ANY DEFINED BY algorithm  OPTIONAL  }
*/

/**
 * ASN.1 Type representation of an Algorithm Identifier<br>
 * An algorithm identifier includes the Oid that identifies the algorithm, and the algorithm's parameters.<br>
 * Since a single algorithm may admit interchangeable parameter types, an algorithm is identified to a limited extent
 * by specifying a parameter type as well as the algorithm object identifier
 **/
public class AlgorithmId extends AsnObject implements AlgorithmParameter, AsnDataParsing {
    /**
     * Field for javadoc comments
     */
    private static final byte javadocAsn1Definition = 0;

    /**
     * The algorithm OID; when it is null, equals is false except against the same object, hashCode
     * is 0, and getIdentity and toString both return an empty string.
     */
    protected AsnObjectIdentifier myOid;
    /**
     * Parameters, or null when none were set or decoded; encodeInner may still write a NULL for a
     * null value, depending on the OID's type identifier.
     */
    protected AsnObject myParam;
    /**
     * A single NULL parameter instance shared by every constant below that is built with an
     * explicit NULL parameter.
     */
    protected static final AsnNullObject theNullParam = new AsnNullObject();
    /**
     * Has no syntax and tag 0 and is attached to OIDs created from unknown dotted strings. When
     * such an OID is decoded, TypeIdentifier.newInstance returns null if no element follows,
     * builds an AsnNullObject for a NULL tag, and throws for any other tag.
     */
    private static TypeIdentifier theParamAbsent = new TypeIdentifier(null, 0, false);

    /**
     * Constants built without parameters keep myParam null; encodeInner decides from the OID's
     * type identifier whether a NULL is written for them.
     */
    public static final AlgorithmId theDsa = new AlgorithmId(Oid.theDsa);
    public static final AlgorithmId theDsaWithSha1 = new AlgorithmId(Oid.theDsaWithSha1);
    public static final AlgorithmId theDsaWithSha224 = new AlgorithmId(Oid.theDsaWithSha224);
    public static final AlgorithmId theDsaWithSha256 = new AlgorithmId(Oid.theDsaWithSha256);
    public static final AlgorithmId theDsaWithSha384 = new AlgorithmId(Oid.theDsaWithSha384);
    public static final AlgorithmId theDsaWithSha512 = new AlgorithmId(Oid.theDsaWithSha512);
    public static final AlgorithmId theEcPublicKey = new AlgorithmId(Oid.theEcPublicKey);
    public static final AlgorithmId theEcdsaWithSha1 = new AlgorithmId(Oid.theEcdsaWithSha1);
    public static final AlgorithmId theEcdsaWithSha224 = new AlgorithmId(Oid.theEcdsaWithSha224);
    public static final AlgorithmId theEcdsaWithSha256 = new AlgorithmId(Oid.theEcdsaWithSha256);
    public static final AlgorithmId theEcdsaWithSha384 = new AlgorithmId(Oid.theEcdsaWithSha384);
    public static final AlgorithmId theEcdsaWithSha512 = new AlgorithmId(Oid.theEcdsaWithSha512);
    
    /**
     * These carry an explicit NULL parameter, so encodeInner always writes it, yet they compare,
     * hash and register the same way as the same OID built without parameters.
     */
    public static final AlgorithmId theRsaEncryption = new AlgorithmId(Oid.theRsaEncryption, theNullParam);
    public static final AlgorithmId theMd2WithRsaEncryption = new AlgorithmId(Oid.theMd2WithRsaEncryption, theNullParam);
    public static final AlgorithmId theMd5WithRsaEncryption = new AlgorithmId(Oid.theMd5WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha1WithRsaEncryption = new AlgorithmId(Oid.theSha1WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha224WithRsaEncryption = new AlgorithmId(Oid.theSha224WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha256WithRsaEncryption = new AlgorithmId(Oid.theSha256WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha384WithRsaEncryption = new AlgorithmId(Oid.theSha384WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha512WithRsaEncryption = new AlgorithmId(Oid.theSha512WithRsaEncryption, theNullParam);
    
    public static final AlgorithmId theMd2 = new AlgorithmId(Oid.theMd2, theNullParam);
    public static final AlgorithmId theMd5 = new AlgorithmId(Oid.theMd5, theNullParam);
    public static final AlgorithmId theSha1 = new AlgorithmId(Oid.theSha1);
    public static final AlgorithmId theSha224 = new AlgorithmId(Oid.theSha224);
    public static final AlgorithmId theSha256 = new AlgorithmId(Oid.theSha256);
    public static final AlgorithmId theSha384 = new AlgorithmId(Oid.theSha384);
    public static final AlgorithmId theSha512 = new AlgorithmId(Oid.theSha512);

    public static final AlgorithmId theSha3_224 = new AlgorithmId(Oid.theSha3_224);
    public static final AlgorithmId theSha3_256 = new AlgorithmId(Oid.theSha3_256);
    public static final AlgorithmId theSha3_384 = new AlgorithmId(Oid.theSha3_384);
    public static final AlgorithmId theSha3_512 = new AlgorithmId(Oid.theSha3_512);
    public static final AlgorithmId theDsaWithSha3_224 = new AlgorithmId(Oid.theDsaWithSha3_224);
    public static final AlgorithmId theDsaWithSha3_256 = new AlgorithmId(Oid.theDsaWithSha3_256);
    public static final AlgorithmId theDsaWithSha3_384 = new AlgorithmId(Oid.theDsaWithSha3_384);
    public static final AlgorithmId theDsaWithSha3_512 = new AlgorithmId(Oid.theDsaWithSha3_512);
    public static final AlgorithmId theSha3_224WithRsaEncryption = new AlgorithmId(Oid.theSha3_224WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha3_256WithRsaEncryption = new AlgorithmId(Oid.theSha3_256WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha3_384WithRsaEncryption = new AlgorithmId(Oid.theSha3_384WithRsaEncryption, theNullParam);
    public static final AlgorithmId theSha3_512WithRsaEncryption = new AlgorithmId(Oid.theSha3_512WithRsaEncryption, theNullParam);
    
    public static final AlgorithmId theEcdsaWithSha3_224 = new AlgorithmId(Oid.theEcdsaWithSha3_224);
    public static final AlgorithmId theEcdsaWithSha3_256 = new AlgorithmId(Oid.theEcdsaWithSha3_256);
    public static final AlgorithmId theEcdsaWithSha3_384 = new AlgorithmId(Oid.theEcdsaWithSha3_384);
    public static final AlgorithmId theEcdsaWithSha3_512 = new AlgorithmId(Oid.theEcdsaWithSha3_512);

    /**
     * Each MGF1 constant takes a hash AlgorithmId as its parameter, so these lines must stay below
     * the hash constants, because static fields are initialized in textual order and a forward
     * reference would still be null. Because AlgorithmId implements AlgorithmParameter,
     * theMgf1SHA256.getIdentity() yields '{' + MGF1 OID name + ';' + SHA-256 OID name + '}', and
     * the table keys each MGF1 constant by that identity rather than by the shared MGF1 OID.
     */
    public static final AlgorithmId theMgf1SHA1   = new AlgorithmId(Oid.theMgf1, theSha1);
    public static final AlgorithmId theMgf1SHA224 = new AlgorithmId(Oid.theMgf1, theSha224);
    public static final AlgorithmId theMgf1SHA256 = new AlgorithmId(Oid.theMgf1, theSha256);
    public static final AlgorithmId theMgf1SHA384 = new AlgorithmId(Oid.theMgf1, theSha384);
    public static final AlgorithmId theMgf1SHA512 = new AlgorithmId(Oid.theMgf1, theSha512);
    public static final AlgorithmId theMgf1SHA3_224 = new AlgorithmId(Oid.theMgf1, theSha3_224);
    public static final AlgorithmId theMgf1SHA3_256 = new AlgorithmId(Oid.theMgf1, theSha3_256);
    public static final AlgorithmId theMgf1SHA3_384 = new AlgorithmId(Oid.theMgf1, theSha3_384);
    public static final AlgorithmId theMgf1SHA3_512 = new AlgorithmId(Oid.theMgf1, theSha3_512);
    
    /**
     * The bare constant has no parameter and is keyed by its OID; the parameterized variants share
     * that OID, so addAlgorithmId keys them by identity and standard name instead.
     */
    public static final AlgorithmId theRsaEsOaep = new AlgorithmId(Oid.theRsaEsOaep);
    public static final AlgorithmId theRsaEsOaepSha1 = new AlgorithmId(Oid.theRsaEsOaep, new RsaEsOaepParams(theSha1, theMgf1SHA1, null));
    public static final AlgorithmId theRsaEsOaepSha224 = new AlgorithmId(Oid.theRsaEsOaep, new RsaEsOaepParams(theSha224, theMgf1SHA224, null));
    public static final AlgorithmId theRsaEsOaepSha256 = new AlgorithmId(Oid.theRsaEsOaep, new RsaEsOaepParams(theSha256, theMgf1SHA256, null));
    public static final AlgorithmId theRsaEsOaepSha384 = new AlgorithmId(Oid.theRsaEsOaep, new RsaEsOaepParams(theSha384, theMgf1SHA384, null));
    public static final AlgorithmId theRsaEsOaepSha512 = new AlgorithmId(Oid.theRsaEsOaep, new RsaEsOaepParams(theSha512, theMgf1SHA512, null));
    
    public static final AlgorithmId theRsaSsaPss = new AlgorithmId(Oid.theRsaSsaPss);  // PSS parameters assumed to be default.
    /**
     * The last argument equals each digest's output size in bytes, for example 32 for SHA-256 and
     * SHA3-256.
     */
    public static final AlgorithmId theRsaSsaPssSha1 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha1, theMgf1SHA1, 20));
    public static final AlgorithmId theRsaSsaPssSha224 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha224, theMgf1SHA224, 28));
    public static final AlgorithmId theRsaSsaPssSha256 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha256, theMgf1SHA256, 32));
    public static final AlgorithmId theRsaSsaPssSha384 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha384, theMgf1SHA384, 48));
    public static final AlgorithmId theRsaSsaPssSha512 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha512, theMgf1SHA512, 64));
    public static final AlgorithmId theRsaSsaPssSha3_224 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha3_224, theMgf1SHA3_224, 28));
    public static final AlgorithmId theRsaSsaPssSha3_256 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha3_256, theMgf1SHA3_256, 32));
    public static final AlgorithmId theRsaSsaPssSha3_384 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha3_384, theMgf1SHA3_384, 48));
    public static final AlgorithmId theRsaSsaPssSha3_512 = new AlgorithmId(Oid.theRsaSsaPss, new RsaSsaPssParams(theSha3_512, theMgf1SHA3_512, 64));
    
    public static final AlgorithmId theRipeMd160 = new AlgorithmId(Oid.theRipeMd160);
    public static final AlgorithmId theRipeMd128 = new AlgorithmId(Oid.theRipeMd128);
    public static final AlgorithmId theRipeMd256 = new AlgorithmId(Oid.theRipeMd256);

    /**
     * Keys are always lowercased with Locale.ENGLISH; the synchronized map protects single calls,
     * and the check-then-put sequences also lock on AlgorithmId.class.
     */
    protected static final Map<String, AlgorithmId> theAlgorithmIdTable;
    static {
        theAlgorithmIdTable = Collections.synchronizedMap(new HashMap<String, AlgorithmId>(100));
        // This runs after every constant initializer above because static initialization follows
        // textual order. A constant declared below this block would still be null here; the
        // resulting exception is swallowed in addAllAlgorithmIdInClass, so that constant would be
        // left out of the table.
        addAllAlgorithmIdInClass(AlgorithmId.class);
        // The put is unconditional, so it replaces any earlier "ecdsa" entry with the EC public
        // key identifier.
        theAlgorithmIdTable.put("ECDSA".toLowerCase(Locale.ENGLISH), theEcPublicKey);
    }
    
    
    
    /**
     * Only fields whose declared type is exactly AlgorithmId are taken, so fields declared as a
     * subtype or supertype are skipped. getFields returns public fields, inherited ones included,
     * in no particular order, so when two constants produce the same key, whichever is processed
     * first keeps it.
     */
    public static void addAllAlgorithmIdInClass(Class<?> clazz) {
        Field[] fields = clazz.getFields();
        AlgorithmId algid;
        for (int i = 0; i < fields.length; i++) {
            int m = fields[i].getModifiers();
            // deal with public static final only
            if (!Modifier.isPublic(m) || !Modifier.isStatic(m) || !Modifier.isFinal(m) || AlgorithmId.class != fields[i].getType()
                    ) {
                continue;
            }
            try {
                // A null field value or any failure inside addAlgorithmId throws here and is
                // dropped, leaving that field unregistered.
                algid = (AlgorithmId) fields[i].get(null); // static field, so no instance is needed
                addAlgorithmId(algid);
            } catch (Exception e) {
                // ignore it
            }
        }
    }

    /**
     * add an algid into the algorithm id table.
     * An algid without parameters (or with NULL parameters) is added under its oid name and oid string;
     * otherwise it is added under its identity and standard algorithm name, unless these keys already exist.
     */
    public static synchronized void addAlgorithmId(AlgorithmId algid) {
        String[] keys;

        // For no parameter or a NULL parameter, the OID is the key. The OID string is checked
        // first so each OID maps to its first registrant; a later algid with the same OID but a
        // different name only adds its name as an alias.
        if (algid.myParam == null || algid.myParam.getTag() == 5) {
            AsnObjectIdentifier oid = algid.getOid();
            String oidString = oid.getString();
            AlgorithmId known = theAlgorithmIdTable.get(oidString);
            if (known == null) {
                theAlgorithmIdTable.put(oid.getName().toLowerCase(Locale.ENGLISH), algid);
                theAlgorithmIdTable.put(oid.getString(), algid);
            } else if (!oid.getName().equalsIgnoreCase(known.getOid().getName())){
                // the oid is already known, but under a different name
                theAlgorithmIdTable.put(oid.getName().toLowerCase(Locale.ENGLISH), algid);
            }
        } else {
            // A parameterized algid is keyed by its identity and its standard name. Either key may
            // be null and is then skipped, and existing keys are never overwritten, so the first
            // registration for a key wins.
            keys = new String[] { algid.getIdentity(), getStandardAlgorithmName(algid) };
            for (String key : keys) {
                if (key != null) {
                    key = key.toLowerCase(Locale.ENGLISH);
                    if (!theAlgorithmIdTable.containsKey(key)) {
                        theAlgorithmIdTable.put(key, algid);
                    }
                }
            }
        }
    }
    
    /**
     * Construct an AlgorithmId from sign algorithm name, which might include parameters.
     * 
     * param sign algorithm name (might include parameters)
     * return AlgorithmId
     */
    public static AlgorithmId getAlgorithmId(String algorithmIdentity) throws AsnException {
        // Lowercasing with a fixed locale matches how every key is stored, so lookups ignore case.
        String algIdentityLc = algorithmIdentity.toLowerCase(Locale.ENGLISH);
        AlgorithmId algid = theAlgorithmIdTable.get(algIdentityLc);
        if (algid == null) {
            String oidString = algorithmIdentity;
            String params = null;
            if (AsnDataReader.hasParameters(algorithmIdentity)) {
                String[] items = AsnDataReader.splitOidAndParameter(algorithmIdentity);
                oidString = items[0];
                params = items[1];
            }
            // When the known-OID lookup returns null, or the OID's type identifier is NULL-only,
            // any parameter text in the input is refused with an exception.
            AsnObjectIdentifier oid = Oid.getKnownOid(oidString);
            if (params != null && (oid == null || AsnDataReader.isNull(oid.getTypeIdentifier()))) {
                throw new AsnException("Parameters cannot be set for algorithm= " + algorithmIdentity);
            }
            AsnObject param;
            if (oid != null) {
                // params stays null when the input had no parameter part, and it is passed on as
                // it is.
                param = AsnDataReader.parseAsn1Data(oid, params);
                algid = new AlgorithmId(oid, param);
            } else if (Oid.verifyOidString(oidString)) {
                oid = new AsnObjectIdentifier(oidString, oidString, theParamAbsent);
                algid = new AlgorithmId(oid);
            } else {
                throw new AsnException("Invalid OID for algorithm= " + algorithmIdentity);
            }
            // addAlgorithmId is static synchronized on this same monitor, so registration and the
            // extra put happen together. That put caches the lowercased input text itself, so a
            // repeat call with the same text returns the same instance from the table.
            synchronized (AlgorithmId.class) {
                addAlgorithmId(algid);
                if (!theAlgorithmIdTable.containsKey(algIdentityLc)) {
                    theAlgorithmIdTable.put(algIdentityLc, algid);
                }
            }
        }
        return algid;
    }

    /**
     * The JCA signature name is preferred; the OID name is the fallback only when there is no
     * parameter or a NULL one, so a parameterized algid that has no JCA name yields null.
     */
    public static String getStandardAlgorithmName(AlgorithmId algid) {
        String name = JcaAlgorithmNameLookUp.getSignatureAlgorithmName(algid);
        if (name == null && (algid.myParam == null || algid.myParam.getTag() == 5)) {
            name = algid.getOid().getName();
        }
        return name;
    }

    public AlgorithmId() {
        super(Asn.theTagSequence);
    }

    public AlgorithmId(AsnObjectIdentifier oid) {
        super(Asn.theTagSequence);
        myOid = oid;
    }

    public AlgorithmId(AsnObjectIdentifier oid, AsnObject parameter) {
        super(Asn.theTagSequence);
        myOid = oid;
        myParam = parameter;
    }

    /**
     * Reads the SEQUENCE at the decoder's current position immediately, so the instance is filled
     * in before the constructor returns.
     */
    public AlgorithmId(DerDecode decoder) throws AsnException {
        super(Asn.theTagSequence);
        decode(decoder);
    }

    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        myOid = new AsnObjectIdentifier(decoder);
        // use myOid which is a well-known algorithm so that it will have a proper TypeIdentifier
        myOid = Oid.getOid(myOid);

        // Three paths follow. With a type identifier, that identifier builds the parameter: it
        // returns null for a missing or NULL-only parameter and throws when a required one is
        // absent. Without a type identifier, any element still present (tag not 0) is read
        // generically. Otherwise myParam stays null.
        TypeIdentifier type = myOid.getTypeIdentifier();
        if (null != type) {
            myParam = type.newInstance(decoder);
        } else if (0 != decoder.tag()) {
            myParam = AsnObject.newInstance(decoder.tag());
            myParam.decode(decoder);
        } // Else no parameters found.
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        // The return value is the sum of what each encode call reports for the OID and the
        // parameter.
        int i = myOid.encode(encoder);
        if (null != myParam) {
            i += myParam.encode(encoder);
        } else
            // Needs to explicitly code a NULL if that has been the convention for
            // this OID previously (unless otherwise set to optional).
        {
            // The well-known OID is looked up again so the rule follows its registered type
            // identifier even if myOid was set by hand. With no type identifier, a NULL is
            // written; an optional type writes nothing; a required NULL syntax, or a generic
            // AsnObject with tag 5, writes a NULL; any other required syntax writes nothing.
            TypeIdentifier type = Oid.getOid(myOid).getTypeIdentifier();
            Class<? extends AsnObject> syntax = (type != null) ? type.syntax() : null;
            if (type == null ||
                    !type.isOptional() &&
                            (syntax == AsnNullObject.class ||
                                    (syntax == AsnObject.class && type.tag() == 5))) {
                // Encode with parameters as NULL.
                i += encoder.encodeValue(5, 0, null);
            }
        }
        return i;
    }

    @Override
    public void parse(AsnDataReader data) throws AsnException {
        // The textual form is either a constructed group holding the OID and then its parameter,
        // or a bare OID; the bare form leaves myParam untouched.
        if (data.isConstructedStart()) {
            data.readConstructedStart();
            myOid = data.readOid();
            myParam = data.readByTypeIdentifier(myOid.getTypeIdentifier());
            data.readConstructedEnd();
        } else {
            myOid = data.readOid();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlgorithmId)) {
            return false;
        }
        AlgorithmId otherAlg = (AlgorithmId) other;
        // Two instances that both lack an OID are unequal unless they are the same object.
        if (myOid != null && otherAlg.myOid != null) {
            if (!myOid.equals(otherAlg.myOid)) {
                return false;
            }
            // the parameter is empty or null
            if ((myParam != null && myParam.getTag() != 5)
                    || (otherAlg.myParam != null && otherAlg.myParam.getTag() != 5)) {
                // If only one side has a real parameter, the result is false. theRsaEncryption
                // still equals new AlgorithmId(Oid.theRsaEncryption) because a NULL parameter and
                // no parameter both skip this block.
                if (myParam == null || otherAlg.myParam == null) {
                    return false;
                }
                if (!myParam.equals(otherAlg.myParam)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public String getIdentity() {
        if (myOid != null) {
            // Nested AlgorithmId parameters recurse through getIdentity(AsnObjectIdentifier),
            // producing nested braces.
            if (myParam instanceof AlgorithmParameter) {
                return ((AlgorithmParameter) myParam).getIdentity(myOid);
            }
            // Use the oid name as the identity since the params has a null or empty value.
            return myOid.getName();
        } else {
            return "";
        }
    }

    @Override
    public String getIdentity(AsnObjectIdentifier oid) {
        // The leading char is concatenated as text because the next operand is a String.
        return '{' + oid.getName() + ';' + getIdentity() + '}';
    }

    @Override
    public int hashCode() {
        // if myParam.getTag() is NULL, regards myParam as null
        int hc = 0;
        if (myOid != null) {
            // This mirrors equals by ignoring a NULL parameter, and the +1 offsets stop a zero
            // hash from wiping out the product. For example, an OID hash of 9 and a parameter hash
            // of 4 give (1+9)*(1+4) = 50.
            hc = 1 + myOid.hashCode();
            if (myParam != null && myParam.getTag() != 5) {
                hc *= (1 + myParam.hashCode());
            }
        }
        return hc;
    }

    public AsnObjectIdentifier getOid() {
        return myOid;
    }

    public AsnObject getParameter() {
        // Null means the parameter has not been set, not that it is itself null.
        return myParam;
    }

    public void setOid(AsnObjectIdentifier oid) {
        myOid = oid;
    }

    public void setParameter(AsnObject parameter) {
        myParam = parameter;
    }

    public boolean verifyParameters(AlgorithmId otherAlgorithm) {
        // This algid's own OID serves as the key OID.
        return verifyParameters(myOid, otherAlgorithm);
    }

    /**
     * keyOid is checked against the signature algorithm oid for PSS
     */
    @Override
    public boolean verifyParameters(AsnObjectIdentifier keyOid, AlgorithmId signatureAlgorithm) {
        if (signatureAlgorithm == null) {
            return false;
        }
        
        // A parameter object that implements AlgorithmParameter decides the result on its own,
        // replacing the rules below.
        if (myParam instanceof AlgorithmParameter) {
            return ((AlgorithmParameter) myParam).verifyParameters(keyOid, signatureAlgorithm);
        }
        // A PSS key may only be paired with a PSS signature OID; any other key OID passes once the
        // signature algorithm is non-null.
        if (Oid.theRsaSsaPss.equals(keyOid)) {
            if (!Oid.theRsaSsaPss.equals(signatureAlgorithm.getOid())) {
                return false;
            }
        }

        // no other algorithm has a mandatory parameter or has parameter to be verified
        return true;

    }
    /**
     * Returns a string representation of this AlgorithmIdentifier. 
     *
     * return the Algorithm Identifier's Oid and parameters (if present) as a string.
     */
    @Override
    public String toString() {
        String param;
        if (null == myOid) {
            return "";
        }
        // NULL parameters and parameters whose string form is empty are left out, so
        // theRsaEncryption prints only its OID name.
        if (null != myParam && 5 != myParam.getTag()) {
            param = myParam.toString();
            if (!param.isEmpty()) {
                return myOid.getName() + "," + param;
            }
        }
        return myOid.getName();
    }
}
