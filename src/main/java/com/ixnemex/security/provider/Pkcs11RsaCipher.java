/*
 * Decrypts RSA ciphertext on a PKCS#11 token, configured in the order JCA calls it:
 * engineSetPadding chooses PKCS#1 v1.5 or OAEP and its hash, then engineInit checks the mode, key
 * and parameters and empties the buffer. The update calls only append to the myData buffer and
 * return no output. engineDoFinal then builds the token mechanism with getMechanism and runs the
 * decryption. The padding choice persists across inits, but the buffer is emptied at every init
 * and every doFinal.
 */
package com.ixnemex.security.provider;

import com.ixnemex.crypto.pkcs11.MechRsaOaep;
import com.ixnemex.crypto.pkcs11.Mechanism;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * RSA decryption on a PKCS#11 token with a {@link PrivateKeyImpl} key: PKCS1Padding as
 * CKM_RSA_PKCS, OAEP as CKM_RSA_PKCS_OAEP. The input is collected and decrypted in one
 * decryptInit/decrypt call pair on the key's session.
 */
public class Pkcs11RsaCipher extends CipherSpi
{
    /**
     * Defaults to false, so a cipher whose padding is never set decrypts with CKM_RSA_PKCS.
     */
    private boolean myOaep;
    /** OAEP hash from the padding name; SHA-1 for OAEPPadding. */
    private String myOaepHash = "SHA-1";
    /**
     * Set at init; when not null it overrides myOaepHash and fixes the MGF1 hash in getMechanism.
     */
    private OAEPParameterSpec myOaepSpec;
    private PrivateKeyImpl myKey;
    private final ByteArrayOutputStream myData = new ByteArrayOutputStream();

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("Unsupported mode: " + mode);
        }
    }

    /**
     * PKCS1Padding, OAEPPadding or OAEPwith&lt;hash&gt;and&lt;mgf&gt;Padding. As with the JDK, the
     * MGF1 hash is SHA-1 unless an OAEPParameterSpec says otherwise.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        String p = padding.toUpperCase(Locale.ENGLISH);
        if ("PKCS1PADDING".equals(p)) {
            myOaep = false;
        } else if ("OAEPPADDING".equals(p)) {
            myOaep = true;
        } else if (p.startsWith("OAEPWITH") && p.endsWith("PADDING") && p.indexOf("AND", 8) > 8) {
            myOaep = true;
            // Takes the hash from the caller's own spelling, between the 8 characters of OAEPWITH
            // and the first AND after them: OAEPWithSHA-256AndMGF1Padding has AND at index 15 and
            // yields SHA-256.
            myOaepHash = padding.substring(8, p.indexOf("AND", 8));
        } else {
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        return 0;
    }

    /**
     * The cleartext is never longer than the ciphertext.
     */
    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        // Cleartext is at most as long as the ciphertext, so the buffered bytes plus the new input
        // are an upper bound on the output size.
        return myData.size() + inputLen;
    }

    @Override
    protected byte[] engineGetIV()
    {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        try {
            // Delegates with no parameters, so OAEP uses the hash from the padding name.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (Cipher.DECRYPT_MODE != opmode) {
            throw new InvalidKeyException("Only decryption is done with token keys");
        }
        if (!(key instanceof PrivateKeyImpl)) {
            throw new InvalidKeyException("Not a token key: " + (null == key ? null : key.getClass().getName()));
        }
        // Parameters are accepted only as an OAEPParameterSpec, and only if OAEP padding was
        // chosen before init; null passes with either padding.
        if (null != params && !(myOaep && params instanceof OAEPParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
        }
        myKey = (PrivateKeyImpl) key;
        // Casting null is allowed and clears a spec left over from an earlier init.
        myOaepSpec = (OAEPParameterSpec) params;
        // Drops input buffered before a reinit so it is not decrypted with the new key.
        myData.reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec spec = null;
        if (null != params) {
            try {
                spec = params.getParameterSpec(OAEPParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage(), e);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        myData.write(input, inputOffset, inputLen);
        // Nothing is decrypted until doFinal, so updates never produce output.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        myData.write(input, inputOffset, inputLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        // Without a successful init there is no key handle to decrypt with.
        if (null == myKey) {
            throw new IllegalStateException("Not initialized");
        }
        if (null != input) {
            myData.write(input, inputOffset, inputLen);
        }
        byte[] in = myData.toByteArray();
        // The buffer is emptied before the token call, so it is empty afterwards even when
        // decryption fails.
        myData.reset();

        ObjectHandle handle = myKey.getHandle();
        Session session = handle.getSession();
        try {
            Mechanism mech = getMechanism();
            // decryptInit and decrypt are two calls on session state that other users of the same
            // session share; the lock keeps another operation from running between them.
            synchronized (session) {
                session.decryptInit(mech, handle);
                return session.decrypt(in, 0, in.length);
            }
        } catch (Pkcs11Exception e) {
            // Any token failure is reported as a padding failure, with the PKCS#11 exception kept
            // as the cause.
            BadPaddingException bpe = new BadPaddingException(e.getMessage());
            bpe.initCause(e);
            throw bpe;
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        // The output space is checked only after decryption, by which time the buffered input has
        // already been consumed.
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        if (output.length - outputOffset < out.length) {
            throw new ShortBufferException("Output buffer too short, " + out.length + " bytes needed");
        }
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    private Mechanism getMechanism() throws Pkcs11Exception
    {
        if (!myOaep) {
            return new Mechanism(Mechanism.CKM_RSA_PKCS);
        }
        if (null != myOaepSpec) {
            // If the spec has no MGF1ParameterSpec, the MGF1 hash falls back to SHA-1.
            String mgfHash = "SHA-1";
            if (myOaepSpec.getMGFParameters() instanceof MGF1ParameterSpec) {
                mgfHash = ((MGF1ParameterSpec) myOaepSpec.getMGFParameters()).getDigestAlgorithm();
            }
            return new MechRsaOaep(Pkcs11Signature.getHashMechanism(myOaepSpec.getDigestAlgorithm()),
                Pkcs11Signature.getMgf(mgfHash));
        }
        // Without a spec, MGF1 always uses SHA-1: OAEPWithSHA-256AndMGF1Padding gives hash
        // CKM_SHA256 with CKG_MGF1_SHA1.
        return new MechRsaOaep(Pkcs11Signature.getHashMechanism(myOaepHash), Mechanism.CKG_MGF1_SHA1);
    }
}
