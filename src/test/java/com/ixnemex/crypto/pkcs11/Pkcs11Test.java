/*
 * Runs the Java PKCS#11 wrapper against a softhsm2 token prepared by SoftHsmToken, covering
 * module, slot, token, mechanism and session info, RSA and EC key pairs, signing, verification,
 * OAEP encryption, digesting, ECDH derivation, object search and error codes. Each test gets its
 * module and sessions from SoftHsmToken, which loads the library once per JVM and skips the tests
 * when SOFTHSM2_CONF is unset. Keys and objects are made with CKA_TOKEN false, so they live only
 * as long as their session, and every test closes its sessions. Login state is shared by all
 * sessions of the application, which is why SoftHsmToken.userSession accepts an existing login.
 */
package com.ixnemex.crypto.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnemex.util.conv.HexConv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The JNI library jpkcs11 through Pkcs11, SlotManager and Session on a softhsm2 token */
class Pkcs11Test
{
    /**
     * Twelve bytes used by the sign, verify, encrypt and digest checks, well under the 214-byte
     * OAEP limit of a 2048-bit key with SHA-1 (256 - 2*20 - 2).
     */
    private static final byte[] DATA = "to be signed".getBytes(StandardCharsets.UTF_8);
    /**
     * Passed unchanged as CKA_EC_PARAMS when generating EC pairs; the 32-byte secret and the
     * two-byte point header in the ECDH test depend on it.
     */
    private static final byte[] P256 = HexConv.toByteArray("06082a8648ce3d030107");

    /**
     * Generates a session-only 2048-bit RSA pair with exponent {1, 0, 1}, which is 65537
     * big-endian. The first template is the public key, which may verify and encrypt; the second
     * is the private key, which may sign and decrypt and carries the label read back later.
     * Callers take element 0 as public and element 1 as private.
     */
    private static ObjectHandle[] rsaPair(Session s) throws Pkcs11Exception
    {
        return s.generateKeyPair(Mechanism.CKM_RSA_PKCS_KEY_PAIR_GEN,
            new Attribute[] { new AttributeBoolean(Attribute.CKA_TOKEN, false), new AttributeInteger(Attribute.CKA_MODULUS_BITS, 2048),
                new Attribute(Attribute.CKA_PUBLIC_EXPONENT, new byte[] { 1, 0, 1 }), new AttributeBoolean(Attribute.CKA_VERIFY, true),
                new AttributeBoolean(Attribute.CKA_ENCRYPT, true) },
            new Attribute[] { new AttributeBoolean(Attribute.CKA_TOKEN, false), new AttributeBoolean(Attribute.CKA_SIGN, true),
                new AttributeBoolean(Attribute.CKA_DECRYPT, true), new AttributeString(Attribute.CKA_LABEL, "rsa test") });
    }

    @Test
    void slotManagerFindsTheTokenAndInfoIsFilled() throws Exception
    {
        // Called first so the config file and the token exist before SlotManager loads the same
        // library path.
        Pkcs11 p11 = SoftHsmToken.pkcs11();
        SlotManager.setPkcs11Library(SoftHsmToken.LIBRARY);
        // SlotManager chooses the slot by the mechanism the session must support; only the open
        // state is checked here.
        Session s = SlotManager.getSession(Mechanism.CKM_SHA256_RSA_PKCS);
        assertTrue(s.isOpen());
        s.close();
        Info info = new Info(p11);
        info.get();
        assertEquals("SoftHSM", info.manufacturerId());
        SlotInfo slot = new SlotInfo(p11);
        slot.get(SoftHsmToken.slot());
        // Flags are a bit mask, so presence is tested by AND against the single flag, not by
        // equality.
        assertTrue(0 != (slot.flags() & SlotInfo.CKF_TOKEN_PRESENT));
        TokenInfo token = new TokenInfo(p11);
        token.get(SoftHsmToken.slot());
        assertEquals(SoftHsmToken.LABEL, token.label());
        assertEquals(4, token.minPinLength());
        MechanismInfo mech = new MechanismInfo(p11);
        mech.get(SoftHsmToken.slot(), Mechanism.CKM_RSA_PKCS_KEY_PAIR_GEN);
        // Only a lower bound is checked, because the exact maximum comes from the module.
        assertTrue(mech.maxKeySize() >= 4096);
        assertTrue(0 != (mech.flags() & MechanismInfo.CKF_GENERATE_KEY_PAIR));
        // userSession opens read-write and logs in as user, which is what makes the state
        // CKS_RW_USER_FUNCTIONS.
        Session us = SoftHsmToken.userSession();
        SessionInfo si = new SessionInfo(us);
        si.getInfo();
        assertEquals(SoftHsmToken.slot(), si.slotId());
        assertEquals(SessionInfo.CKS_RW_USER_FUNCTIONS, si.state());
        us.close();
    }

