package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attributes;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

public class RsaPrivateCrtKey extends AsnObject implements RSAPrivateCrtKey {
    private static final long serialVersionUID = 579304096392854861L;
    /**
     * Cached encoding returned by toByteArray. Each setter clears it so the next call re-encodes.
     */
    protected byte[] myEncoded;
    /**
     * Defaults to rsaEncryption. Only the PrivateKeyInfo constructor and PKCS#8 decoding replace
     * it, which keeps an RSASSA-PSS identifier when re-encoding.
     */
    protected AlgorithmId myAlgorithm = AlgorithmId.theRsaEncryption;
    protected RsaPrivateKeyPkcs1 myKey;
    protected static final String theAlgorithm = "RSA";
    protected static final String theFormat = "PKCS#8";

    public RsaPrivateCrtKey() {
        super(Asn.theTagSequence);
        myKey = new RsaPrivateKeyPkcs1();
    }

    public RsaPrivateCrtKey(RSAPrivateCrtKey key) {
        super(Asn.theTagSequence);
        myKey = new RsaPrivateKeyPkcs1(key);
    }

    public RsaPrivateCrtKey(PrivateKeyInfo pki) throws AsnException {
        super(Asn.theTagSequence);

        AsnObjectIdentifier oid = pki.getAlgorithm().getOid();
        // Only rsaEncryption and RSASSA-PSS identifiers are accepted. Anything else throws before
        // any field is set.
        if (!(Oid.theRsaEncryption.equals(oid) || Oid.theRsaSsaPss.equals(oid))) {
            throw new AsnException("RsaPrivateCrtKey: Not an RSA key: "
                    + pki.getAlgorithm());
        }

        myAlgorithm = pki.getAlgorithm();
        myKey = new RsaPrivateKeyPkcs1(pki.getKey().getValue());
    }

    public RsaPrivateCrtKey(byte[] ba) throws AsnException {
        super(Asn.theTagSequence);
        // The input bytes are cached before decoding. For PKCS#8 input they remain the cached
        // encoding, so toByteArray returns them unchanged.
        myEncoded = ba;
        decode(new DerDecode(new ByteArrayInputStream(ba, 0, ba.length)));
    }

    @Override
    public void decodeInner(DerDecode der) throws AsnException {
        AsnEnumInteger version = new AsnEnumInteger(der);
        AsnOctetString key;

        if (der.isTag(2)) { // PKCS#1 RSAPrivateKey: integers follow the version directly
            myKey = new RsaPrivateKeyPkcs1();
            // The cached input is PKCS#1 here, so it moves to the inner key and the outer cache is
            // cleared. toByteArray then builds the PKCS#8 form.
            myKey.myEncoded = myEncoded;
            myEncoded = null;
            myKey.myVersion = version;
            myKey.myModulus = new AsnInteger(der);
            myKey.myPublicExponent = new AsnInteger(der);
            myKey.myPrivateExponent = new AsnInteger(der);
            myKey.myPrime1 = new AsnInteger(der);
            myKey.myPrime2 = new AsnInteger(der);
            myKey.myExponent1 = new AsnInteger(der);
            myKey.myExponent2 = new AsnInteger(der);
            myKey.myCoefficient = new AsnInteger(der);
        } else {
            // In PKCS#8 an AlgorithmIdentifier follows the version instead of an INTEGER; this is
            // how the two layouts are told apart.
            myAlgorithm = new AlgorithmId(der);
            key = new AsnOctetString(der);
            // Attributes are read only to step past them; the value is not stored.
            if (der.isTag(1342177280)) {
                Attributes attributes = new Attributes();
                attributes.decodeEx(der, 1342177280);
            }

            myKey = new RsaPrivateKeyPkcs1(key.getValue());
        }
    }

