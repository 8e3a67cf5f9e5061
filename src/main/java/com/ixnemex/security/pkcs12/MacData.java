package com.ixnemex.security.pkcs12;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.DigestInfo;

/**
 * This class manages MAC Data used for message integrity and authentication.
 *
 * MacData ::= SEQUENCE {
 *     mac DigestInfo,
 *     macSalt OCTET STRING,
 *     iterations INTEGER DEFAULT 1 -- Note: The default is for historical
 * -- reasons and its use is deprecated.
 * }
 *
 */
public class MacData extends AsnObject {
    private DigestInfo myMac;
    private AsnOctetString mySalt;
    /**
     * Null stands for the default of 1 iteration, which is never encoded.
     */
    private AsnEnumInteger myIterations;

    /**
     * Construct an empty MacData
     */
    public MacData() {
        super(Asn.theTagSequence);
    }

    /**
     * Decode a MacData from an inut stream
     *
     * @param   input       Encoded data stream
     * @exception   AsnException    Error in decoding
     */
    public MacData(DerDecode input) throws AsnException {
        super(Asn.theTagSequence);
        decode(input);
    }

    /*
     * Construct a MacData with given values
     */
    public MacData(DigestInfo mac, byte[] salt) {
        super(Asn.theTagSequence);
        myMac = mac;
        mySalt = new AsnOctetString(salt);
    }

    /*
     * Construct a MacData with given values
     */
    public MacData(DigestInfo mac, byte[] salt, int iterations) {
        super(Asn.theTagSequence);
        myMac = mac;
        // A null salt leaves the field null, so getSalt() returns null and encoding needs a salt
        // to be set first.
        mySalt = (null != salt) ? new AsnOctetString(salt) : null;
        setIterations(iterations);
    }

    /**
     * Decode the fields of this object
     *
     * @param   input       Decoding stream
     * @exception   AsnException    On decoding error
     */
    public void decodeInner(DerDecode input) throws AsnException {
        myMac = new DigestInfo(input);
        mySalt = new AsnOctetString(input);
        // handle the default
        int tag = input.tag();
        myIterations = null;
        // A zero tag is taken to mean there is no further element, which leaves the iteration
        // count at its default of 1.
        if( 0 != tag ) {
            myIterations = new AsnEnumInteger(input);
        }
    }

    /**
     * Encode fields in DER
     *
     * @param   output      Output stream
     * @return              Length of encoding
     * @exception   AsnException    On encoding error
     */
    public int encodeInner(DerEncode output) throws AsnException {
        int l = myMac.encode(output);
        l += mySalt.encode(output);
        // handle the default
        if (null != myIterations && (1 != myIterations.getInt())) {
            l += myIterations.encode(output);
        }
        return l;
    }
    /**
     * Retrieve the number of iterations
     *
     * @return  Number of iterations
     */
    public int getIterations() {
        return (null == myIterations) ? 1 : myIterations.getInt();
    }

    /**
     * Retrieve the signed digest
     *
     * @return Digest information
     */
    public DigestInfo getMac() {
        return myMac;
    }

    /**
     * Retrieve the salt
     *
     * @return Salt octets
     */
    public byte[] getSalt() {
        return (null == mySalt) ? null : mySalt.getValue();
    }

    /**
     * Set the number of iterations
     *
     * @param iterations    Number of iterations
     */
    public void setIterations(int iterations) {
        // A count of 1 is stored as null, so it reads back as 1 and is not encoded.
        myIterations = (1 == iterations) ? null : new AsnEnumInteger(iterations);
    }

    /**
     * Set the digest value
     *
     * @param mac   Digest information
     */
    public void setMac(DigestInfo mac) {
        myMac = mac;
    }

    /**
     * Set the salt value
     *
     * @param salt  Salt octets
     */
    public void setSalt(byte[] salt) {
        mySalt = (null != salt) ? new AsnOctetString(salt) : null;
    }

    public String toString() {
        String s =  myMac + "\n Salt=" + mySalt + ", Iterations=" + myIterations;
        return s;
    }
}
