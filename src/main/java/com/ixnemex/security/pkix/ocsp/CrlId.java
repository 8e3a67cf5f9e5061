/*
 * Holds the optional crlUrl, crlNum and crlTime parts of an OCSP crlID value and converts them to
 * and from DER. Decoding and encoding walk the three fields in the same fixed order, each wrapped
 * in its own explicit context tag, and any field that is null is left out. Getters unwrap the
 * ASN.1 holders into String, BigInteger and Date, returning null for an absent field. Setters
 * build fresh holders from plain Java values.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.math.BigInteger;
import java.util.Date;

/**
    The crlID extension allows more efficient retrieval of CRLs
    for OCSP.

<pre>
CrlID ::= SEQUENCE {
	crlUrl	[0] EXPLICIT	IA5String	OPTIONAL,
	crlNum	[1] EXPLICIT	INTEGER		OPTIONAL,
	crlTime [2] EXPLICIT	GeneralizedTime	OPTIONAL
}
</pre>
*/

public class CrlId extends AsnObject implements AsnArrayElem {
    protected AsnString myCrlUrl;
    protected AsnInteger myCrlNum;
    protected AsnTime myCrlTime;

    /**
     * The default tag is a SEQUENCE, matching the CrlID definition; the int constructor lets a
     * caller wrap the value under another tag.
     */
    public CrlId() {
        super(Asn.theTagSequence);
    }
    public CrlId(int tag) {
        super(tag);
    }
    public CrlId(DerDecode d) throws AsnException {
        this();
        this.decode(d);
    }
    /**
     * Each field is probed once, in turn, and read only if the next tag matches, so a field absent
     * from the input stays null. The order url, num, time matters: an earlier field that appears
     * after a later one is not checked again.
     */
    public void decodeInner(DerDecode d) throws AsnException {
        if(d.isTag(0x40000000)) {
            myCrlUrl = new AsnString(22);
            myCrlUrl.decodeExplicit(d, 0x40000000);
        }
        if(d.isTag(0x40000001)) {
            myCrlNum = new AsnInteger();
            myCrlNum.decodeExplicit(d, 0x40000001);
        }
        if(d.isTag(0x40000002)) {
            myCrlTime = new AsnTime(24);
            myCrlTime.decodeExplicit(d, 0x40000002);
        }
    }
    /**
     * Returns the summed length of the fields written; with all three null nothing is written and
     * the result is 0.
     */
    public int encodeInner(DerEncode e) throws AsnException {
        int l = 0;
        if(myCrlUrl != null) {
            l += myCrlUrl.encodeExplicit(e, 0x40000000);
        }
        if(myCrlNum != null) {
            l += myCrlNum.encodeExplicit(e, 0x40000001);
        }
        if(myCrlTime != null) {
            l += myCrlTime.encodeExplicit(e, 0x40000002);
        }
        return l;
    }
    public BigInteger getCrlNum() {
        if(myCrlNum == null) {
            return null;
        }
        return myCrlNum.getInt();
    }
    public Date getCrlTime() {
        if(myCrlTime == null) {
            return null;
        }
        return myCrlTime.getTime();
    }
    public String getCrlUrl() {
        if(myCrlUrl == null) {
            return null;
        }
        return myCrlUrl.getString();
    }
    public void setCrlNum(BigInteger i) {
        myCrlNum = new AsnInteger(i);
    }
    public void setCrlTime(Date d) {
        myCrlTime = new AsnTime(24, d);
    }
    public void setCrlUrl(String s) {
        myCrlUrl = new AsnString(22, s);
    }
    public String toString() {
        String s = "";
        if(myCrlUrl != null) {
            s += "crlUrl: "+myCrlUrl.toString()+" ";
        }
        if(myCrlNum != null) {
            s += "crlNum: "+myCrlNum.toString()+" ";
        }
        if(myCrlTime != null) {
            s += "crlTime: "+myCrlTime.toString()+" ";
        }
        return s;
    }

}
