/*
 * Generates, once for all tests, an RSA key pair and a self-signed certificate on a softhsm2 token
 * with HardwareTokenSetup. Each test then opens that token as a key store in a different way:
 * through Pkcs11KeyStoreFactory with default or label-only aliases, through the iD2 PKCS11 store
 * loaded with explicit parameters, and through SunPkcs11KeyStoreFactory. signAndVerify proves that
 * the key found there works. It signs with the key, optionally through a named provider, and
 * verifies with the certificate's public key using default providers. The key and its label, set
 * up in keyPairWithCertificate, are the state all tests share.
 */
package com.ixnemex.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.SimpleConfigNode;
import com.ixnemex.crypto.pkcs11.SoftHsmToken;
import com.ixnemex.security.keymgmt.HardwareTokenSetup;
import com.ixnemex.security.pkcs7.EnvelopedData;
import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.provider.PrivateKeyImpl;
import com.ixnemex.security.store.Pkcs11KeyEntry;
import com.ixnemex.security.store.Pkcs11LoadStoreParameters;
import com.ixnemex.security.util.DerDecode;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Key stores over a softhsm2 token: iD2's PKCS11 store and the sun-p11 store */
class Pkcs11TokenKeyStoresTest
{
    /**
     * The label is given to the generated key, and the certificate subject is expected to be CN=
     * followed by this label.
     */
    private static final String LABEL = "store key";
    private static final byte[] DATA = "signed on the token".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void keyPairWithCertificate() throws Exception
    {
        // SoftHsmToken.pkcs11() is called before any command uses the token; LIBRARY, LABEL, PIN
        // and slot() all come from that class.
        SoftHsmToken.pkcs11();
        String[] token = { "-libname", SoftHsmToken.LIBRARY, "-slot", SoftHsmToken.LABEL, "-pin", SoftHsmToken.PIN };
        // Two jobs run in order: a 2048-bit RSA key with id ks1, with -force so an existing ks1
        // does not stop it, then a certificate for that id.
        for (String[] job : new String[][] { { "-genrsa", "2048", "-id", "ks1", "-label", LABEL, "-force" }, { "-gencert", "-id", "ks1" } }) {
            // Token options come first and job options after them; for example 6 token arguments
            // and 8 job arguments give 14.
            String[] args = new String[token.length + job.length];
            System.arraycopy(token, 0, args, 0, token.length);
            System.arraycopy(job, 0, args, token.length, job.length);
            assertEquals(0, new HardwareTokenSetup().run(args));
        }
    }

    private static void signAndVerify(PrivateKey key, X509Certificate cert, String provider) throws Exception
    {
        // A null provider leaves the choice to the installed providers; the verifier always uses
        // default providers, so the check does not rest on the signing provider.
        Signature signer = null == provider ? Signature.getInstance("SHA256withRSA") : Signature.getInstance("SHA256withRSA", provider);
        signer.initSign(key);
        signer.update(DATA);
        byte[] sig = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(DATA);
        assertTrue(verifier.verify(sig));
    }

    @Test
    void id2KeyStoreSignsAndDecryptsWithTheTokenKey() throws Exception
    {
        // The "pkcs11:" prefix before the library path selects the iD2 PKCS11 store.
        KeyStore ks = (KeyStore) new Pkcs11KeyStoreFactory().newInstance(new SimpleConfigNode("store", "pkcs11:" + SoftHsmToken.LIBRARY));
        // by default an alias is the label and the certificate's serial number
        String alias = LABEL + " 1";
        List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.contains(alias), aliases.toString());
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        assertEquals("CN=" + LABEL, cert.getSubjectX500Principal().getName());
        PrivateKey key = (PrivateKey) ks.getKey(alias, SoftHsmToken.PIN.toCharArray());
        // The key must be the iD2 PrivateKeyImpl, so signing and decryption below go through it
        // rather than through a JDK key.
        assertTrue(key instanceof PrivateKeyImpl, String.valueOf(key));
        signAndVerify(key, cert, null);

        // a CMS EnvelopedData addressed to the token key's certificate
        EnvelopedData env = new EnvelopedData();
        env.setData(DATA);
        env.addRecipient(cert);
        // The envelope is serialized and parsed back, so the recipient lookup and decryption work
        // on the encoded form.
        EnvelopedData received = new EnvelopedData(new DerDecode(env.getEnvelopedMessage()));
        // The recipient information must map back to the same alias under which the token
        // certificate is listed.
        assertEquals(alias, received.findCertificateAlias(ks));
        received.decrypt(cert, key);
        assertArrayEquals(DATA, received.getData());
    }

    @Test
    void loadStoreParametersNameTheEntries() throws Exception
    {
        // LABEL_ONLY makes each alias the bare label; here the library is given without the
        // "pkcs11:" prefix.
        KeyStore ks = (KeyStore) new Pkcs11KeyStoreFactory(Pkcs11LoadStoreParameters.AliasType.LABEL_ONLY)
            .newInstance(new SimpleConfigNode("store", SoftHsmToken.LIBRARY));
        List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.contains(LABEL), aliases.toString());
        // Reading the entry with the PIN as password protection yields a Pkcs11KeyEntry.
        assertTrue(ks.getEntry(LABEL, new KeyStore.PasswordProtection(SoftHsmToken.PIN.toCharArray())) instanceof Pkcs11KeyEntry);
        signAndVerify((PrivateKey) ks.getKey(LABEL, SoftHsmToken.PIN.toCharArray()), (X509Certificate) ks.getCertificate(LABEL), null);
    }

    @Test
    void anEmptyTokenLabelIsLeftOut() throws Exception
    {
        // Registers ID2 so the "iD2" provider name below resolves; addProvider does not add a
        // provider whose name is already installed.
        Security.addProvider(new ID2());
        Pkcs11LoadStoreParameters params = new Pkcs11LoadStoreParameters();
        params.setLibraryName(SoftHsmToken.LIBRARY);
        // as a leading separator in a label list gives
        params.setTokenLabels(Arrays.asList("", SoftHsmToken.LABEL));
        KeyStore ks = KeyStore.getInstance("PKCS11", "iD2");
        ks.load(params);
        List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.contains(LABEL + " 1"), aliases.toString());
    }

    @Test
    void sunPkcs11KeyStoreOverTheSameToken() throws Exception
    {
        // The node value is the library, and its children give the provider name, the slot number
        // and the PIN.
        SimpleConfigNode node = new SimpleConfigNode("sun", SoftHsmToken.LIBRARY);
        node.put(new SimpleConfigNode("name", "softhsm"));
        node.put(new SimpleConfigNode("slot", Integer.toString(SoftHsmToken.slot())));
        node.put(new SimpleConfigNode("pin", SoftHsmToken.PIN));
        KeyStore ks = (KeyStore) new SunPkcs11KeyStoreFactory().newInstance(node);
        String alias = null;
        // Aliases from this store are not the label, so the loop picks a key entry whose
        // certificate subject is CN= followed by the label; with several matches, the last one
        // wins.
        for (String a : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(a) && ((X509Certificate) ks.getCertificate(a)).getSubjectX500Principal().getName().equals("CN=" + LABEL)) {
                alias = a;
            }
        }
        assertTrue(null != alias, Collections.list(ks.aliases()).toString());
        // The key is fetched with a null password, and signing names the provider "SunPKCS11-"
        // followed by the configured name "softhsm".
        signAndVerify((PrivateKey) ks.getKey(alias, null), (X509Certificate) ks.getCertificate(alias), "SunPKCS11-softhsm");
    }
}