    @Test
    void rsaSignVerifyAndOaepThroughSession() throws Exception
    {
        Session s = SoftHsmToken.userSession();
        ObjectHandle[] pair = rsaPair(s);
        AttributeInteger cls = new AttributeInteger(Attribute.CKA_CLASS);
        AttributeBoolean sign = new AttributeBoolean(Attribute.CKA_SIGN);
        Attribute modulus = new Attribute(Attribute.CKA_MODULUS);
        AttributeString label = new AttributeString(Attribute.CKA_LABEL);
        // The four holders are filled in place by one call and then read through their typed
        // getters.
        pair[1].getAttributeValue(new Attribute[] { cls, sign, modulus, label });
        assertEquals(Attribute.CKO_PRIVATE_KEY, cls.getInt());
        assertTrue(sign.getBool());
        // A 2048-bit modulus is 2048 / 8 = 256 bytes, the same as the PKCS#1 signature length
        // checked below.
        assertEquals(256, modulus.getValue().length);
        assertEquals("rsa test", label.getString());

        s.signInit(new Mechanism(Mechanism.CKM_SHA256_RSA_PKCS), pair[1]);
        byte[] sig = s.sign(DATA, 0, DATA.length);
        assertEquals(256, sig.length);
        s.verifyInit(new Mechanism(Mechanism.CKM_SHA256_RSA_PKCS), pair[0]);
        assertTrue(s.verify(DATA, 0, DATA.length, sig, 0, sig.length));
        // Flipping the low bit of one byte must make verify return false rather than throw.
        // verifyInit is called again because a finished single-part verify ends the operation.
        sig[10] ^= 1;
        s.verifyInit(new Mechanism(Mechanism.CKM_SHA256_RSA_PKCS), pair[0]);
        assertFalse(s.verify(DATA, 0, DATA.length, sig, 0, sig.length));

        // Only the round trip is checked, with MechRsaSsaPss built from the mechanism alone on
        // both sides so signer and verifier use the same parameters.
        s.signInit(new MechRsaSsaPss(Mechanism.CKM_SHA256_RSA_PKCS_PSS), pair[1]);
        byte[] pss = s.sign(DATA, 0, DATA.length);
        s.verifyInit(new MechRsaSsaPss(Mechanism.CKM_SHA256_RSA_PKCS_PSS), pair[0]);
        assertTrue(s.verify(DATA, 0, DATA.length, pss, 0, pss.length));

        // The public key encrypts and the private key decrypts; the no-argument MechRsaOaep can
        // recover DATA only if its defaults match the SHA-1 and MGF1-SHA1 parameters given here.
        s.encryptInit(new MechRsaOaep(Mechanism.CKM_SHA_1, Mechanism.CKG_MGF1_SHA1), pair[0]);
        byte[] ct = s.encrypt(DATA, 0, DATA.length);
        s.decryptInit(new MechRsaOaep(), pair[1]);
        assertArrayEquals(DATA, s.decrypt(ct, 0, ct.length));

        s.digestInit(Mechanism.CKM_SHA256);
        // The token's digest must equal the JDK's SHA-256 of the same bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), s.digest(DATA, 0, DATA.length));
        s.close();
    }

