package com.ixnemex.security.provider;

import com.ixnemex.crypto.pkcs11.Mechanism;
import com.ixnemex.security.keymgmt.KeyMasterKeyStore;
import com.ixnemex.security.store.Pkcs11KeyStore;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The iD2 provider: the PKCS#11 key store, and signatures and RSA decryption done on a token with
 * {@link PrivateKeyImpl} keys.
 */
public class ID2 extends Provider
{
    private static final long serialVersionUID = 1L;
    private static final String theName = "iD2";
    protected final static String theInfo = "iD2 PKCS#11 key store, signature and cipher provider";
    protected final static String theVersion = "1.0";

    public ID2()
    {
        super(theName, theVersion, theInfo);
        for (Service s : getServices(this, true)) {
            putService(s);
        }
    }

    /**
     * True once a provider named "iD2" is registered in {@link Security}.
     */
    public static boolean hasAddedId2Provider()
    {
        return Security.getProvider(theName) != null;
    }

    /**
     * The services of this provider, made for provider p; NexusProvider takes the same signature
     * and cipher services.
     * @param keyStore  true to include the PKCS11 and KeyMaster key stores
     */
    static List<Service> getServices(Provider p, boolean keyStore)
    {
        List<Service> list = new ArrayList<>();
        if (keyStore) {
            list.add(new Service(p, "KeyStore", "PKCS11", Pkcs11KeyStore.class.getName(), null, null));
            list.add(new Service(p, "KeyStore", "KeyMaster", KeyMasterKeyStore.class.getName(), null, null));
        }

        // Token hashes: PKCS#1 v1.5 and PSS signatures with the combined mechanisms
        addSignature(list, p, Oid.theSha1WithRsaEncryption, Mechanism.CKM_SHA1_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha224WithRsaEncryption, Mechanism.CKM_SHA224_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha256WithRsaEncryption, Mechanism.CKM_SHA256_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha384WithRsaEncryption, Mechanism.CKM_SHA384_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha512WithRsaEncryption, Mechanism.CKM_SHA512_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha3_224WithRsaEncryption, Mechanism.CKM_SHA3_224_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha3_256WithRsaEncryption, Mechanism.CKM_SHA3_256_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha3_384WithRsaEncryption, Mechanism.CKM_SHA3_384_RSA_PKCS, null);
        addSignature(list, p, Oid.theSha3_512WithRsaEncryption, Mechanism.CKM_SHA3_512_RSA_PKCS, null);
        addPss(list, p, "SHA1", Mechanism.CKM_SHA1_RSA_PKCS_PSS);
        addPss(list, p, "SHA224", Mechanism.CKM_SHA224_RSA_PKCS_PSS);
        addPss(list, p, "SHA256", Mechanism.CKM_SHA256_RSA_PKCS_PSS);
        addPss(list, p, "SHA384", Mechanism.CKM_SHA384_RSA_PKCS_PSS);
        addPss(list, p, "SHA512", Mechanism.CKM_SHA512_RSA_PKCS_PSS);
        addPss(list, p, "SHA3-224", Mechanism.CKM_SHA3_224_RSA_PKCS_PSS);
        addPss(list, p, "SHA3-256", Mechanism.CKM_SHA3_256_RSA_PKCS_PSS);
        addPss(list, p, "SHA3-384", Mechanism.CKM_SHA3_384_RSA_PKCS_PSS);
        addPss(list, p, "SHA3-512", Mechanism.CKM_SHA3_512_RSA_PKCS_PSS);

        // Host hashes: the raw ECDSA and DSA mechanisms sign the digest
        addSignature(list, p, Oid.theEcdsaWithSha1, Mechanism.CKM_ECDSA, "SHA-1");
        addSignature(list, p, Oid.theEcdsaWithSha224, Mechanism.CKM_ECDSA, "SHA-224");
        addSignature(list, p, Oid.theEcdsaWithSha256, Mechanism.CKM_ECDSA, "SHA-256");
        addSignature(list, p, Oid.theEcdsaWithSha384, Mechanism.CKM_ECDSA, "SHA-384");
        addSignature(list, p, Oid.theEcdsaWithSha512, Mechanism.CKM_ECDSA, "SHA-512");
        addSignature(list, p, Oid.theEcdsaWithSha3_224, Mechanism.CKM_ECDSA, "SHA3-224");
        addSignature(list, p, Oid.theEcdsaWithSha3_256, Mechanism.CKM_ECDSA, "SHA3-256");
        addSignature(list, p, Oid.theEcdsaWithSha3_384, Mechanism.CKM_ECDSA, "SHA3-384");
        addSignature(list, p, Oid.theEcdsaWithSha3_512, Mechanism.CKM_ECDSA, "SHA3-512");
        addSignature(list, p, Oid.theDsaWithSha1, Mechanism.CKM_DSA, "SHA-1");
        addSignature(list, p, Oid.theDsaWithSha224, Mechanism.CKM_DSA, "SHA-224");
        addSignature(list, p, Oid.theDsaWithSha256, Mechanism.CKM_DSA, "SHA-256");
        addSignature(list, p, Oid.theDsaWithSha384, Mechanism.CKM_DSA, "SHA-384");
        addSignature(list, p, Oid.theDsaWithSha512, Mechanism.CKM_DSA, "SHA-512");
        addSignature(list, p, Oid.theDsaWithSha3_224, Mechanism.CKM_DSA, "SHA3-224");
        addSignature(list, p, Oid.theDsaWithSha3_256, Mechanism.CKM_DSA, "SHA3-256");
        addSignature(list, p, Oid.theDsaWithSha3_384, Mechanism.CKM_DSA, "SHA3-384");
        addSignature(list, p, Oid.theDsaWithSha3_512, Mechanism.CKM_DSA, "SHA3-512");

        Map<String, String> attrs = keyAttributes();
        attrs.put("SupportedModes", "ECB|NONE");
        attrs.put("SupportedPaddings", "PKCS1PADDING|OAEPPADDING|OAEPWITH.*");
        list.add(new TokenService(p, "Cipher", "RSA", Pkcs11RsaCipher.class.getName(), null, attrs, 0, null));
        return list;
    }

