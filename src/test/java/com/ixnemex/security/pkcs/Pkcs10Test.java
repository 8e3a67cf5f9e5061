/*
 * Checks that Pkcs10 certification requests interoperate with openssl in both directions. For an
 * RSA key and an EC key, the test builds a request with a subject and a key-usage extension
 * request and signs it. openssl then verifies and prints the request, and the DER is parsed back
 * and verified again. The test next parses and verifies a request that openssl made with a subject
 * alternative name and compares its PEM form with the raw DER. It ends by checking that a flipped
 * signature bit and a bad ASN.1 start are refused.
 */
package com.ixnemex.security.pkcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.x509.Attribute;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.KeyUsage;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.TestPki;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class Pkcs10Test {

	@Test
	void buildsSignsAndParsesRequestsBothWaysWithOpenssl() throws Exception {
		Path d = TestPki.dir();
		for (String alg : new String[] { "RSA", "EC" }) {
			KeyPair kp = KeyPairGenerator.getInstance(alg).generateKeyPair();
			Pkcs10 req = new Pkcs10();
			req.setSubject(new Name("cn=Req " + alg + ",o=Test Org,c=SE"));
			req.setPublicKeyInfo(new PublicKeyInfo(kp.getPublic().getEncoded()));
			Extension ku = new Extension(X509.theKeyUsage, new KeyUsage(new String[] { "digitalSignature" }).toByteArray());
			// The key usage travels as an extension-request attribute, which openssl prints as
			// "Digital Signature".
			req.setAttributes(new Attributes(new Attribute(Pkcs9.theExtensionRequest, new X509ExtensionImpl(ku))));
			req.sign(kp.getPrivate());
			Files.writeString(d.resolve("req.pem"), req.toStringInPemFormat());
			String out = TestPki.run(d, "openssl", "req", "-in", "req.pem", "-verify", "-noout", "-text");
			// openssl lists the name parts in encoded order, C first, which is the reverse of the
			// string given to Name.
			assertTrue(out.contains("verify OK") && out.contains("Subject: C = SE, O = Test Org, CN = Req " + alg), out);
			assertTrue(out.contains("Digital Signature"), out);
			Pkcs10 back = new Pkcs10(req.toByteArray());
			back.verify();
			assertEquals(kp.getPublic(), back.getPublicKey());
		}
		TestPki.run(d, "openssl", "req", "-new", "-key", "ee.key", "-subj", "/CN=From openssl", "-addext",
				"subjectAltName=DNS:x.example", "-config", "x.cnf", "-outform", "DER", "-out", "req.der");
		byte[] der = Files.readAllBytes(d.resolve("req.der"));
		Pkcs10 ossl = new Pkcs10(der);
		ossl.verify();
		assertEquals("cn=From openssl", ossl.getSubject().toString());
		assertEquals(TestPki.jdk("ee.pem").getPublicKey(), ossl.getPublicKey());
		assertTrue(ossl.getExtensions().getSubjectAltName().toString().contains("x.example"));
		// Stripping the PEM armor lines and the whitespace must leave exactly the Base64 of the
		// input DER, so re-encoding keeps every byte.
		assertEquals(Base64.getEncoder().encodeToString(der), ossl.toStringInPemFormat().replaceAll("-----[^-]*-----|\\s", ""));
		// The last byte belongs to the signature value, the final field, so parsing still succeeds
		// but verify fails.
		der[der.length - 1] ^= 1;
		assertThrows(SignatureException.class, () -> new Pkcs10(der).verify());
		// A 0x31 (SET) tag with zero length stands where a request SEQUENCE is expected.
		assertThrows(AsnException.class, () -> new Pkcs10(new byte[] { 0x31, 0 }));
	}
}
