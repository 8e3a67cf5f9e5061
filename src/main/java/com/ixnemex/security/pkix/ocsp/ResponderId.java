/*
 * Identifies an OCSP responder either by distinguished name or by a SHA-1 hash of its public key,
 * encoded as a CHOICE whose alternative is picked by which explicit tag is used. The setters keep
 * the two fields mutually exclusive, and encode writes whichever one is set, preferring the name.
 * Decode inspects the next tag to pick the alternative and records it in myTag.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Name;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

/**
    Identifies the responder who signed the OCSP BasicResponse.

<pre>
ResponderId ::= CHOICE {
    byName      [1] EXPLICIT    Name,
    byKey       [2] EXPLICIT    KeyHash }

KeyHash ::= OCTET STRING --SHA-1 hash of responder's public key
--(excluding the tag and length fields)
</pre>

  @see com.ixnemex.security.pkix.ocsp.ResponseData
  @see com.ixnemex.security.pkix.ocsp.KeyHash
  @see com.ixnemex.security.pkix.ocsp.BasicOCSPResponse
 */

public class ResponderId extends AsnObject {

    protected Name myByName;
    protected AsnOctetString myByKey;

    /**
     * The default tag is the byName alternative; the key-hash constructors keep it, since
     * setKeyHash does not change myTag.
     */
    public ResponderId() {
        super(0x50000001);
    }
    public ResponderId(byte[] hash) {
        this();
        setKeyHash(hash);
    }
    public ResponderId(int tag) {
        super(tag);
    }
    protected ResponderId(int tag, byte[] value) {
        super(tag, value);
    }
    /**
       Construct from a DER encoded input stream.
    */
    public ResponderId(DerDecode d) throws AsnException {
        this();
        decode(d);
    }
    public ResponderId(Name n) {
        this();
        setName(n);
    }
    public ResponderId(PublicKey k) {
        this();
        setKeyHash(k);
    }
    public void decode(DerDecode d) throws AsnException {
        if(d.isTag(0x50000001)) {
            myByName = new Name();
            myByName.decodeExplicit(d, 0x50000001);
            myTag = 0x50000001;
        } else if(d.isTag(0x50000002)) {
            myByKey = new AsnOctetString();
            myByKey.decodeExplicit(d, 0x50000002);
            myTag = 0x50000002;
        } else {
            throw new AsnException("Illegal CHOICE.");
        }
    }
    /**
     * With neither field set nothing is written and 0 is returned.
     */
    public int encode(DerEncode e) throws AsnException {
        int l = 0;
        if(myByName != null) {
            l += myByName.encodeExplicit(e, 0x50000001);
        } else if(myByKey != null) {
            l += myByKey.encodeExplicit(e, 0x50000002);
        }
        return l;
    }
    public byte[] getKeyHash() {
        if(myByKey == null) {
            return null;
        }
        return myByKey.getValue();
    }
    public Name getName() {
        return myByName;
    }
    public void setKeyHash(byte[] hash) {
        myByKey = new AsnOctetString(hash);
        myByName = null;
    }
    /**
     * The hash covers the full getEncoded() bytes of the key, and SHA-1 always yields 20 bytes.
     * Setting the hash clears any name, so encode emits the key alternative.
     */
    public void setKeyHash(PublicKey k) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            myByKey = new AsnOctetString(md.digest(k.getEncoded()));
            myByName = null;
        } catch(NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform.
            throw new Error(e.toString());
        }
    }
    /**
     * Clears the key hash and resets myTag, so the name alternative is both recorded and encoded.
     */
    public void setName(Name n) {
        myByName = n;
        myByKey = null;
        myTag = 0x50000001;

    }
    /**
     * Shows <incomplete> when neither alternative is set; if both were set, the key hash wins here
     * while encode prefers the name.
     */
    public String toString() {
        String s = "<incomplete>";
        if(myByName != null) {
            s = "byName: "+myByName.toString();
        }
        if(myByKey != null) {
            s = "byKey: "+myByKey.toString();
        }
        return s;
    }

}
