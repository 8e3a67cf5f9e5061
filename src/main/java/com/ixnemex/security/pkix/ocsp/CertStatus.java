package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.CrlReason;

import java.util.Date;

/**
   CertStatus is used in OCSP to represent the status of the certificate.

   <pre>
CertStatus ::= CHOICE {
    good        [0]     IMPLICIT NULL,
    revoked     [1]     IMPLICIT RevokedInfo,
    unknown     [2]     IMPLICIT UnknownInfo }
   </pre>


*/

public class CertStatus extends AsnObject {
    /**
     * Starts as unknown until decode or a setter picks an alternative. Status values index
     * theNames, so they must stay within 0 to 2.
     */
    protected int myStatus = theUnknown;
    protected RevokedInfo myRevoked;

    // Public constants
    public static final int theGood = 0;
    public static final int theRevoked = 1;
    public static final int theUnknown = 2;

    /**
     * The order must match theGood, theRevoked and theUnknown, because the status value is used as
     * the index.
     */
    protected static final String[] theNames = {"good", "revoked", "unknown"};

    public CertStatus() {
    super(5);
    }
    public CertStatus(int tag) {
    super(tag);
    }
    protected CertStatus(int tag, byte[] value) {
    super(tag, value);
    }
    /**
       Construct from a DER encoded input stream.
    */
    public CertStatus(DerDecode d) throws AsnException {
    this();
    this.decode(d);
    }
    public static String getTheUnknownString() {
    return theNames[theUnknown];
    }
    /**
     * Tries the CHOICE alternatives good [0], revoked [1] and unknown [2]. Any other tag throws
     * without consuming input. Only revoked has a body, which is read into a new RevokedInfo.
     */
    public void decode(DerDecode d) throws AsnException {
    if(d.isTag(0x40000000)) {
        d.getValue(0x40000000);
        myStatus = theGood;
    } else if(d.isTag(0x50000001)) {
        myRevoked = new RevokedInfo();
        myRevoked.decodeEx(d, 0x50000001);
        myStatus = theRevoked;
    } else if(d.isTag(0x40000002)) {
        d.getValue(0x40000002);
        myStatus = theUnknown;
    } else {
        throw new AsnException("Illegal CHOICE.");
    }
    }
    /**
     * Any status other than revoked or unknown is written as good. Revoked needs myRevoked to be
     * set, which both setRevoked and decoding a revoked entry ensure.
     */
    public int encode(DerEncode e) throws AsnException {
    int l = 0;
    if(myStatus == theRevoked) {
        l += myRevoked.encodeEx(e, 0x50000001);
    } else if(myStatus == theUnknown) {
        l += e.encodeValue(0x40000002, 0, null);
    } else {
        l += e.encodeValue(0x40000000, 0, null);
    }
    return l;
    }

    /**
       Convenience method to get the RevokeReason field.
    */
    public CrlReason getRevocationReason() {
    // Null unless revocation info was set or decoded.
    if(myRevoked == null) {
        return null;
    }
    return myRevoked.getRevocationReason();
    }

    /**
       Convenience method to get the RevokeTime field.
    */
    public Date getRevocationTime() {
    if(myRevoked == null) {
        return null;
    }
    return myRevoked.getRevocationTime();
    }
    public int getStatus() {
    return myStatus;
    }
    public String getStatusAsText() {
    return theNames[myStatus];
    }
    public void setGood() {
    myStatus = theGood;
    }

    /**
       Convenience method to set the revoked status with its time and reason.
    */
    public void setRevoked(Date d, CrlReason r) {
    myRevoked = new RevokedInfo();
    myRevoked.setRevocationTime(d);
    myRevoked.setRevocationReason(r);
    myStatus = theRevoked;
    }
    public void setUnknown() {
    myStatus = theUnknown;
    }
    public String toString() {
    String s = "";
    s += "\nstatus: "+getStatusAsText();
    if(myRevoked != null) {
        s += "\nrevokedInfo: "+myRevoked.toString();
    }
    return s;
    }
}
