package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;

/**
 * PKCS #7 EncryptedContentInfo
 */
public class EncryptedContentInfo extends AsnObject {

    /** Content type. */
    protected AsnObjectIdentifier myType;
    
    /** Algorithm. */
    protected AlgorithmId myAlgorithm;
    
    /** Content. */
    protected AsnOctetString myContent;
    
    /**
     * Create.
     */
    public EncryptedContentInfo () {
        // universal constructed SEQUENCE
        super (0x10000010);
    }

    /**
     * Create.
     * 
     * @param type
     *            content type - null for id-data
     * @param algorithm
     *            algorithm
     * @param content
     *            content
     */
    public EncryptedContentInfo (AsnObjectIdentifier type,
            AlgorithmId algorithm, AsnOctetString content) {
        super (0x10000010);
        // A null type defaults to id-data, so encodeInner always has a type to write.
        myType = (null != type ? type : Pkcs7.theData);
        myAlgorithm = algorithm;
        myContent = content;
    }

    /**
     * Constructor.
     * 
     * @param code
     *            decoder to decode from
     * @exception AsnException
     *                on error
     */
    public EncryptedContentInfo (DerDecode code) throws AsnException {
        super (0x10000010);
        decode (code);
    }
    
    @Override
    public void decodeInner (DerDecode code) throws AsnException {
        // Type and algorithm are read in SEQUENCE order and are required.
        myType = new AsnObjectIdentifier (code);
        myAlgorithm = new AlgorithmId (code);
        // optional implicitly tagged content
        if (0 != code.tag ()) {
            myContent = new AsnOctetString ();
            // The content is read under tag 0x40000000 in place of the OCTET STRING's own tag.
            // encodeInner writes the same tag, so the two must stay equal.
            myContent.decodeEx (code, 0x40000000);
        }
    }
    
    @Override
    public int encodeInner (DerEncode code) throws AsnException {
        int l = myType.encode (code);
        l += myAlgorithm.encode (code);
        // Absent content is omitted from the encoding.
        if (null != myContent) {
            l += myContent.encodeEx (code, 0x40000000);
        }
        return l;
    }

    /**
     * Get algorithm
     * 
     * @return algorithm
     */
    public AlgorithmId getAlgorithm () {
        return myAlgorithm;
    }

    /**
     * Get content
     * 
     * @return content
     */
    public AsnOctetString getContent () {
        return myContent;
    }

    /**
     * @return type
     */
    public AsnObjectIdentifier getType () {
        return myType;
    }
    
    /**
     * Set algorithm
     * 
     * @param algorithm
     *            value
     */
    public void setAlgorithm (AlgorithmId algorithm) {
        myAlgorithm = algorithm;
    }

    /**
     * Set content
     * 
     * @param content
     *            value
     */
    public void setContent (AsnOctetString content) {
        myContent = content;
    }

    /**
     * Set type
     * 
     * @param type
     *            value
     */
    public void setType (AsnObjectIdentifier type)  {
        myType = type;
    }
    
    /**
     * Convert to a string
     * 
     * @return converted
     */
    @Override
    public String toString () {
        // Null fields print as "null".
        String s = "Type " + myType + ", Algorithm " + myAlgorithm
                + "\n " + myContent;
        return s;
    }
}
