/*
 * Round-trips card-verifiable certificates by building a body, signing it, encoding it, parsing it
 * and verifying it. This is done for two EC profiles (CPI 70 and 00) with Bouncy Castle brainpool
 * keys, and for two RSA profiles with message recovery, where the body and the key are recovered
 * from the signature. It also checks that the CA name tracks the current CAR, and that
 * CvcPkcs10Util converts an EC key info to its CVC export form and back. The ca and card key pairs
 * are made once and shared by all tests.
 */
package se.jalrelin.security.cv.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.x509.PublicKeyInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.jalrelin.security.cv.pkcs10.CvcPkcs10Util;

class CVCertificateTest {
	static KeyPair ca, card;

	@BeforeAll
	static void keys() throws Exception {
		// Security.addProvider does nothing if a provider of that name is already installed. The
		// explicit check keeps reruns in one JVM from depending on that.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec("brainpoolP256r1"));
		ca = g.generateKeyPair();
		card = g.generateKeyPair();
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Build, sign, encode, parse and verify an EC certificate of CPI 70 and of CPI 00. */
	@Test
	void ecProfiles() throws Exception {
		for (byte cpi : new byte[] { CVCertificateBody.theCpi70, CVCertificateBody.theCpi00 }) {
			CVCertificateBody body = new CVCertificateBody(cpi);
			// CPI 00 uses an 11-character CAR and CHR. CPI 70 uses an 8-character CAR and a
			// 12-character CHR.
			body.setCar(ascii(cpi == 0 ? "SECVCA00001" : "SECA0001"));
			body.setChr(ascii(cpi == 0 ? "SECARD00002" : "SECARD000002"));
			body.setChatOid(CVCertificateBody.oid_cvc_bsi_tr_03110_id_at);
			// CPI 00 gets 3 flag bytes and CPI 70 gets 7. The last assertion shows that 3 bytes
			// are rejected for CPI 70.
			body.setChatFlags(cpi == 0 ? new byte[] { 1, 2, 3 } : new byte[] { 1, 2, 3, 4, 5, 6, 7 });
			body.setCed("240101");
			body.setCxd("301231");
			CVCertificate cert = CVCertificate.getCVCertFromCertificateBody(body);
			cert.setPublicKey(false, card.getPublic());
			cert.validateRequiredFields(cpi == 0);
			cert.sign(ca.getPrivate(), "BC", null); // the JDK's EC signer has no brainpool curves
			CVCertificate back = CVCertificate.parseBytesToCVCertificate(cert.getEncoded());
			assertEquals(cert.getClass(), back.getClass());
			back.verify(ca.getPublic());
			// Verifying with the wrong key of the same type must fail with SignatureException.
			assertThrows(SignatureException.class, () -> back.verify(card.getPublic()));
			assertArrayEquals(card.getPublic().getEncoded(), back.getPublicKey().getEncoded());
			// a key given beside the encodings is the one the certificate keeps
			CVCertificate withKey = CVCertificate.parseBytesToCVCertificate(cert.getEncoded(), cert.getEncodedCertificateBody(), ca.getPublic());
			// The message carries the CPI so that a failure shows which loop pass broke.
			assertArrayEquals(ca.getPublic().getEncoded(), withKey.getPublicKey().getEncoded(), "cpi " + cpi);
			assertEquals("301231", back.getCertificateBody().getCxd());
			// Only the first three flag bytes are compared, which makes one check fit both the
			// 3-byte and the 7-byte flags.
			assertArrayEquals(new byte[] { 1, 2, 3 }, java.util.Arrays.copyOf(back.getCertificateBody().getChatFlags(), 3));
			byte[] enc = cert.getEncoded();
			// Flipping the lowest bit of the final byte must make the signature check fail.
			enc[enc.length - 1] ^= 1;
			assertThrows(SignatureException.class, () -> CVCertificate.parseBytesToCVCertificate(enc).verify(ca.getPublic()));
		}
		assertThrows(CVCertificateException.class, () -> new CVCertificateBody(CVCertificateBody.theCpi70).setChatFlags(new byte[3]));
	}

	/** The CA name follows a CAR set after the name was read. */
	@Test
	void caNameFollowsNewCar() throws Exception {
		CVCertificateBody body = new CVCertificateBody(CVCertificateBody.theCpi70);
		body.setCar(ascii("SECA0001"));
		// The CA name is the first five characters of the CAR ("SECA0001" gives "SECA0"). It is
		// read again after each setCar and not kept from before.
		assertEquals("SECA0", body.getCaName());
		body.setCar(ascii("DKCA0001"));
		assertEquals("DKCA0", body.getCaName());
	}

	/** G0 (RSA 1024, SHA-1) and G1 (RSA 2048, SHA-256) with message recovery: body and key come back from the signature. */
	@Test
	void rsaProfilesWithRecovery() throws Exception {
		for (byte cpi : new byte[] { CVCertificateBody.theCpiG0Card, CVCertificateBody.theCpiG1Card }) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			// A CPI of 4 gets a 1024-bit key and the G0 holder OID, and any other CPI gets 2048
			// bits and the G1 OID.
			g.initialize(cpi == 4 ? 1024 : 2048);
			KeyPair issuer = g.generateKeyPair(), holder = g.generateKeyPair();
			CVCertificateBody body = new CVCertificateBody(cpi);
			body.setCar(ascii("SECA0001"));
			body.setChr(ascii("SECARD000002"));
			body.setCha(new byte[] { 1, 2, 3, 4, 5, 6, 7 });
			body.setOid(cpi == 4 ? CVCertificateG0G1.theOidHolderCardG0 : CVCertificateG0G1.theOidHolderCardG1);
			CVCertificate cert = CVCertificate.getCVCertFromCertificateBody(body);
			cert.setPublicKey(false, holder.getPublic());
			cert.sign(issuer.getPrivate(), null, null);
			CVCertificate back = CVCertificate.parseBytesToCVCertificate(cert.getEncoded());
			back.verify(issuer.getPublic());
			assertEquals(cpi, back.getCertificateBody().getCpi());
			assertArrayEquals(ascii("SECARD000002"), back.getCertificateBody().getChr());
			// Verification recovers the holder key from the signature, so after verify the parsed
			// key equals the one that was signed.
			assertEquals(holder.getPublic(), back.getPublicKey());
			// An EC key given for an RSA certificate is rejected as the wrong key type, with
			// InvalidKeyException rather than SignatureException.
			assertThrows(java.security.InvalidKeyException.class,
					() -> CVCertificate.parseBytesToCVCertificate(cert.getEncoded()).verify(ca.getPublic()));
		}
	}

	/** A brainpool key info in CVC form (signature OID, curve parameter) and back. */
	@Test
	void pkcs10KeyForm() throws Exception {
		byte[] std = card.getPublic().getEncoded();
		byte[] cvc = CvcPkcs10Util.updateCvcEcPublicKeyForExport(std);
		PublicKeyInfo pki = new PublicKeyInfo(cvc);
		// 1.2.840.10045.4.3.2 is ecdsa-with-SHA256. The CVC form carries this signature OID in
		// place of the usual EC key algorithm.
		assertEquals("1.2.840.10045.4.3.2", pki.getAlgorithmId().getOid().getString());
		assertArrayEquals(std, CvcPkcs10Util.verifyAndUpdateCvcEcPublicKey(pki));
	}
}
