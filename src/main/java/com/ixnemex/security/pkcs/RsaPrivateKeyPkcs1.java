package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

/**
 ASN.1 definition:
 RsaPrivateKeyPkcs1 ::=
 SEQUENCE {
 version                   Version,
 modulus                   INTEGER,          -- n
 publicExponent            INTEGER,          -- e
 privateExponent           INTEGER,          -- d
 prime1                    INTEGER,          -- p
 prime2                    INTEGER,          -- q
 exponent1                 INTEGER,          -- d mod (p-1)
 exponent2                 INTEGER,          -- d mod (q-1)
 coefficient               INTEGER,          -- CRT coefficient: inverse of q mod p
 }
 */
public class RsaPrivateKeyPkcs1 extends AsnObject {
    /**
     * the RSA private key's version, in ASN.1 the following:<br>
     * &nbsp;&nbsp;INTEGER {two-prime(0), multi(1)} <br>
     * (CONSTRAINED BY {{ Version_rsa_multi EXPLICIT DEFINED BY version }})
     * version.
     */
    protected static final int theVersion = 0;

    /**
     * Cached DER encoding that toByteArray returns. Each setter clears it so the next call
     * re-encodes from the fields.
     */
    protected byte[] myEncoded;

    /**
     * the RSA private key's version, in ASN.1 the following:<br>
     * &nbsp;&nbsp;INTEGER {two-prime(0), multi(1)} <br>
     * (CONSTRAINED BY {{ Version_rsa_multi EXPLICIT DEFINED BY version }})
     */
    protected AsnEnumInteger myVersion;

    /**  in ASN.1 the following: <br>
     * &nbsp;&nbsp; n INTEGER
     */
    protected AsnInteger myModulus;

    /**
     * in ASN.1 the following: <br>
     *&nbsp;&nbsp; e INTEGER
     */
    protected AsnInteger myPublicExponent;

    /**
     * in ASN.1 the following: <br>
     * &nbsp;&nbsp;d INTEGER
     */
    protected AsnInteger myPrivateExponent;

    /**
     * in ASN.1 the following: <br>
     * &nbsp;&nbsp;p INTEGER
     */
    protected AsnInteger myPrime1;

    /**
     * in ASN.1 the following: <br>
     * &nbsp;&nbsp;q INTEGER
     */
    protected AsnInteger myPrime2;

    /**
     * in ASN.1 the following: <br>
     * &nbsp;&nbsp;d mod (p-1) INTEGER
     */
    protected AsnInteger myExponent1;

    /**
     * in ASN.1 the following: <br>
     * &nbsp;&nbsp;d mod (q-1) INTEGER
     */

    protected AsnInteger myExponent2;

    /**
     * in ASN.1 the following: <br>
     * &nbsp;&nbsp;coefficient INTEGER
     */
    protected AsnInteger myCoefficient;

    /**
     * create an empty ASN.1 Private Key Info.
     */
    public RsaPrivateKeyPkcs1() {
        // Every field stays null until set or decoded, so this instance cannot be encoded until
        // all eight integers are present.
        super(Asn.theTagSequence);
    }

    /**
     * create an ASN.1 Private Key Info from a private key.
     *
     * @param privateKey the private key to use in creation of the info.
     */
    public RsaPrivateKeyPkcs1(RSAPrivateCrtKey privateKey) {
        // The version is left null here. encodeInner fills in the two-prime value 0 the first time
        // the key is encoded.
        super(Asn.theTagSequence);
        myModulus = new AsnInteger(privateKey.getModulus());
        myPublicExponent = new AsnInteger(privateKey.getPublicExponent());
        myPrivateExponent = new AsnInteger(privateKey.getPrivateExponent());
        myPrime1 = new AsnInteger(privateKey.getPrimeP());
        myPrime2 = new AsnInteger(privateKey.getPrimeQ());
        myExponent1 = new AsnInteger(privateKey.getPrimeExponentP());
        myExponent2 = new AsnInteger(privateKey.getPrimeExponentQ());
        myCoefficient = new AsnInteger(privateKey.getCrtCoefficient());
    }

