package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

/**
 * X.509 biometric data object. It can either have a predefined type or object
 * identifier type.
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * BiometricData ::= SEQUENCE {
 *   typeOfBiometricData TypeOfBiometricData,
 *   hashAlgorithm       AlgorithmIdentifier,
 *   biometricDataHash   OCTET STRING,
 *   sourceDataUri       IA5String OPTIONAL }
 *
 * TypeOfBiometricData  ::= CHOICE {
 *   predefinedBiometricType predefinedBiometricType,
 *   biometricDataOid        OBJECT IDENTIFIER }
 *
 * predefinedBiometricType INTEGER {
 *   picture(0), handwritten-signature(1), voice (2)
 *   (0..255) }
 * </pre> </blockquote>
 * @see         DerEncode
 * @see         DerDecode
 * @see         Oid
 *
 */
public class BiometricData extends AsnObject {
    //--- Constructors
    /**
     * Constructs an empty X.509 biometric data object.
     */
    public BiometricData() {
        // Empty object: type, hash algorithm and hash must all be set before encodeInner, which
        // has no defaults.
        super(Asn.theTagSequence);
    }

    /**
     * Constructs an X.509 biometric data object from all mandatory inputs.
     * @param typePreDef      predefined BiometricData type.
     * @param hashAlgId       hash algorithm identifier.
     * @param bioDataHash     biometric data hash.
     */
    public BiometricData(AsnInteger typePreDef, AlgorithmId hashAlgId,
        AsnOctetString bioDataHash)
    {
        super(Asn.theTagSequence);
        // Predefined-type constructors leave the OID type null, and the OID-type constructors do
        // the reverse, so each object holds one CHOICE branch.
        myBiometricDataTypePredefined = typePreDef;
        myHashAlgorithm = hashAlgId;
        myBiometricDataHash = bioDataHash;
    }
    
    /**
     * Constructs an X.509 biometric data object from all inputs.
     * @param typePreDef      predefined BiometricData type.
     * @param hashAlgId       hash algorithm identifier.
     * @param bioDataHash     biometric data hash.
     * @param dataUri         source data URI.
     */
    public BiometricData(AsnInteger typePreDef, AlgorithmId hashAlgId,
        AsnOctetString bioDataHash, AsnIa5String dataUri)
    {
        super(Asn.theTagSequence);
        myBiometricDataTypePredefined = typePreDef;
        myHashAlgorithm = hashAlgId;
        myBiometricDataHash = bioDataHash;
        mySourceDataUri = dataUri;
    }
    
    /**
     * Constructs an X.509 biometric data object from mandatory oid type inputs.
     * @param typeOid         object identifier of BiometricData type.
     * @param hashAlgId       hash algorithm identifier.
     * @param bioDataHash     biometric data hash.
     */
    public BiometricData(AsnObjectIdentifier typeOid, AlgorithmId hashAlgId,
        AsnOctetString bioDataHash)
    {
        super(Asn.theTagSequence);
        myBiometricDataTypeOid = typeOid;
        myHashAlgorithm = hashAlgId;
        myBiometricDataHash = bioDataHash;
    }
    
    /**
     * Constructs an X.509 biometric data object from all oid type inputs.
     * @param typeOid         object identifier of BiometricData type.
     * @param hashAlgId       hash algorithm identifier.
     * @param bioDataHash     biometric data hash.
     * @param dataUri         source data URI.
     */
    public BiometricData(AsnObjectIdentifier typeOid, AlgorithmId hashAlgId,
        AsnOctetString bioDataHash, AsnIa5String dataUri)
    {
        super(Asn.theTagSequence);
        myBiometricDataTypeOid = typeOid;
        myHashAlgorithm = hashAlgId;
        myBiometricDataHash = bioDataHash;
        mySourceDataUri = dataUri;
    }

    /**
     * Decodes the X.509 biometric data object from a DER encoded object.
     * @param decoder   DER decoder.
     * @exception AsnException      if invalid data.
     */
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // Decodes the predefined biometric data type (INTEGER) or oid
        if (decoder.isTag(2)) {
            // The CHOICE is resolved by the next tag: tag 2 selects the predefined type, and any
            // other tag is read as an OID, so a wrong tag fails there.
            myBiometricDataTypePredefined = new AsnInteger(decoder);
        } else {
            myBiometricDataTypeOid = new AsnObjectIdentifier(decoder);
            myBiometricDataTypeOid = Oid.getOid(myBiometricDataTypeOid);
        }

        // Decodes the hash algorithm identifier
        myHashAlgorithm = new AlgorithmId(decoder);

        // Decodes the hash of the biometric data
        myBiometricDataHash = new AsnOctetString(decoder);

