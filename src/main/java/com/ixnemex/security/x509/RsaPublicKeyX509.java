/*
 * Holds an RSA public key as a DER SEQUENCE made of an AlgorithmId and a BIT STRING whose contents
 * are a nested SEQUENCE of the modulus and the public exponent. Decoding reads the algorithm id,
 * then parses the bit string's bytes into RsaPublicKeyPart. Encoding does the reverse: it
 * serializes the nested part to bytes and wraps them in a bit string. The DER bytes are cached in
 * myEncoded, kept when the key is built from bytes and otherwise produced on the first getEncoded
 * call. Equality and hashing use only the modulus and the exponent.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

public class RsaPublicKeyX509 extends AsnObject implements RSAPublicKey {

    private static final long serialVersionUID = 4560986587351633888L;

    /**
     * Stays null after the no-arg constructor or when a null is passed in; encodeInner then writes
     * rsaEncryption and stores it here.
     */
    private AlgorithmId myAlgId;

    /**
     * Stays null after the no-arg constructor, and the getters dereference it without a check, so
     * a constructor or decodeInner must fill it first.
     */
    private RsaPublicKeyPart myRsaPublicKeyPart = null;

    protected static final String theAlgorithm = "RSA";

    /**
     * Cached DER form of the whole key; decodeInner clears it and getEncoded fills it lazily.
     */
    private byte[] myEncoded;

    /**
     * Inner SEQUENCE of two INTEGERs, modulus first and then exponent; decodeInner and encodeInner
     * must keep that order.
     */
    private static class RsaPublicKeyPart extends AsnObject {
        private AsnInteger myModulus;

        private AsnInteger myPublicExponent;

        /**
         * Treats the whole array as one SEQUENCE; the outer decodeInner passes the bit string's
         * contents here.
         */
        public RsaPublicKeyPart(byte[] encoded)
        		throws AsnException
        {
            super(Asn.theTagSequence);
            decode(new DerDecode(new ByteArrayInputStream(encoded, 0, encoded.length)));
        }

        public RsaPublicKeyPart(DerDecode decoded)
        		throws AsnException
        {
            super(Asn.theTagSequence);

            decode(decoded);
        }

        public RsaPublicKeyPart(BigInteger modulus, BigInteger publicExponent) {
            super(Asn.theTagSequence);
            myModulus = new AsnInteger(modulus);
            myPublicExponent = new AsnInteger(publicExponent);
        }

        @Override
        public void decodeInner(DerDecode decoder) throws AsnException {
             myModulus = new AsnInteger(decoder);
             myPublicExponent = new AsnInteger(decoder);
        }

        @Override
        public int encodeInner(DerEncode encoder) throws AsnException {
            // The result is the sum of the byte counts returned by both encode calls.
            int len = myModulus.encode(encoder);
            len += myPublicExponent.encode(encoder);
            return len;
        }
    }

    public RsaPublicKeyX509()
    {
        super(Asn.theTagSequence);
    }

    public RsaPublicKeyX509(byte[] encoded)
    		throws AsnException
    {
        super(Asn.theTagSequence);

        // decode runs decodeInner, which sets myEncoded to null, so the cache can only be stored
        // after this line or it would be wiped.
        decode(new DerDecode(new ByteArrayInputStream(encoded, 0, encoded.length)));
        myEncoded = encoded;
    }

    public RsaPublicKeyX509(BigInteger modulus, BigInteger publicExponent) {
        super(Asn.theTagSequence);
        myAlgId = AlgorithmId.theRsaEncryption;
        myRsaPublicKeyPart = new RsaPublicKeyPart(modulus, publicExponent);
    }

    /**
     * Copies only the modulus and the exponent, so the source key's own algorithm parameters are
     * not carried over; the id becomes rsaEncryption.
     */
    public RsaPublicKeyX509(RSAPublicKey rsaPublicKey) {
        this(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
    }
    
    public RsaPublicKeyX509(AlgorithmId algId, BigInteger modulus, BigInteger publicExponent) {
        super(Asn.theTagSequence);
        myAlgId = algId;
        myRsaPublicKeyPart = new RsaPublicKeyPart(modulus, publicExponent);
    }

    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // Freshly decoded content replaces the earlier state, so a cached encoding from before
        // would be stale.
        myEncoded = null;
        myAlgId = new AlgorithmId(decoder);
        AsnBitString asnBitStr = new AsnBitString(decoder);
        // The bit string's value is itself DER, so it is parsed as a separate byte array rather
        // than read from the outer decoder.
        myRsaPublicKeyPart = new RsaPublicKeyPart(asnBitStr.getValue());
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        if (myAlgId == null) {
            myAlgId = AlgorithmId.theRsaEncryption;
        }
        int i = myAlgId.encode(encoder);
        // The nested SEQUENCE has to be complete as bytes before it can become bit string content,
        // so it is encoded on its own rather than written into encoder.
        byte[] inner = myRsaPublicKeyPart.toByteArray();
        AsnBitString asnBitStr = new AsnBitString(inner);
        i += asnBitStr.encode(encoder);
        return i;
    }


    @Override
    public String getAlgorithm() {
        return theAlgorithm;
    }


    @Override
    public byte[] getEncoded() {
        // If encoding throws, the field stays null and null is returned, so the next call tries
        // again.
        if (myEncoded == null) {
            try {
                myEncoded = toByteArray();
            }
            catch (AsnException e) {
                /* Fall through and return null */
            }
        }
        return myEncoded;
    }


    /**
     * Returns only the nested modulus/exponent SEQUENCE, without the algorithm id or the bit
     * string wrapper; it is not cached and gives null on failure.
     */
    public byte[] getEncodedKey() {
        try {
            return myRsaPublicKeyPart.toByteArray();
        }
        catch (AsnException e) {
            return null;
        }
    }


    @Override
    public String getFormat() {
        return "X.509";
    }


    @Override
    public BigInteger getModulus() {
        // Checks the AsnInteger rather than myRsaPublicKeyPart, so a part decoded without a
        // modulus gives null here.
        if (null != myRsaPublicKeyPart.myModulus) {
            return myRsaPublicKeyPart.myModulus.getInt();
        }
        else {
            return null;
        }
    }

    @Override
    public BigInteger getPublicExponent() {
        if (null != myRsaPublicKeyPart.myPublicExponent) {
            return myRsaPublicKeyPart.myPublicExponent.getInt();
        }
        else {
            return null;
        }
    }

    /**
     * Accepts any RSAPublicKey and ignores the algorithm id and the encoding, so two keys with
     * equal modulus and exponent but different AlgorithmIds compare equal. A null on both sides
     * counts as a match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RSAPublicKey)) {
            return false;
        }
        RSAPublicKey pubKey = (RSAPublicKey)obj;
        boolean exp = false, mod = false;
        if (this.getPublicExponent() != null) {
            if (this.getPublicExponent().equals(pubKey.getPublicExponent())) {
                exp = true;
            }
        }
        else {
            if (pubKey.getPublicExponent() == null) {
                exp = true;
            }
        }
        if (this.getModulus() != null) {
            if (this.getModulus().equals(pubKey.getModulus())) {
                mod = true;
            }
        }
        else {
            if (pubKey.getModulus() == null) {
                mod = true;
            }
        }
        return exp && mod;
    }

    @Override
    public int hashCode() {
        BigInteger mod = this.getModulus();
        BigInteger exp = this.getPublicExponent();
        // Uses the same two values as equals, with null as 0; for example, modulus hash 7 and
        // exponent hash 3 give 7*31+3 = 220.
        return (mod == null ? 0 : mod.hashCode()) * 31 + (exp == null ? 0 : exp.hashCode());
    }

    @Override
    public String toString() {
        if (this.myRsaPublicKeyPart != null) {
            // Produces the algorithm id, then "=#" and the modulus, then ",#" and the exponent,
            // each formatted by AsnInteger.toString(16).
            return this.myAlgId + "=#" + this.myRsaPublicKeyPart.myModulus.toString(16) + ",#" + this.myRsaPublicKeyPart.myPublicExponent.toString(16);
        }
        return "";
    }

    /**
     * A null key gives null and an instance of this class is returned as the same object. Any
     * other RSAPublicKey is copied by modulus and exponent, and any other key type throws
     * IllegalArgumentException.
     */
    public static RsaPublicKeyX509 getKeyInstance(PublicKey key) {
        if (key == null) {
            return null;
        }
        else if (key instanceof RsaPublicKeyX509) {
            return (RsaPublicKeyX509) key;
        }
        else if (key instanceof RSAPublicKey) {
            return new RsaPublicKeyX509((RSAPublicKey)key);
        }
        else {
            throw new IllegalArgumentException("Cannot handle RSA keys of type " + key.getClass().getName());
        }
    }
}