    /**
     * Construct an instance of ASN.1 Private Key Info from DER encoded binary
     * data.
     *
     * @param encoded binary representation of this ASN.1 object.
     *
     * @throws AsnException Error parsing the Asn.1 data elements.
     */
    public RsaPrivateKeyPkcs1(byte[] encoded) throws AsnException {
        super(Asn.theTagSequence);
        // The caller's array is kept as the cache without a copy, so toByteArray returns exactly
        // these bytes without re-encoding. Later changes to the caller's array show up there too.
        myEncoded = encoded;
        decode(new DerDecode(encoded));
    }

    /**
     * Construct an instance of ASN.1 Private Key Info from DER encoded binary
     * data.
     *
     * @param decoder provides decoding to ASN.1 Data Element structures.
     *
     * @throws AsnException Error parsing the Asn.1 data elements.
     * @see DerDecode
     */
    public RsaPrivateKeyPkcs1(DerDecode decoder) throws AsnException {
        // Unlike the byte[] constructor, this leaves the cache empty, so the first toByteArray
        // re-encodes from the decoded fields.
        super(Asn.theTagSequence);
        decode(decoder);
    }

    /**
     * Decode the binary data to create the ASN.1 Object data elements.
     *
     * @param decoder provides decoding to ASN.1 Data Element structures.
     *
     * @throws AsnException Error parsing the Asn.1 data elements.
     */
    public void decodeInner(DerDecode decoder) throws AsnException {
        // The fields must be read in the SEQUENCE order of the ASN.1 definition. Swapping any two
        // would silently assign, for example, p to q.
        myVersion = new AsnEnumInteger(decoder);
        myModulus = new AsnInteger(decoder);
        myPublicExponent = new AsnInteger(decoder);
        myPrivateExponent = new AsnInteger(decoder);
        myPrime1 = new AsnInteger(decoder);
        myPrime2 = new AsnInteger(decoder);
        myExponent1 = new AsnInteger(decoder);
        myExponent2 = new AsnInteger(decoder);
        myCoefficient = new AsnInteger(decoder);
    }

    /**
     * Generate the binary ASN.1 Object representation.
     *
     * @param encoder to receive the encoding of this ASN.1 object.
     *
     * @throws AsnException Error converting the Asn.1 to DER encoding.
     *
     * @return s the length of the encoding.
     */
    public int encodeInner(DerEncode encoder) throws AsnException {
        int l;

        // A key built from fields or from an RSAPrivateCrtKey has no version yet. It defaults to 0
        // (two-prime), and the field is set permanently.
        if (myVersion == null) {
            myVersion = new AsnEnumInteger(theVersion);
        }

        // The write order must match decodeInner. Every integer must be non-null here, otherwise
        // encoding fails with a NullPointerException.
        l = myVersion.encode(encoder);
        l += myModulus.encode(encoder);
        l += myPublicExponent.encode(encoder);
        l += myPrivateExponent.encode(encoder);
        l += myPrime1.encode(encoder);
        l += myPrime2.encode(encoder);
        l += myExponent1.encode(encoder);
        l += myExponent2.encode(encoder);
        l += myCoefficient.encode(encoder);
        return l;
    }

    /**
     * Simple recursive method to compare two ASN.1 objects and determine if
     * their content is the same.
     *
     * @param obj the ASN.1 object to compare for similarity.
     *
     * @return true if the object and this object have the same ASN.1 content.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RsaPrivateKeyPkcs1)) {
            return false;
        }

        // Equality compares the DER encodings. As a side effect, both objects cache their
        // encodings and get a default version.
        try {
            return Arrays.equals(toByteArray(),
                                 ((RsaPrivateKeyPkcs1)obj).toByteArray());
        } catch (AsnException e) {
        }
        // An object that cannot be encoded, such as one with unset fields, is never equal to
        // another instance.
        return false;
    }

    /**
     * Set the Private Modulus
     *
     * @param modulus valid ASN.1 Integer.
     *
     * @see #myModulus
     */
    public void setModulus(AsnInteger modulus) {
        myEncoded = null;
        myModulus = modulus;
    }

    /**
     * Set the Private Public Exponent
     *
     * @param exp valid ASN.1 Integer.
     *
     * @see #myPublicExponent
     */
    public void setPublicExponent(AsnInteger exp) {
        myEncoded = null;
        myPublicExponent = exp;
    }

    /**
     * Set the Private Exponent
     *
     * @param exp valid ASN.1 Integer.
     *
     * @see #myPrivateExponent
     */
    public void setPrivateExponent(AsnInteger exp) {
        myEncoded = null;
        myPrivateExponent = exp;
    }

