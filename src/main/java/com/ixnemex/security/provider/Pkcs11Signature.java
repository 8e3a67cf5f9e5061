package com.ixnemex.security.provider;

import com.ixnemex.crypto.pkcs11.MechRsaSsaPss;
import com.ixnemex.crypto.pkcs11.Mechanism;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.x509.DSASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Locale;

/**
 * Signs on a PKCS#11 token with a {@link PrivateKeyImpl} key, in one signInit/sign call pair on
 * the key's session.
 * <p>
 * With a combined mechanism (such as CKM_SHA256_RSA_PKCS or a PSS one) the token hashes the
 * collected data. With a raw mechanism (CKM_ECDSA, CKM_DSA) the data is hashed on the host, the
 * token signs the digest, and its r||s result is DER encoded as SEQUENCE { r INTEGER, s INTEGER }.
 */
public class Pkcs11Signature extends SignatureSpi
{
    private final int myMechanism;
    private final String myDigestName;
    private MessageDigest myDigest;
    private final ByteArrayOutputStream myData = new ByteArrayOutputStream();
    private PrivateKeyImpl myKey;
    private PSSParameterSpec myPssSpec;

    /**
     * @param mechanism     the token signature mechanism
     * @param digestName    the host digest for a raw mechanism, or null when the token hashes
     */
    public Pkcs11Signature(int mechanism, String digestName)
    {
        myMechanism = mechanism;
        myDigestName = digestName;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        if (!(privateKey instanceof PrivateKeyImpl)) {
            throw new InvalidKeyException("Not a token key: " + (null == privateKey ? null : privateKey.getClass().getName()));
        }
        myKey = (PrivateKeyImpl) privateKey;
        myData.reset();
        if (null != myDigestName) {
            try {
                myDigest = MessageDigest.getInstance(myDigestName);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        throw new InvalidKeyException("Token signatures are verified with a software provider");
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException
    {
        engineUpdate(new byte[] { b }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        if (null == myKey) {
            throw new SignatureException("Not initialized");
        }
        if (null != myDigest) {
            myDigest.update(b, off, len);
        } else {
            myData.write(b, off, len);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException
    {
        if (null == myKey) {
            throw new SignatureException("Not initialized");
        }
        byte[] in = (null != myDigest) ? myDigest.digest() : myData.toByteArray();
        myData.reset();

        ObjectHandle handle = myKey.getHandle();
        Session session = handle.getSession();
        byte[] signature;
        try {
            Mechanism mech = getMechanism();
            // signInit and sign are two calls on shared session state, as in Pkcs11KeyEntry.
            synchronized (session) {
                session.signInit(mech, handle);
                signature = session.sign(in, 0, in.length);
            }
        } catch (Pkcs11Exception e) {
            throw new SignatureException(e.getMessage(), e);
        }
        return (null != myDigest) ? derEncode(signature) : signature;
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        throw new SignatureException("Token signatures are verified with a software provider");
    }

    /**
     * Takes the PSSParameterSpec of a PSS mechanism.
     */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
    {
        if (!Mechanism.isRSASSAPSSSignatureMechanism(myMechanism) || !(params instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
        }
        myPssSpec = (PSSParameterSpec) params;
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        throw new InvalidParameterException("Unsupported parameter: " + param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new InvalidParameterException("Unsupported parameter: " + param);
    }

    /**
     * A PSS mechanism carries the hash, MGF1 hash and salt length of the PSSParameterSpec if one
     * was set, else the mechanism's own hash with a salt of the hash length.
     */
    private Mechanism getMechanism() throws Pkcs11Exception
    {
        if (!Mechanism.isRSASSAPSSSignatureMechanism(myMechanism)) {
            return new Mechanism(myMechanism);
        }
        MechRsaSsaPss mech = new MechRsaSsaPss(myMechanism);
        if (null != myPssSpec) {
            String mgfHash = myPssSpec.getDigestAlgorithm();
            if (myPssSpec.getMGFParameters() instanceof MGF1ParameterSpec) {
                mgfHash = ((MGF1ParameterSpec) myPssSpec.getMGFParameters()).getDigestAlgorithm();
            }
            mech.prepareMech(getHashMechanism(myPssSpec.getDigestAlgorithm()), getMgf(mgfHash), myPssSpec.getSaltLength());
        }
        return mech;
    }

    /**
     * The CKM_ hash mechanism for a JCA digest name such as SHA-256, SHA256 or SHA3-256.
     */
    static int getHashMechanism(String digestName) throws Pkcs11Exception
    {
        switch (normalize(digestName)) {
        case "SHA1":
            return Mechanism.CKM_SHA_1;
        case "SHA224":
            return Mechanism.CKM_SHA224;
        case "SHA256":
            return Mechanism.CKM_SHA256;
        case "SHA384":
            return Mechanism.CKM_SHA384;
        case "SHA512":
            return Mechanism.CKM_SHA512;
        case "SHA3224":
            return Mechanism.CKM_SHA3_224;
        case "SHA3256":
            return Mechanism.CKM_SHA3_256;
        case "SHA3384":
            return Mechanism.CKM_SHA3_384;
        case "SHA3512":
            return Mechanism.CKM_SHA3_512;
        default:
            throw new Pkcs11Exception("Unsupported hash: " + digestName);
        }
    }

    /**
     * The CKG_MGF1_ mask generation function for a JCA digest name.
     */
    static int getMgf(String digestName) throws Pkcs11Exception
    {
        switch (normalize(digestName)) {
        case "SHA1":
            return Mechanism.CKG_MGF1_SHA1;
        case "SHA224":
            return Mechanism.CKG_MGF1_SHA224;
        case "SHA256":
            return Mechanism.CKG_MGF1_SHA256;
        case "SHA384":
            return Mechanism.CKG_MGF1_SHA384;
        case "SHA512":
            return Mechanism.CKG_MGF1_SHA512;
        case "SHA3224":
            return Mechanism.CKG_MGF1_SHA3_224;
        case "SHA3256":
            return Mechanism.CKG_MGF1_SHA3_256;
        case "SHA3384":
            return Mechanism.CKG_MGF1_SHA3_384;
        case "SHA3512":
            return Mechanism.CKG_MGF1_SHA3_512;
        default:
            throw new Pkcs11Exception("Unsupported MGF1 hash: " + digestName);
        }
    }

    private static String normalize(String digestName)
    {
        return digestName.toUpperCase(Locale.ENGLISH).replace("-", "");
    }

    /**
     * DER encodes a raw r||s signature, whose halves have the same length.
     */
    static byte[] derEncode(byte[] raw) throws SignatureException
    {
        int n = raw.length / 2;
        try {
            return new DSASignature(Arrays.copyOfRange(raw, 0, n), Arrays.copyOfRange(raw, n, 2 * n)).toByteArray();
        } catch (AsnException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }
}
