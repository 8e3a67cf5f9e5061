package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

/**
 * Qualified Certificates Statement.
 * 
 * 该类表示了合法证书的描述，由两部分信息组成:
 * - 该部分的ID（OID）。
 * - 关于这部分的信息(The information in this part)。
 */
public class QcStatement extends AsnObject {

    // Members
    /** Holds the OID of this part */
    AsnObjectIdentifier myStatementId = null;
    /** Holds the information for this part */
    AsnObject myStatementInfo = null;

    /**
     * Creates a new QcStatement
     */
    public QcStatement() {
        super(0x10000010);
    }


    /**
     * Either argument may be null here. A null info is left out when encoding, but a null OID
     * throws a NullPointerException in encodeInner.
     */
    public QcStatement(AsnObjectIdentifier oid, AsnObject statementInfo) {
        super(0x10000010);
        myStatementId = oid;
        myStatementInfo = statementInfo;
    }

    // AsnObject methods
    /**
     * Decode a QcStatement
     *
     * @param decoder A opened decoder
     * @exception AsnException Thrown if the ASN cannot be decoded
     */
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // statementId
        myStatementId = new AsnObjectIdentifier(decoder);
        // Swaps in the registered instance so that getSyntaxClass can report the expected info
        // type. An unregistered OID keeps no syntax class, and its info falls back to AsnAny.
        myStatementId = Oid.getOid(myStatementId);


        // To decode statementInfo we need to know the type of ASN.1
        // structure expected
        // So, lets check the OID and see if it is registered
        myStatementInfo = null;
        // statementInfo is optional. A tag of 0 is taken as no further element, which leaves the
        // info null.
        if (0 != decoder.tag()) {
            Class<? extends AsnObject> syntax = myStatementId.getSyntaxClass();
            if (null != syntax) {
                try {
                    // This needs a public no-argument constructor. Any reflection failure becomes
                    // an AsnException naming the OID.
                    myStatementInfo = syntax.newInstance();
                } catch (Exception e) {
                    throw new AsnException("Invalid QcStatement syntax: "
                            + myStatementId + ", " + e.getMessage());
                }
            } else {
                // We don't known what type of structure it is
                myStatementInfo = new AsnAny();
            }
            myStatementInfo.decode(decoder);
        }
    }

    /**
     * Encode the QcStatement
     *
     * @param encoder A open encoder
     * @return The number of bytes encoded
     * @exception AsnException Thrown if the ASN cannot be encoded
     */
    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        int encLen = 0;

        // Write order must match decodeInner: id first, then the optional info.
        encLen = myStatementId.encode(encoder);
        if (myStatementInfo != null) {
            encLen += myStatementInfo.encode(encoder);
        }

        return encLen;
    }

    // Public Methods

    /**
     * Gets statement information
     *
     * @return The statement information
     */
    public AsnObject getInfo() {
        return myStatementInfo;
    }

    /**
     * Gets statement OID
     *
     * @return The OID
     */
    public AsnObjectIdentifier getOid() {
        return myStatementId;
    }

    /**
     * Sets statement information
     *
     * @param info The statement information
     */
    public void setInfo(AsnObject info) {
        myStatementInfo = info;
    }

    /**
     * Sets statement OID
     *
     * @param oid The OID
     */
    public void setOid(AsnObjectIdentifier oid) {
        myStatementId = oid;
    }

    // Overrides
    /**
     * Formats this QcStatement into a string
     *
     * @return A string
     */
    public String toString() {
        String str = "QC Statement Oid=" + myStatementId;
        if (myStatementInfo != null) {
            str = str + ", " + myStatementInfo;
        }
        return str;
    }
}
