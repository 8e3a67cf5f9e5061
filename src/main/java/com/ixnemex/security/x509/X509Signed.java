package com.ixnemex.security.x509;

import com.ixnemex.security.pkcs1.RsaSsaPssParams;
import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.provider.PrivateKeyImpl;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * X.509 public-key certificate signature object. It is used in 
 * {@linkplain X509Cert}, PKCS#10 certificate request, etc.
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * X509Signed ::= SEQUENCE {
 *   tbs               ANY DEFINED BY algorithmId,
 *   algorithmId       AlgorithmIdentifier,
 *   signature         BIT STRING }
 * </pre> </blockquote>
 * @see         AlgorithmId
 * @see         DerDecode
 * @see         DerEncode
 */
public class X509Signed extends AsnObject {
    //--- Constructors
    /**
     * Constructs an empty X.509 signature object.
     */
    public X509Signed() {
        super(Asn.theTagSequence);
    }

    /**
     * Constructs a X.509 signature object from to-be-signed data.
     * @param tbs       to-be-signed data.
     */
    public X509Signed(AsnAny tbs) {
        super(Asn.theTagSequence);
        myTbs = tbs;
    }

    /**
     * Constructs an X.509 signature object by decoding it from a opened DER
     * encoded input.
     * @exception AsnException      thrown if invalid data.
     */
    public X509Signed(DerDecode decoder) throws AsnException {
        super(Asn.theTagSequence);
        decode(decoder);
    }

    //--- Public methods
    /**
     * Decodes an X.509 signature object from DER encoded input.
     * @param decoder   DER decoder.
     * @exception AsnException      thrown if invalid data.
     */
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // Decode the to be signed
        myTbs = new AsnAny(decoder);

        // Decode the algorithm identifier
        myAlgId = new AlgorithmId(decoder);

