/*
 * Models an OCSP response: a status code plus optional response bytes that carry a
 * BasicOCSPResponse under the basic response type. Decoding reads the status and then reads the
 * response bytes only if their explicit tag follows; encoding writes them in the same order.
 * Setting a non-successful status discards any response bytes, so calling setResponse and then
 * setting a failing status leaves no response.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
OCSPResponse message.

<pre>
OCSPResponse ::= SEQUENCE {
	responseStatus	OCSPResponseStatus,
	responseBytes	[0] EXPLICIT ResponseBytes OPTIONAL
}
</pre>


*/

public class OCSPResponse extends AsnObject {
    protected OCSPResponseStatus myResponseStatus;
    protected ResponseBytes myResponseBytes;
    static {
        new OCSP();
    }

    public OCSPResponse() {
        super(Asn.theTagSequence);
    }

    /**
       Construct with the specified tag.
    */
    public OCSPResponse(int tag) {
        super(tag);
    }

    /**
       Construct with the specified tag and value.
    */
    protected OCSPResponse(int tag, byte[] value) {
        super(tag, value);
    }

    /**
       Construct from a DER encoded input stream.
    */
    public OCSPResponse(DerDecode d) throws AsnException {
        this();
        decode(d);
    }
    public void decodeInner(DerDecode d) throws AsnException {
        myResponseStatus = new OCSPResponseStatus(d);
        if(d.isTag(0x50000000)) {
            myResponseBytes = new ResponseBytes();
            myResponseBytes.decodeExplicit(d, 0x50000000);
        }
    }
    /**
     * The status must be set first: the default constructor leaves it null and it is written
     * without a check.
     */
    public int encodeInner(DerEncode e) throws AsnException {
        int l = 0;
        l += myResponseStatus.encode(e);
        if(myResponseBytes != null) {
            l += myResponseBytes.encodeExplicit(e, 0x50000000);
        }
        return l;
    }

    public BasicOCSPResponse getResponse() throws AsnException {
        return (myResponseBytes != null) ? myResponseBytes.getResponse() : null;
    }
    public OCSPResponseStatus getResponseStatus() {
        return myResponseStatus;
    }

    /**
     * A non-null response is wrapped with the basic response type; null clears the response bytes.
     */
    public void setResponse(BasicOCSPResponse r) throws AsnException {
        if(r != null) {
            myResponseBytes = new ResponseBytes();
            myResponseBytes.setResponse(r);
            myResponseBytes.setResponseType(OCSP.theBasic);
        } else {
            myResponseBytes = null;
        }
    }

    /**
     * The value goes through OCSPResponseStatus.setEnum, which throws RuntimeException for
     * anything outside 0 to 6 and for the unused 4.
     */
    public void setResponseStatus(int i) {
        OCSPResponseStatus rs = new OCSPResponseStatus();
        rs.setEnum(i);
        setResponseStatus(rs);
    }

    public void setResponseStatus(OCSPResponseStatus s) {
        myResponseStatus = s;
        // For example status 3 (tryLater) drops a previously set response, while 0 keeps it.
        if(s.getEnum() != 0) {
            myResponseBytes = null;
        }
    }

    @Override
    public String toString() {
        String s = "";
        s += "\nresponseStatus: "+myResponseStatus;
        if(myResponseBytes != null) {
            s += "\nresponseBytes: "+myResponseBytes;
        }
        return s;
    }
}