    @Override
    public int encodeInner(DerEncode der) throws AsnException {
        // Always encodes as PKCS#8, whatever layout was decoded.
        PrivateKeyInfo pki = getPrivateKeyInfo();

        return pki.encodeInner(der);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RSAPrivateCrtKey)) {
            return false;
        }

        // Compares the getEncoded bytes of both keys, so equality needs identical encodings,
        // including the algorithm identifier.
        byte[] pkcs8Encoded = getEncoded();
        byte[] theirsPkcs8Encoded = ((RSAPrivateCrtKey)o).getEncoded();
        return Arrays.equals(pkcs8Encoded, theirsPkcs8Encoded);
    }

    /**
     * Returns the name of the algorithm.
     * Identifies the algorithm associated to with this key object.
     */
    @Override
    public String getAlgorithm() {
        return theAlgorithm;
    }

    /**
     * Returns the CRT coefficient, or null if it is undefined.
     * <code>0 <= this.getCrtCoefficient() < getModulus().</code>
     */
    @Override
    public BigInteger getCrtCoefficient() {
        // Each component getter returns null while its component is unset.
        return myKey.myCoefficient != null ? myKey.myCoefficient.getInt() : null;
    }

    /* Returns the DER-encoded representation of the key. */
    @Override
    public byte[] getEncoded() {
        try {
            // Returns null when encoding fails, since getEncoded from the Key interface declares
            // no checked exception.
            byte[] encoded = toByteArray();
            return encoded != null ? encoded.clone() : null;
        } catch (AsnException e) {
        }
        return null;
    }

    public RsaPrivateKeyPkcs1 getPkcs1() {
        return myKey;
    }

    public PrivateKeyInfo getPrivateKeyInfo() throws AsnException {
        PrivateKeyInfo pki;

        // Wraps the PKCS#1 encoding of myKey in an octet string under myAlgorithm. No attributes
        // are included.
        pki = new PrivateKeyInfo(myAlgorithm, new AsnOctetString(myKey
                .toByteArray()));

        return pki;
    }

    /**
     * Returns the name of the encoding format.
     *
     * Provides the name of the encoding format associated with this key.
     *
     * Returns an ASCII representation of the encoding format.
     */
    @Override
    public String getFormat() {
        return theFormat;
    }

    /**
     * Returns the modulus, or null if it is undefined.
     * <code>0 < this.getModulus().</code>
     */
    @Override
    public BigInteger getModulus() {
        return myKey.myModulus != null ? myKey.myModulus.getInt() : null;
    }

    /**
     * Returns the CRT exponent for prime P, or null if it is undefined.
     * <code>0 <= this.getPrimeExponentP() < getPrimeP().</code>
     */
    @Override
    public BigInteger getPrimeExponentP() {
        return myKey.myExponent1 != null ? myKey.myExponent1.getInt() : null;
    }

    /**
     * Returns the CRT exponent for prime Q, or null if it is undefined.
     * <code>0 <= this.getPrimeExponentQ() < getPrimeQ().</code>
     */
    @Override
    public BigInteger getPrimeExponentQ() {
        return myKey.myExponent2 != null ? myKey.myExponent2.getInt() : null;
    }

    /**
     * Returns the prime P, or null if it is undefined.
     * <code>1 < this.getPrimeP() <= getModulus() -1.</code>
     */
    @Override
    public BigInteger getPrimeP() {
        return myKey.myPrime1 != null ? myKey.myPrime1.getInt() : null;
    }

    /**
     * Returns the prime Q, or null if it is undefined.
     * <code>1 < this.getPrimeQ() <= this.getModulus() -1.</code>
     */
    @Override
    public BigInteger getPrimeQ() {
        return myKey.myPrime2 != null ? myKey.myPrime2.getInt() : null;
    }

    /**
     * Returns the private exponent, or null if it is undefined.
     * <code>0 < this.getPrivateExponent() <= getModulus() -1.</code>
     */
    @Override
    public BigInteger getPrivateExponent() {
        return myKey.myPrivateExponent != null ? myKey.myPrivateExponent.getInt() : null;
    }

    /**
     * Returns the public exponent, or null if it is undefined.
     * <code>0 < this.getPublicExponent() <= getModulus() -1.</code>
     */
    @Override
    public BigInteger getPublicExponent() {
        return myKey.myPublicExponent != null ? myKey.myPublicExponent.getInt() : null;
    }

    public void setCrtCoefficient(BigInteger crtCoefficient) {
        myEncoded = null;
        myKey.setCoefficient(new AsnInteger(crtCoefficient));
    }

    public void setModulus(BigInteger modulus) {
        myEncoded = null;
        myKey.setModulus(new AsnInteger(modulus));
    }

    public void setPrimeExponentP(BigInteger primeExponentP) {
        myEncoded = null;
        myKey.setExponent1(new AsnInteger(primeExponentP));
    }

    public void setPrimeExponentQ(BigInteger primeExponentQ) {
        myEncoded = null;
        myKey.setExponent2(new AsnInteger(primeExponentQ));
    }

    public void setPrimeP(BigInteger primeP) {
        myEncoded = null;
        myKey.setPrime1(new AsnInteger(primeP));
    }

    public void setPrimeQ(BigInteger primeQ) {
        myEncoded = null;
        myKey.setPrime2(new AsnInteger(primeQ));
    }

    public void setPrivateExponent(BigInteger privateExponent) {
        myEncoded = null;
        myKey.setPrivateExponent(new AsnInteger(privateExponent));
    }

    public void setPublicExponent(BigInteger publicExponent) {
        myEncoded = null;
        myKey.setPublicExponent(new AsnInteger(publicExponent));
    }

    @Override
    public byte[] toByteArray() throws AsnException {
        // The encoding is built once and reused until a setter clears myEncoded.
        if (myEncoded == null) {
            myEncoded = super.toByteArray();
        }
        return myEncoded;
    }

    @Override
    public String toString() {
        return myKey.toString();
    }

} // RsaPrivateCrtKey