        // Decodes the optional source data uri (IA5String)
        if (decoder.isTag(22)) {
            // Only read when the next tag is 22 (IA5String); otherwise the URI stays null.
            mySourceDataUri = new AsnIa5String(decoder);
        }
    }
   /**
     * Encodes this X.509 biometric data object into a DER output stream.
     * @param encoder   DER encoder.
     * @return          the number of encoded bytes.
     * @exception AsnException  if invalid data.
     */
    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        int encLen=0;
        // The predefined type wins when both are set. The setters never clear the other branch, so
        // to encode an OID type the predefined one must be set to null.
        if (myBiometricDataTypePredefined != null) {
            encLen = myBiometricDataTypePredefined.encode(encoder);
        } else {
            encLen = myBiometricDataTypeOid.encode(encoder);
        }

        encLen += myHashAlgorithm.encode(encoder);
        encLen += myBiometricDataHash.encode(encoder);

        // Omitted when null, matching OPTIONAL in the grammar.
        if (mySourceDataUri != null) {
            encLen += mySourceDataUri.encode(encoder);
        }
        return encLen;
    }

    /**
     * Returns the object identifier biometric data type.
     * @return      object identifier BiometricData type.
     * @see         Oid
     * @see         AsnObjectIdentifier
     */
    public AsnObjectIdentifier getDataTypeOid() {
        return myBiometricDataTypeOid;
    }

    /**
     * Returns the predefined BiometricData type.
     * @return      predefined BiometricData type.
     * @see         AsnInteger
     */
    public AsnInteger getDataTypePredef() {
        return myBiometricDataTypePredefined;
    }

    /**
     * Returns the biometric data hash.
     * @return      biometric data hash.
     * @see         AsnOctetString
     */
    public AsnOctetString getHash() {
        return myBiometricDataHash;
    }

    /**
     * Returns the hash algorithm identifier.
     * @return      hash algorithm identifier.
     * @see         AlgorithmId
     */
    public AlgorithmId getHashAlgorithm() {
        return myHashAlgorithm;
    }

    /**
     * Returns the source data URI.
     * @return      source data URI.
     * @see         AsnIa5String
     */
    public AsnIa5String getSourceDataUri() {
        return mySourceDataUri;
    }

    /**
     * Sets the object identifier BiometricData type.
     * @param type      object identifer BiometricData type.
     * @see             #setDataTypePredef
     */
    public void setDataTypeOid(AsnObjectIdentifier type) {
        // Does not clear the predefined type, which still takes precedence when encoding.
        myBiometricDataTypeOid = type;
    }

    /**
     * Sets the predefined BiometricData type.
     * @param type      predefined BiometricData type.
     * @see             #setDataTypeOid
     */
    public void setDataTypePredef(AsnInteger type) {
        // A non-null value here makes encodeInner ignore any OID type.
        myBiometricDataTypePredefined = type;
    }

    /**
     * Sets the biometric data has.
     * @param hash      biometric data hash.
     * @see             AsnOctetString
     */
    public void setHash(AsnOctetString hash) {
        myBiometricDataHash = hash;
    }

    /**
     * Sets the biometric data hash algorithm identifier.
     * @param hashAlgId     hash algorithm identifier.
     * @see                 AlgorithmId
     */
    public void setHashAlgorithm(AlgorithmId hashAlgId) {
        myHashAlgorithm = hashAlgId;
    }

    /**
     * Sets the source URI of the biometric data.
     * @param sourceUri     source URI.
     * @see                 AsnIa5String
     */
    public void setSourceDataUri(AsnIa5String sourceUri) {
        mySourceDataUri = sourceUri;
    }

    /**
     * Returns the string representation of this object.
     * @return      string representation of this object.
     */
    @Override
    public String toString() {
        String str;

        // Uses the same precedence as encodeInner.
        if (myBiometricDataTypePredefined != null) {
            str = "Type predefined=" + myBiometricDataTypePredefined + ", ";
        } else {
            str = "Type oid=" + myBiometricDataTypeOid + ", ";
        }
        str +=  "Hash algorithm=" + myHashAlgorithm + ", " +
                 "Hash=" + myBiometricDataHash + ", ";

        // Without a URI the text ends with ", ".
        if (mySourceDataUri != null) {
            str += "Data uri=" + mySourceDataUri;
        }
        return str;
    }

    //--- Member variables
    /**
     * Predefined BiometricData type.
     */
    protected AsnInteger    myBiometricDataTypePredefined = null;
    /**
     * Object identifier BiometricData type.
     */
    protected AsnObjectIdentifier   myBiometricDataTypeOid = null;
    /**
     * Hash algorithm identifier.
     */
    protected AlgorithmId   myHashAlgorithm = null;
    /**
     * Biometric data has.
     */
    protected AsnOctetString    myBiometricDataHash = null;
    /**
     * Source data URI.
     */
    protected AsnIa5String  mySourceDataUri = null/* OPTIONAL */;
}
