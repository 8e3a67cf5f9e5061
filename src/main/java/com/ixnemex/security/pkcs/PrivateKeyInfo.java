package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attributes;

import java.io.ByteArrayInputStream;

/** This class represents PrivateKeyInfo structure from PKCS#8.
 PrivateKeyInfo ::= SEQUENCE {
 version EnumInteger (0),
 algorithm AlgorithmIdentifier,
 privateKey OCTET STRING,
 attributes [0] IMPLICIT Attributes OPTIONAL }

 Example:

 RSA test key:
 2F               SEQUENCE:
 0201                 EnumInteger 0  version
 30 0D                SEQUENCE:
 06 09                  OBJECT IDENTIFIER
 2A864886F70D010101
 05 00                  Null
 04 1F                OCTET STRING:
 30 1D                  SEQUENCE:  RSA key
 02 01                    INTEGER version
 00
 02 04                    INTEGER modulus
 AE23DE87
 02 01                    INTEGER publicExponent
 11
 02 04                    INTEGER privateExponent
 79BA53F1
 02 01                    INTEGER prime1
 05
 02 01                    INTEGER prime2
 07
 02 01                    INTEGER exponent1
 01
 02 01                    INTEGER exponent2
 01
 02 01                    INTEGER coefficient
 01 */
public class PrivateKeyInfo extends AsnObject {
    /**
     * Version written when none was decoded or set. getVersion also reports it when the version is
     * missing.
     */
    protected static final int theVersion = 0;
    protected AsnEnumInteger myVersion;
    protected AlgorithmId myAlgorithm;
    protected AsnOctetString myKey;
    protected Attributes myAttributes;

    public PrivateKeyInfo() {
        super(Asn.theTagSequence);
    }

    /** Create from DER encoding. */
    public PrivateKeyInfo(byte[] ba) throws AsnException {
        super(Asn.theTagSequence);
        decode(new DerDecode(new ByteArrayInputStream(ba)));
    }

    /** Create from DER encoding. */
    public PrivateKeyInfo(DerDecode der) throws AsnException {
        super(Asn.theTagSequence);
        decode(der);
    }

    /** Create key. */
    public PrivateKeyInfo(AlgorithmId algorithm, AsnOctetString key) {
        super(Asn.theTagSequence);

        // Attributes stay null, so encoding leaves out the optional element.
        myVersion = new AsnEnumInteger(theVersion);
        myKey = key;
        myAlgorithm = algorithm;
    }

    /** Decode the ASN.1 object. */
    @Override
    public void decodeInner(DerDecode der) throws AsnException {
        myVersion = new AsnEnumInteger(der);
        myAlgorithm = new AlgorithmId(der);
        myKey = new AsnOctetString(der);
        // Cleared first so that decoding into a reused object keeps no attributes from an earlier
        // read.
        myAttributes = null;

        if (der.isTag(1342177280)) {
            myAttributes = new Attributes();
            myAttributes.decodeEx(der, 1342177280);
        }
    }

    /** Encode the ASN.1 object. */
    @Override
    public int encodeInner(DerEncode der) throws AsnException {
        if (null == myVersion)
            myVersion = new AsnEnumInteger(theVersion);

        int l = myVersion.encode(der);
        l += myAlgorithm.encode(der);
        l += myKey.encode(der);

        // Attributes are optional: they are written only when set, with the same tag used when
        // decoding.
        if (null != myAttributes)
            l += myAttributes.encodeEx(der, 1342177280);

        return l;
    }

    /** Get the algorithm id for the algorithm using this key. */
    public AlgorithmId getAlgorithm() {
        return myAlgorithm;
    }

    /** Get the attributes */
    public Attributes getAttributes() {
        return myAttributes;
    }

    public AsnOctetString getKey() {
        return myKey;
    }

    /** Get the version of this ASN.1 object. */
    public int getVersion() {
        return null == myVersion ? theVersion : myVersion.getInt();
    }

    /** Set the algorithm id for the algorithm using this key. */
    public void setAlgorithm(AlgorithmId algorithm) {
        myAlgorithm = algorithm;
    }

    /** Set the attributes of the private key. */
    public void setAttributes(Attributes attributes) {
        myAttributes = attributes;
    }

    /** Set the private key bits. */
    public void setKey(AsnOctetString key) {
        myKey = key;
    }

    @Override
    public String toString() {
        String s = null;

        if (null != myAttributes)
            s = myVersion + "," + myAlgorithm + "=" + myKey + "\n " + myAttributes;
        else
            s = myVersion + "," + myAlgorithm + "=" + myKey;

        return s;
    }

} // PrivateKeyInfo