        // Decode the signature
        mySignature = new AsnBitString(decoder);
    }

    /**
     * Encodes this object into the DER encoded output stream.
     * @param encoder   DER encoder.
     * @return          the encoded length in bytes.
     * @exception AsnException  thrown if invalid data.
     */
    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        // Unset fields get defaults, sha1WithRsaEncryption and an empty bit string, so an unsigned
        // object still encodes. The defaults are stored in the object and stay after this call.
        if (null == myAlgId) {
            myAlgId = AlgorithmId.theSha1WithRsaEncryption;
        }
        if (null == mySignature) {
            mySignature = new AsnBitString(new byte[0]);
        }

        // The output order (tbs, algorithm, signature) must follow the SEQUENCE grammar. myTbs has
        // no default and must be set or decoded first.
        int i = myTbs.encode(encoder);
        i += myAlgId.encode(encoder);
        i += mySignature.encode(encoder);
        return i;
    }

    /**
     * Returns the algorithm identifier for signature.
     * @return      algorithm identifier for signature.
     * @see         AlgorithmId
     */
    public AlgorithmId getAlgorithm() {
        return myAlgId;
    }

    /**
     * Returns the data signature.
     * @return  data signature.
     */
    public byte[] getSignature() {
        // Null until a signature is set, decoded or produced by sign, or until encodeInner fills
        // in its empty default.
        return mySignature != null ? mySignature.getValue() : null;
    }

    /**
     * Returns the signed data.
     * @return      signed data.
     * @see         #sign
     */
    public AsnAny getTbs() {
        return myTbs;
    }

    /**
     * Sets the algorithm identifier for signature.
     * @param algId     algorithm identifier for signature
     */
    public void setAlgorithm(AlgorithmId algId) {
        myAlgId = algId;
    }

    /**
     * Sets the data signature.
     * @param signature     data signature
     */
    public void setSignature(byte[] signature) {
        mySignature = new AsnBitString(signature);
    }

    /**
     * Sets the data to be signed.
     * @param tbs       data to be signed
     * @see             #sign
     */
    public void setTbs(AsnAny tbs) {
        myTbs = tbs;
    }

    /**
     * Signes the TBS data.
     * @param key               RSA/DSA/EC private key
     * @param provider          crypto provider
     * @exception AsnException  thrown if invalid data.
     */
    public void sign(PrivateKey key, String provider)
        throws AsnException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        // An algorithm already set or decoded takes precedence. Otherwise it comes from the
        // private key alone, and with no public key the RSA case stays PKCS#1 v1.5, never PSS.
        if (null == myAlgId) {
            myAlgId = getSignAlgorithmId(key);
        }

        Signature sign = getSignInstance(myAlgId, key, provider);
        // The DER encoding of myTbs is signed, and verify hashes the same bytes.
        sign.update(myTbs.getEncoded());
        mySignature = new AsnBitString(sign.sign());
    }

    /**
     * Returns the string representatin of this object.
     * @return      string representation of this object.
     */
    @Override
    public String toString() {
        // An object with nothing to sign prints as an empty string.
        if (null == myTbs) {
            return "";
        }
        StringBuffer sb = new StringBuffer(1000);
        sb.append("ToBeSigned: ");
        sb.append(myTbs);
        sb.append("\nAlgorithm: ");
        sb.append(myAlgId);
        sb.append("\nSignature: ");
        sb.append(mySignature);
        sb.append('\n');
        return new String(sb);
    }

    /**
     * Verifies the signed data.
     * @param key                       RSA/DSA/EC public key
     * @param provider                  crypto provider
     * @exception NoSuchAlgorithmException  unsupported algorithm.
     * @exception NoSuchProviderException   provider not found.
     * @exception InvalidKeyException       invalid key is supplied.
     * @exception SignatureException        verification failure.
     */
    public void verify(PublicKey key, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException
    {
        // Needs the algorithm and signature already decoded or set. getVerifyInstance also checks
        // the key's own algorithm parameters against myAlgId.
        Signature sign = getVerifyInstance(myAlgId, key, provider);
        try {
            sign.update(myTbs.getEncoded());
        } catch (AsnException e) {
            // Encoding problems are wrapped so callers see only the declared signature exceptions.
            throw new SignatureException(e.getMessage());
        }
        // A false result becomes an exception, so a normal return means the signature matched.
        if (!sign.verify(mySignature.getValue())) {
            throw new SignatureException("Signature verification failure");
        }
    }

    /**
     * Builds the provider algorithm name for RSASSA-PSS from the hash in the parameters. The
     * parameter must be RsaSsaPssParams or the cast fails.
     */
    protected static String getPssSignatureAlgorithmName(AlgorithmId algId) {
        RsaSsaPssParams params = (RsaSsaPssParams) algId.getParameter();

        String hashAlgName = params.getHashAlgorithm().getOid().getName();
        // SHA-3 names keep their dash, others lose it. For example SHA-256 becomes
        // SHA256withRSAandMGF1, while SHA3-256 gives SHA3-256withRSAandMGF1.
        if (!hashAlgName.startsWith("SHA3-")) {
            hashAlgName = hashAlgName.replace("-", "");
        }

        return hashAlgName + "withRSAandMGF1";
    }

    public static AlgorithmId getSignAlgorithmId(PrivateKey key) {
        return getSignAlgorithmId(key, null);
    }

    /**
     * DSA maps to dsaWithSha256 and EC or ECDSA to ecdsaWithSha256. Every other key algorithm is
     * treated as RSA with sha256WithRsaEncryption, and is switched to PSS only when the public key
     * says RSASSA-PSS.
     */
    public static AlgorithmId getSignAlgorithmId(PrivateKey key, PublicKey publicKey) {
        AlgorithmId signAlgId = null;
        String alg = key.getAlgorithm();

        if ("DSA".equalsIgnoreCase(alg)) {
            signAlgId = AlgorithmId.theDsaWithSha256;
        } else if ("EC".equalsIgnoreCase(alg) || "ECDSA".equalsIgnoreCase(alg)) {
            signAlgId = AlgorithmId.theEcdsaWithSha256;
        } else {
            signAlgId = AlgorithmId.theSha256WithRsaEncryption;

            if (publicKey != null) {
                AlgorithmId keyAlgId = null;

                if (publicKey instanceof PublicKeyInfo) {
                    keyAlgId = ((PublicKeyInfo) publicKey).getAlgorithmId();
                } else {
                    // A public key that cannot be decoded here leaves keyAlgId null, so the PKCS#1
                    // v1.5 default stands.
                    try {
                        keyAlgId = new PublicKeyInfo(new DerDecode(publicKey.getEncoded())).getAlgorithmId();
                    } catch (Exception e) { /*no key information*/ }
                }

                if (keyAlgId != null) {
                    AsnObjectIdentifier type = keyAlgId.getOid();

                    if (Oid.theRsaSsaPss.equals(type)) {
                        AsnObject param = keyAlgId.getParameter();
                        // The key's own PSS parameters are reused so the signature matches any
                        // restriction the key carries. A PSS key without parameters gets SHA-256
                        // with MGF1 over SHA-256.
                        if (param != null) {
                            signAlgId = keyAlgId;
                        } else {
                            signAlgId = new AlgorithmId(Oid.theRsaSsaPss,
                                new RsaSsaPssParams(AlgorithmId.theSha256, AlgorithmId.theMgf1SHA256, 32));
                        }
                    }
                }
            }
        }
        return signAlgId;
    }

    /**
     * Only applies when no provider was requested. Brainpool curves or parameters from
     * BouncyCastle classes are sent to "BC" if it is registered; otherwise the default lookup is
     * kept.
     */
    private static String checkEcKey(String provider, ECKey key) {
        if (provider == null) {
            ECParameterSpec params = key.getParams();
            if (params.toString().contains("brainpool") || params.getClass().getName().startsWith("org.bouncycastle.")) {
                if (Security.getProvider("BC") != null) {
                    provider = "BC";
                }
            }
        }
        return provider;
    }

    public static Signature getSignInstance(AlgorithmId algId, PrivateKey key, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
    {
        // PrivateKeyImpl keys go to "iD2" once that provider is added, overriding any requested
        // provider except "NexusProvider".
        if (!"NexusProvider".equals(provider) && ID2.hasAddedId2Provider() && (key instanceof PrivateKeyImpl)) {
            provider = "iD2";
        }

        // Lookup is tried first by the dotted OID string, then by the algorithm name.
        String algorithmOid = algId.getOid().getString();
        String algorithmName = algId.getOid().getName();

        boolean isPSS = (Oid.theRsaSsaPss.equals(algId.getOid()) && (algId.getParameter() != null));

        // PSS with parameters is looked up by its composed name only. The name fallback is
        // cleared, and a failure is rethrown below.
        if (isPSS) {
            algorithmOid = getPssSignatureAlgorithmName(algId);
            algorithmName = null;
        }

        if (key instanceof ECKey) {
            provider = checkEcKey(provider, (ECKey) key);
        }

        Signature sign;
        try {
            sign = (provider != null) ? Signature.getInstance(algorithmOid, provider) : Signature.getInstance(algorithmOid);
        } catch (NoSuchAlgorithmException e) {
            if (isPSS) {
                throw e;
            }
            sign = (provider != null) ? Signature.getInstance(algorithmName, provider) : Signature.getInstance(algorithmName);
        }

        // PSS parameters are applied after the key is set. A rejected parameter set is reported as
        // NoSuchAlgorithmException to fit the declared exceptions.
        sign.initSign(key);

        if (isPSS) {
            try {
                sign.setParameter(((RsaSsaPssParams) algId.getParameter()).getPssParameterSpec());
            } catch (InvalidAlgorithmParameterException e) {
                throw new NoSuchAlgorithmException(e.getMessage(), e);
            }
        }
        return sign;
    }

    public static Signature getVerifyInstance(AlgorithmId algId, PublicKey key, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, InvalidKeyException
    {
        // The key's algorithm identifier is decoded from its encoding and must accept the
        // signature's parameters before any Signature is made. A mismatch or a decoding failure
        // ends in SignatureException.
        try {
             AlgorithmId keyAlg = new PublicKeyInfo(new DerDecode(key.getEncoded())).getAlgorithmId();
             boolean ok = keyAlg.verifyParameters(algId);
             if (!ok) {
                 System.out.println("RSASSA-PSS signature parameter validation error, key: " + keyAlg + ", sign: " + algId);
                 throw new SignatureException("Signature verification failure");
            }
        } catch (AsnException e) {
            throw new SignatureException(e.getMessage(), e);
        }

        // The same provider and name selection as getSignInstance, minus the "iD2" redirect.
        String algorithmOid = algId.getOid().getString();
        String algorithmName = algId.getOid().getName();

        boolean isPSS = (Oid.theRsaSsaPss.equals(algId.getOid()) && (algId.getParameter() != null));

        if (isPSS) {
            algorithmName = null;
            algorithmOid = getPssSignatureAlgorithmName(algId);
        }

        if (key instanceof ECKey) {
            provider = checkEcKey(provider, (ECKey) key);
        }

        Signature sign;
        try {
            sign = (provider != null) ? Signature.getInstance(algorithmOid, provider) : Signature.getInstance(algorithmOid);
        } catch (NoSuchAlgorithmException e) {
            if (isPSS) {
                throw e;
            }
            sign = (provider != null) ? Signature.getInstance(algorithmName, provider) : Signature.getInstance(algorithmName);
        }

        sign.initVerify(key);

        if (isPSS) {
            try {
                sign.setParameter(((RsaSsaPssParams) algId.getParameter()).getPssParameterSpec());
            } catch (InvalidAlgorithmParameterException e) {
                throw new NoSuchAlgorithmException(e.getMessage(), e);
            }
        }
        return sign;
    }

    //--- Member variables
    /**
     * To-be-signed data.
     */
    protected AsnAny myTbs;
    /**
     * Algorithm identifier for signature.
     * @see         AlgorithmId
     */
    protected AlgorithmId myAlgId;
    /**
     * Data signature.
     */
    protected AsnBitString mySignature;
}