    /**
     * Named as X509Signed looks it up: the OID name, with the dotted OID as an alias.
     */
    private static void addSignature(List<Service> list, Provider p, AsnObjectIdentifier oid, int mechanism, String digest)
    {
        String oidString = oid.getString();
        list.add(new TokenService(p, "Signature", oid.getName(), Pkcs11Signature.class.getName(),
            Arrays.asList(oidString, "OID." + oidString), keyAttributes(), mechanism, digest));
    }

    /**
     * RSASSA-PSS is looked up by the composed name, for example SHA256withRSAandMGF1.
     */
    private static void addPss(List<Service> list, Provider p, String hash, int mechanism)
    {
        list.add(new TokenService(p, "Signature", hash + "withRSAandMGF1", Pkcs11Signature.class.getName(),
            null, keyAttributes(), mechanism, null));
    }

    /**
     * Limits the services to token keys, so a provider chosen on the key never takes a software
     * key here.
     */
    private static Map<String, String> keyAttributes()
    {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("SupportedKeyClasses", PrivateKeyImpl.class.getName());
        return attrs;
    }

    /**
     * A service whose instance carries the token mechanism and the host digest, if any.
     */
    private static final class TokenService extends Service
    {
        private final int myMechanism;
        private final String myDigest;

        TokenService(Provider p, String type, String algorithm, String className, List<String> aliases,
            Map<String, String> attrs, int mechanism, String digest)
        {
            super(p, type, algorithm, className, aliases, attrs);
            myMechanism = mechanism;
            myDigest = digest;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
        {
            if ("Signature".equals(getType())) {
                return new Pkcs11Signature(myMechanism, myDigest);
            }
            return new Pkcs11RsaCipher();
        }
    }
}
