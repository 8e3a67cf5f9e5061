/*
 * Checks chain building and issuer lookup in CertificateChainUtil against the TestPki
 * certificates. It adds a second self-signed CA, made with openssl, that has the CA's subject name
 * but another key, so the lookup must pick the issuer whose key identifier matches the end
 * entity's authority key identifier. This holds whether the candidates come from an array, a list
 * or a KeyStore. It also reads extensions through X509ExtensionUtil, which returns null where a
 * certificate or CRL lacks the extension.
 */
package se.jalrelin.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.x509.CrlEntry;
import com.ixnemex.security.x509.TestPki;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CertificateChainUtilTest {

	@Test
	void buildsChainsFindsIssuersAndReadsExtensions() throws Exception {
		X509Certificate ca = TestPki.jdk("ca.pem"), ee = new X509CertificateImpl(TestPki.bytes("ee.der"));
		// same name as the CA, other key: its key identifier does not match the AKI of ee
		TestPki.run(TestPki.dir(), "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca2.key",
				"-subj", "/C=SE/O=Test Org/CN=Test CA", "-extensions", "v3ca", "-config", "x.cnf", "-out", "ca2.pem");
		X509Certificate other = TestPki.jdk("ca2.pem");
		// The candidates include ee itself and the decoy CA. The chain stops at the matching CA
		// and leaves the decoy out.
		X509Certificate[] chain = CertificateChainUtil.getChainFor(ee, new X509Certificate[] { ee, ca, other });
		assertArrayEquals(new X509Certificate[] { ee, ca }, chain);
		assertSame(ca, CertificateChainUtil.findIssuer(List.of(other, ca), ee, true)); // AKI picks ca
		// With only the decoy available, the chain is ee alone; the decoy is not added just
		// because its name matches.
		assertArrayEquals(new X509Certificate[] { ee }, CertificateChainUtil.getChainFor(ee, List.of(other)));
		assertNull(CertificateChainUtil.findIssuer(List.of(ee), ee, false)); // not a CA

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("other", other);
		ks.setCertificateEntry("ca", ca);
		assertEquals(ca, CertificateChainUtil.findIssuer(ks, ee, true));
		assertEquals(2, CertificateChainUtil.getCertificates(ks).size());
		X509CRL crl = TestPki.crl(new CrlEntry[0]);
		// The CRL has no authority key identifier, so either CA with the matching name may be
		// returned.
		assertTrue(List.of(ca, other).contains(CertificateChainUtil.findIssuer(ks, crl))); // the CRL has no AKI

		// replaceAll keeps only the text after the last "=", which should be the policy OID
		// 1.2.3.4.
		assertEquals("1.2.3.4", X509ExtensionUtil.getCertificatePolicies(ee).toString().replaceAll(".*=", ""));
		assertTrue(X509ExtensionUtil.getAuthorityInfoAccess(ee).toString().contains("http://localhost/ocsp"));
		byte[] ski = X509CertificateImpl.getExtensionValue(ca, "2.5.29.14");
		// Dropping the first two bytes of the extension value (a tag and a one-byte length) leaves
		// the raw subject key identifier, which must equal the key identifier in ee's authority
		// key identifier.
		assertArrayEquals(java.util.Arrays.copyOfRange(ski, 2, ski.length),
				X509ExtensionUtil.getAuthorityKeyIdentifier(ee).getKeyIdentifier().getValue());
		assertNull(X509ExtensionUtil.getAuthorityKeyIdentifier(ca));
		assertNull(X509ExtensionUtil.getDeltaCrlIndicator(crl));
		assertFalse(X509ExtensionUtil.certHasExtKeyUsageOcsp(ee));
		assertNull(X509ExtensionUtil.getCertificatePolicies(ca));
		assertSame(null, X509ExtensionUtil.getAuthorityInfoAccess(ca));
	}
}