    @Test
    void encryptingNoBytesGivesNoBytes() throws Exception
    {
        Session s = SoftHsmToken.userSession();
        // A 16-byte session AES key allowed to encrypt; ECB takes no IV, so a plain Mechanism is
        // enough.
        ObjectHandle aes = s.generateKey(Mechanism.CKM_AES_KEY_GEN, new Attribute[] { new AttributeBoolean(Attribute.CKA_TOKEN, false),
            new AttributeInteger(Attribute.CKA_VALUE_LEN, 16), new AttributeBoolean(Attribute.CKA_ENCRYPT, true) });
        s.encryptInit(new Mechanism(Mechanism.CKM_AES_ECB), aes);
        // Empty input must give an empty array, not null; calling length on null would end the
        // test with an exception instead.
        assertEquals(0, s.encrypt(new byte[0], 0, 0).length);
        s.close();
    }

    @Test
    void ecdhDeriveResolvesThePublicDataOffset() throws Exception
    {
        Session s = SoftHsmToken.userSession();
        // Two independent pairs: each side combines its own private key with the other's public
        // point, and both results must be equal.
        ObjectHandle[] a = ecPair(s);
        ObjectHandle[] b = ecPair(s);
        byte[] secretAb = derive(s, a[1], b[0]);
        byte[] secretBa = derive(s, b[1], a[0]);
        // 32 bytes matches one coordinate of the 65-byte uncompressed point (1 + 2 * 32).
        assertEquals(32, secretAb.length);
        assertArrayEquals(secretAb, secretBa);
        s.close();
    }

    /**
     * Only the private template allows derive; the public key is used just for its CKA_EC_POINT.
     */
    private static ObjectHandle[] ecPair(Session s) throws Pkcs11Exception
    {
        return s.generateKeyPair(Mechanism.CKM_EC_KEY_PAIR_GEN,
            new Attribute[] { new AttributeBoolean(Attribute.CKA_TOKEN, false), new Attribute(Attribute.CKA_EC_PARAMS, P256) },
            new Attribute[] { new AttributeBoolean(Attribute.CKA_TOKEN, false), new AttributeBoolean(Attribute.CKA_DERIVE, true) });
    }

