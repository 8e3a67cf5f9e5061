/*
 * Checks that textual certificate patterns compiled by CertificatePatternFactory match the
 * expected certificates. Each pattern in the table is tried on three certificates: an end-entity
 * certificate parsed by the JDK, the same bytes parsed by X509CertificateImpl, and a CA
 * certificate. Both certificate classes must therefore give the same answer. The rows cover serial
 * numbers in hex and decimal, key usage, issuer and subject wildcards, extended key usage by name
 * or OID, name attributes with an escaped comma, and and/or/not combinations, followed by the
 * normalized text form and inputs that must be rejected.
 */
package com.ixnemex.security.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnemex.security.x509.TestPki;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificatePatternFactoryTest {

	@Test
	void matchesPatternsAgainstCertificates() throws Exception {
		X509Certificate ee = TestPki.jdk("ee.pem"), ca = TestPki.jdk("ca.pem");
		X509Certificate own = new X509CertificateImpl(ee.getEncoded());
		// The two serial rows are one value: 0x1234567890 = 18 × 2^32 + 0x34567890 = 77309411328 +
		// 878082192 = 78187493520.
		String[][] cases = { // pattern, matches ee, matches ca
				{ "serialnumber=0x1234567890", "true", "false" }, { "serialnumber=78187493520", "true", "false" },
				{ "keyusage=*nonrepudiation*", "true", "false" }, { "keyusage=keycertsign", "false", "true" },
				{ "issuer=*cn=test ca*", "true", "true" }, { "subject=*ou=unit*", "true", "false" },
				{ "eku=id-kp-clientAuth", "true", "false" }, { "eku=emailprotection", "true", "false" },
				{ "eku=1.3.6.1.5.5.7.3.4", "true", "false" }, { "eku=id-kp-serverAuth", "false", "false" },
				{ "cn=ann*", "true", "false" }, { "o=test org", "true", "true" }, { "cn=*o'neil\\, jr.", "true", "false" },
				{ "&(issuer=*test ca*)(cn=ann*)", "true", "false" }, { "|(cn=nobody)(eku=clientauth)", "true", "false" },
				{ "!(cn=ann*)", "false", "true" }, { "&(issuer=*test ca*)(!(keyusage=keycertsign))", "true", "false" },
				{ "*test org*", "true", "true" } };
		for (String[] c : cases) {
			CertificatePattern p = CertificatePatternFactory.getCertificatePattern(c[0]);
			assertEquals(Boolean.parseBoolean(c[1]), p.match(ee), c[0]);
			assertEquals(Boolean.parseBoolean(c[1]), p.match(own), c[0]);
			assertEquals(Boolean.parseBoolean(c[2]), p.match(ca), c[0]);
		}
		// toString gives the normalized form: the id-kp- name becomes the extension's full name
		// with the usage in its own case.
		assertEquals("extendedKeyUsage=ClientAuth", CertificatePatternFactory.getCertificatePattern("eku=id-kp-clientauth").toString());
		// An unknown usage name, unbalanced parentheses and a non-numeric serial each make
		// compilation throw.
		for (String bad : new String[] { "eku=nonsense", "(cn=a", "&(cn=a))", "serialnumber=xyz" })
			assertThrows(CertificatePatternFactoryException.class, () -> CertificatePatternFactory.getCertificatePattern(bad), bad);
	}
}
