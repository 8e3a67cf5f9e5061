package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;

/**
 * PKCS #7 DigestData
 *
 <code>

   DigestedData ::= SEQUENCE {
   version CMSVersion,
   digestAlgorithm DigestAlgorithmIdentifier,
   contentInfo ContentInfo,
   digest Digest }

 </code>
 *
 */
public class DigestedData extends AsnObject {
    // CMS version
    protected AsnEnumInteger myVersion = new AsnEnumInteger (0); // CMS version 0

    // algorithm identifier
    protected AlgorithmId myDigestAlgorithm;

    // content info
    protected ContentInfo myContentInfo;

    // digest
    protected AsnOctetString myDigest;

    /**
     * Construct an empty DigestData
     */
    public DigestedData () {
        // universal constructed SEQUENCE
        super (0x10000010);
    }

    /**
     * Construct from a DER encoding
     *
     * @param code the encoding
     * @exception AsnException on error
     */
    public DigestedData (DerDecode code) throws AsnException {
        super (0x10000010);
        decode (code);
    }

    /**
     * Construct from the given components
     *
     * @param digestAlgorithm the digest algorithm
     * @param contentInfo additional content info
     * @param digest the digest value
     */
    public DigestedData (AlgorithmId digestAlgorithm,
            ContentInfo contentInfo,
            byte [] digest) {
        super (0x10000010);
        myDigestAlgorithm = digestAlgorithm;
        myContentInfo = contentInfo;
        // The digest bytes are wrapped as an OCTET STRING, and the version stays at its default of
        // 0.
        myDigest = new AsnOctetString (digest);
    }

    /*
     * Decode the contents
     *
     * @param code DER encoding
     * @exception AsnException on error
     */
    @Override public void decodeInner (DerDecode code)
            throws AsnException {
        // Fields are read in SEQUENCE order: version, algorithm, content info, digest. Changing
        // the order would misread every field after the change. The decoded version replaces the
        // default.
        myVersion = new AsnEnumInteger (code);
        myDigestAlgorithm = new AlgorithmId (code);
        myContentInfo = new ContentInfo (code);
        myDigest = new AsnOctetString (code);
    }

    /*
     * Encode contents
     *
     * @param code Where to place DER encoding
     * @return Length
     * @exception AsnException on error
     */
    @Override public int encodeInner (DerEncode code)
            throws AsnException {
        // The encoding order mirrors decodeInner. Algorithm, content info and digest must all be
        // set; on an instance from the empty constructor this throws NullPointerException.
        int l = myVersion.encode (code);
        l += myDigestAlgorithm.encode (code);
        l += myContentInfo.encode (code);
        l += myDigest.encode (code);
        return l;
    }

    /**
     * Get contents
     *
     * @return content info
     */
    public ContentInfo getContentInfo () {
        return myContentInfo;
    }

    /**
     * Get digest value
     *
     * @return digest
     */
    public byte [] getDigest () {
        // Throws NullPointerException when no digest has been set or decoded.
        return myDigest.getValue ();
    }

    /**
     * Get DigestAlgorithm
     *
     * @return algorithm
     */
    public AlgorithmId getDigestAlgorithm () {
        return myDigestAlgorithm;
    }

    /**
     * Get CMS version
     *
     * @return version
     */
    public int getVersion () {
        return myVersion.getInt ();
    }

    /**
     * Convert to a string
     * @return the string
     */
    @Override
    public String toString () {
        StringBuffer sb = new StringBuffer (100);
        sb.append ("Version= ");
        sb.append (myVersion.toString ());
        // A present algorithm is taken to mean the instance was filled, and content info and
        // digest are then printed without their own null checks.
        if (null != myDigestAlgorithm) {
            sb.append (", DigestAlgorithm= ");
            sb.append (myDigestAlgorithm.toString ());
            sb.append (", ContentInfo= ");
            sb.append (myContentInfo.toString ());
            sb.append (", digest= ");
            sb.append (myDigest.toString ());
        };
        return new String (sb);
    }

}
