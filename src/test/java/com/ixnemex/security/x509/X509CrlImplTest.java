/*
 * Checks CRL handling in both directions. A CRL fixture read through the iD2X509 provider is
 * verified against the CA key and queried for revocation, reason, date and CRL number. A CRL built
 * as X509CrlImpl from CrlEntry objects is then read by the platform SUN factory, converted back
 * through CrlUtil, parsed alongside the fixture as a multi-CRL stream, and checked with the
 * openssl command. The fixtures ca.pem, ee.pem and ca.crl come from TestPki.
 */
package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.x509.provider.ID2X509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

import se.jalrelin.security.util.CrlUtil;

class X509CrlImplTest {

	@Test
	void parsesVerifiesAndBuildsCrls() throws Exception {
		ID2X509.install();
		// The factory is looked up by provider name, so the install call above must come first.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "iD2X509");
		X509Certificate ca = TestPki.jdk("ca.pem"), ee = TestPki.jdk("ee.pem");
		X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(TestPki.bytes("ca.crl")));
		crl.verify(ca.getPublicKey());
		assertTrue(crl.isRevoked(ee));
		assertFalse(crl.isRevoked(ca));
		X509CRLEntry e = crl.getRevokedCertificate(ee.getSerialNumber());
		assertEquals(CRLReason.KEY_COMPROMISE, e.getRevocationReason());
		// The revocation date must lie within 600000 ms, ten minutes, of now, so ca.crl has to be
		// freshly made.
		assertTrue(Math.abs(e.getRevocationDate().getTime() - System.currentTimeMillis()) < 600000L);
		assertEquals(BigInteger.valueOf(5), CrlNumber.fromCrl(crl));
		// A newly generated RSA key cannot match the CA signature, so verify must throw rather
		// than return.
		assertThrows(SignatureException.class, () -> crl.verify(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));

		// The second entry uses serial 77 with no reason, so it reads back with a null reason
		// below.
		CrlEntry held = new CrlEntry(ee.getSerialNumber(), new Date(1000000000000L));
		held.setRevocationReason(CrlReason.theKeyCompromise);
		// The CRL number extension holds the encoded integer 9, which the SUN reader must decode
		// back to 9.
		X509CrlImpl mine = TestPki.crl(new CrlEntry[] { held, new CrlEntry(77, new Date()) },
				new Extension(X509.theCrlNumber, new AsnInteger(9L).toByteArray()));
		X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509", "SUN")
				.generateCRL(new ByteArrayInputStream(mine.getEncoded()));
		jdk.verify(ca.getPublicKey());
		assertEquals(CRLReason.KEY_COMPROMISE, jdk.getRevokedCertificate(ee.getSerialNumber()).getRevocationReason());
		assertEquals(new Date(1000000000000L), jdk.getRevokedCertificate(ee.getSerialNumber()).getRevocationDate());
		assertNull(jdk.getRevokedCertificate(BigInteger.valueOf(77)).getRevocationReason());
		assertEquals(BigInteger.valueOf(9), CrlNumber.fromCrl(jdk));
		// Converts the platform object back into X509CrlImpl; serial 78 was never listed, so it is
		// not revoked.
		X509CrlImpl back = CrlUtil.getX509CRLImpl(jdk);
		assertTrue(back.isRevoked(BigInteger.valueOf(77)));
		assertFalse(back.isRevoked(BigInteger.valueOf(78)));
		String pem = "-----BEGIN X509 CRL-----\n" + Base64.getMimeEncoder().encodeToString(mine.getEncoded()) + "\n-----END X509 CRL-----\n";
		// The ca.crl text followed by this PEM block holds two CRLs, and generateCRLs must return
		// both.
		assertEquals(2, cf.generateCRLs(new ByteArrayInputStream((new String(TestPki.bytes("ca.crl")) + pem).getBytes())).size());
		Files.write(TestPki.dir().resolve("mine.crl"), mine.getEncoded());
		// openssl runs in the TestPki directory so the relative names mine.crl and ca.pem resolve.
		assertTrue(TestPki.run(TestPki.dir(), "openssl", "crl", "-inform", "DER", "-in", "mine.crl", "-CAfile", "ca.pem",
				"-noout").contains("verify OK"));
		// reason code <-> reason flag bit: privilegeWithdrawn 9 is bit 7, removeFromCRL 8 has none of its own
		assertEquals(7, CrlUtil.crlReason2ReasonFlag(9));
		assertEquals(9, CrlUtil.reasonFlag2CrlReason(7));
		// Code 11 has no mapped bit and yields 0.
		assertEquals(0, CrlUtil.crlReason2ReasonFlag(11));
	}
}