    /**
     * Set the Prime1 value
     *
     * @param prime valid ASN.1 Integer.
     *
     * @see #myPrime1
     */
    public void setPrime1(AsnInteger prime) {
        myEncoded = null;
        myPrime1 = prime;
    }

    /**
     * Set the Prime2 value
     *
     * @param prime valid ASN.1 Integer.
     *
     * @see #myPrime2
     */
    public void setPrime2(AsnInteger prime) {
        myEncoded = null;
        myPrime2 = prime;
    }

    /**
     * Set the Exponent1 value
     *
     * @param exp valid ASN.1 Integer.
     *
     * @see #myExponent1
     */
    public void setExponent1(AsnInteger exp) {
        myEncoded = null;
        myExponent1 = exp;
    }

    /**
     * Set the Exponent2 value
     *
     * @param exp valid ASN.1 Integer.
     *
     * @see #myExponent2
     */
    public void setExponent2(AsnInteger exp) {
        myEncoded = null;
        myExponent2 = exp;
    }

    /**
     * Set the Coefficient value
     *
     * @param coeff valid ASN.1 Integer.
     *
     * @see #myCoefficient
     */
    public void setCoefficient(AsnInteger coeff) {
        myEncoded = null;
        myCoefficient = coeff;
    }

    /**
     * Get modulus.
     *
     * @see #myModulus
     */
    public AsnInteger getModulus() {
        return myModulus;
    }

    /**
     * Get public exponents.
     *
     * @see #myPublicExponent
     */
    public AsnInteger getPublicExponent() {
        return myPublicExponent;
    }

    /**
     * Get private exponents.
     *
     * @see #myPrivateExponent
     */
    public AsnInteger getPrivateExponent() {
        return myPrivateExponent;
    }

    /**
     * Get prime1.
     *
     * @see #myPrime1
     */
    public AsnInteger getPrime1() {
        return myPrime1;
    }

    /**
     * Get prime2.
     *
     * @see #myPrime2
     */
    public AsnInteger getPrime2() {
        return myPrime2;
    }

    /**
     * Get exponent1.
     *
     * @see #myExponent1
     */
    public AsnInteger getExponent1() {
        return myExponent1;
    }

    /**
     * Get exponent2.
     *
     * @see #myExponent2
     */
    public AsnInteger getExponent2() {
        return myExponent2;
    }

    /**
     * Get coefficient.
     *
     * @see #myCoefficient
     */
    public AsnInteger getCoefficient() {
        return myCoefficient;
    }

    /**
     * Generate the DER encoded representation as a byte array.
     *
     * @return the byte[] encoded bytes for this ASN.1 Object.
     */
    public byte[] toByteArray() throws AsnException {
        // Encodes only when no cached bytes exist. The setters and the byte[] constructor keep
        // this cache consistent with the fields.
        if (myEncoded == null) {
            myEncoded = super.toByteArray();
        }

        return myEncoded;
    }

    /**
     * Get string representation of the ASN.1 object for debugging.
     *
     * @return the string representation of the ASN.1 object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // The version is printed even when null. The remaining fields are printed in hexadecimal
        // and skipped when unset.
        sb.append("version: " + myVersion);
        if (myModulus != null) {
            sb.append("\nmodulus: ").append(myModulus.toString(16));
        }
        if (myPublicExponent != null) {
            sb.append("\npublicExponent: ").
                    append(myPublicExponent.toString(16));
        }
        if (myPrivateExponent != null) {
            sb.append("\nprivateExponent: ").
                    append(myPrivateExponent.toString(16));
        }
        if (myPrime1 != null) {
            sb.append("\nprimeP: ").append(myPrime1.toString(16));
        }
        if (myPrime2 != null) {
            sb.append("\nprimeQ: ").append(myPrime2.toString(16));
        }
        if (myExponent1 != null) {
            sb.append("\nprimeExponentP: ").append(myExponent1.toString(16));
        }
        if (myExponent2 != null) {
            sb.append("\nprimeExponentQ: ").append(myExponent2.toString(16));
        }
        if (myCoefficient != null) {
            sb.append("\ncrtCoefficient: ").append(myCoefficient.toString(16));
        }
        return sb.toString();
    }
}