    /**
     * Reads the other side's point, strips its DER header, derives a generic secret and reads its
     * value back. The derived key must be CKA_SENSITIVE false and CKA_EXTRACTABLE true, or reading
     * CKA_VALUE would be refused.
     */
    private static byte[] derive(Session s, ObjectHandle priv, ObjectHandle otherPub) throws Pkcs11Exception
    {
        Attribute point = new Attribute(Attribute.CKA_EC_POINT);
        otherPub.getAttributeValue(new Attribute[] { point });
        // CKA_EC_POINT is a DER OCTET STRING (04 41 04 ...); the mechanism takes the raw point
        byte[] raw = Arrays.copyOfRange(point.getValue(), 2, point.getValue().length);
        MechEcdh1Derive mech = new MechEcdh1Derive(Mechanism.CKM_ECDH1_DERIVE);
        mech.setPublicData(raw);
        ObjectHandle key = s.deriveKey(mech, priv, new Attribute[] { new AttributeBoolean(Attribute.CKA_TOKEN, false),
            new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_SECRET_KEY), new AttributeInteger(Attribute.CKA_KEY_TYPE, Attribute.CKK_GENERIC_SECRET),
            new AttributeBoolean(Attribute.CKA_SENSITIVE, false), new AttributeBoolean(Attribute.CKA_EXTRACTABLE, true) });
        Attribute value = new Attribute(Attribute.CKA_VALUE);
        key.getAttributeValue(new Attribute[] { value });
        return value.getValue();
    }

    @Test
    void errorsComeBackAsCodes() throws Exception
    {
        // Loaded for its side effect of setting up the token and for the Session constructor
        // below.
        Pkcs11 p11 = SoftHsmToken.pkcs11();
        // A missing module must fail with the wrapper's own code, and the message must name the
        // path so a wrong library location is visible.
        Pkcs11Exception e = assertThrows(Pkcs11Exception.class, () -> new Pkcs11("/nonexistent/libnothing.so"));
        assertEquals(Pkcs11.CKR_LIBRARY_LOAD_FAILED, e.getCode());
        assertTrue(e.getMessage().contains("libnothing.so"), e.getMessage());

        // open() rather than openRw() gives a read-only session, which the CKR_SESSION_READ_ONLY
        // check below needs.
        Session s = new Session(p11, SoftHsmToken.slot());
        s.open();
        ObjectHandle[] pair = null;
        try {
            // A wrong PIN must give CKR_PIN_INCORRECT; this needs no other session of the
            // application to be logged in at this point, since login state is shared.
            Pkcs11Exception pin = assertThrows(Pkcs11Exception.class, () -> s.loginUser("0000"));
            assertEquals(Pkcs11.CKR_PIN_INCORRECT, pin.getCode());
            // a read-only session cannot make token objects
            s.loginUser(SoftHsmToken.PIN);
            Pkcs11Exception ro = assertThrows(Pkcs11Exception.class, () -> new ObjectHandle(s).create(new Attribute[] {
                new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_DATA), new AttributeBoolean(Attribute.CKA_TOKEN, true) }));
            assertEquals(Pkcs11.CKR_SESSION_READ_ONLY, ro.getCode());
            // Session-only keys can still be generated in a read-only session; only token objects
            // are refused.
            pair = rsaPair(s);
            // an attribute a public key does not have
            Pkcs11Exception invalid = assertThrows(Pkcs11Exception.class,
                () -> new ObjectHandle(s, 0).getAttributeValue(new Attribute[] { new Attribute(Attribute.CKA_VALUE) }));
            // Handle 0 is CK_INVALID_HANDLE in PKCS#11, so the call fails on the handle before any
            // attribute is considered.
            assertEquals(Pkcs11.CKR_OBJECT_HANDLE_INVALID, invalid.getCode());
            ObjectHandle pub = pair[0];
            Pkcs11Exception type = assertThrows(Pkcs11Exception.class,
                () -> pub.getAttributeValue(new Attribute[] { new Attribute(Attribute.CKA_PRIVATE_EXPONENT) }));
            // An attribute the object's type lacks comes back as an exception with
            // CKR_ATTRIBUTE_TYPE_INVALID rather than as an empty value.
            assertEquals(Pkcs11.CKR_ATTRIBUTE_TYPE_INVALID, type.getCode());
        }
        finally {
            // Closing in finally runs even when an assertion fails, so the login does not carry
            // over to later tests.
            s.close();
        }
    }

    @Test
    void findObjectsCollectsMoreThanOneBuffer() throws Exception
    {
        Session s = SoftHsmToken.userSession();
        byte[] app = "many".getBytes(StandardCharsets.UTF_8);
        // 150 session data objects share one CKA_APPLICATION; CKA_VALUE gets (byte) i, so 128 to
        // 149 wrap to negative bytes but stay distinct.
        for (int i = 0; i < 150; i++) {
            new ObjectHandle(s).create(new Attribute[] { new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_DATA),
                new AttributeBoolean(Attribute.CKA_TOKEN, false), new Attribute(Attribute.CKA_APPLICATION, app),
                new Attribute(Attribute.CKA_VALUE, new byte[] { (byte) i }) });
        }
        s.findObjectsInit(new Attribute[] { new Attribute(Attribute.CKA_APPLICATION, app) });
        // findObjects returns every match of the template set by findObjectsInit. The count
        // together with the distinct-handle check shows that no handle is lost or repeated while
        // results are gathered.
        ObjectHandle[] found = s.findObjects();
        assertEquals(150, found.length);
        assertEquals(150, Arrays.stream(found).mapToInt(ObjectHandle::handle).distinct().count());
        s.close();
    }
}
