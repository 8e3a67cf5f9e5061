/*
 * Compares X509CertificateImpl with the JDK on the shared openssl certificates: getters, critical
 * and non-critical OID sets, and verification. It then reads through the iD2X509 factory from DER,
 * PEM, bare Base64, hex and hex prefixed with {ASN1} or {ASN}. Other tests re-encode after reading
 * extensions, after a new signature and after changeElement. They also decode extensions in a
 * fresh class loader and build self-signed RSA, EC and DSA certificates that the JDK verifies.
 */
package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.x509.provider.ID2X509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class X509CertificateImplTest {

	@Test
	void parsesOpensslCertificateInEveryEncodingAndVerifies() throws Exception {
		byte[] der = TestPki.bytes("ee.der");
		X509Certificate ca = TestPki.jdk("ca.pem"), jdk = TestPki.jdk("ee.der");
		X509CertificateImpl c = new X509CertificateImpl(der);
		assertEquals(jdk.getSubjectX500Principal(), c.getSubjectX500Principal());
		assertEquals(ca.getSubjectX500Principal(), c.getIssuerX500Principal());
		// TestPki issued the certificate with -set_serial 0x1234567890.
		assertEquals(new BigInteger("1234567890", 16), c.getSerialNumber());
		assertEquals(jdk.getNotBefore(), c.getNotBefore());
		assertEquals(jdk.getNotAfter(), c.getNotAfter());
		assertEquals(jdk.getPublicKey(), c.getPublicKey());
		assertArrayEquals(jdk.getKeyUsage(), c.getKeyUsage());
		assertEquals(List.of("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.4"), c.getExtendedKeyUsage());
		// -1 marks a certificate that is not a CA; the CA was made with pathlen:1.
		assertEquals(-1, c.getBasicConstraints());
		assertEquals(1, new X509CertificateImpl(TestPki.bytes("ca.der")).getBasicConstraints());
		assertEquals(jdk.getCriticalExtensionOIDs(), c.getCriticalExtensionOIDs());
		assertEquals(jdk.getNonCriticalExtensionOIDs(), c.getNonCriticalExtensionOIDs());
		// The regex cuts the email value out of the SAN text.
		assertEquals("ann@example.com", c.getExtensions().getSubjectAltName().toString().replaceAll(".*=(.*@[^,]*).*", "$1"));
		c.verify(ca.getPublicKey());
		assertThrows(SignatureException.class, () -> c.verify(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));

		// install makes the provider name "iD2X509" available to getInstance.
		ID2X509.install();
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "iD2X509");
		String hex = HexFormat.of().formatHex(der);
		for (byte[] in : new byte[][] { der, TestPki.bytes("ee.pem"), Base64.getMimeEncoder().encode(der),
				hex.getBytes(), ("{ASN1}" + hex).getBytes(), ("{ASN}" + hex).getBytes() })
			assertArrayEquals(der, cf.generateCertificate(new ByteArrayInputStream(in)).getEncoded());
		// several PEM entries in one stream (Base64InputStream.available)
		byte[] two = (new String(TestPki.bytes("ca.pem")) + new String(TestPki.bytes("ee.pem"))).getBytes();
		// Two concatenated PEM blocks must yield two certificates, not stop after the first.
		assertEquals(2, cf.generateCertificates(new ByteArrayInputStream(two)).size());
		// A single bare Base64 block yields exactly one certificate.
		assertEquals(1, cf.generateCertificates(new ByteArrayInputStream(Base64.getMimeEncoder().encode(der))).size());
	}

	@Test
	void newSignatureAndExtensionChangedAfterDecodeAreEncoded() throws Exception {
		byte[] der = TestPki.bytes("ee.der");
		X509CertificateImpl c = new X509CertificateImpl(der);
		// Only reading the SAN here must not change the encoding checked next.
		c.getExtensions().getSubjectAltName();
		assertArrayEquals(der, c.getEncoded());
		byte[] sig = c.getSignature().clone();
		// Flipping the last bit gives a different signature, which setSignature must carry into
		// the encoding.
		sig[sig.length - 1] ^= 1;
		c.setSignature(sig);
		assertArrayEquals(sig, new X509CertificateImpl(c.getEncoded()).getSignature());

		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The SKI is replaced before re-signing with a new key. getExtensionValue returns the
		// extnValue OCTET STRING: 04 05 wrapping 04 03 01 02 03.
		c.getExtensions().changeElement(new Extension(X509.theSubjectKeyIdentifier, new SubjectKeyIdentifier(new byte[] { 1, 2, 3 }).toByteArray()));
		c.sign(kp.getPrivate());
		X509CertificateImpl back = new X509CertificateImpl(c.getEncoded());
		back.verify(kp.getPublic());
		assertArrayEquals(new byte[] { 4, 5, 4, 3, 1, 2, 3 }, back.getExtensionValue("2.5.29.14"));
	}

	@Test
	void extensionsOfPkixAndEtsiDecodeInAFreshClassLoader() throws Exception {
		URL classes = X509CertificateImpl.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the classes load only from their code location, so
		// extension decoding must work in a loader where they were never used.
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
			Object cert = fresh.loadClass(X509CertificateImpl.class.getName()).getConstructor(byte[].class)
					.newInstance((Object) TestPki.bytes("ee.der"));
			String ext = cert.getClass().getMethod("getExtensions").invoke(cert).toString();
			assertTrue(ext.contains("AuthorityInfoAccess: AccessMethod=ad-ocsp"), ext);
			assertTrue(ext.contains("QcStatements: QC Statement Oid=id-etsi-qcs-QcCompliance"), ext);
		}
	}

	@Test
	void buildsAndSignsRsaEcDsaCertificatesTheJdkVerifies() throws Exception {
		// One self-signed certificate is built per key type from a key generated with default
		// sizes.
		for (String alg : new String[] { "RSA", "EC", "DSA" }) {
			KeyPair kp = KeyPairGenerator.getInstance(alg).generateKeyPair();
			X509CertificateImpl c = new X509CertificateImpl();
			c.setSerialNumber(new AsnInteger(42L));
			long now = System.currentTimeMillis();
			c.setValidity(new Validity(new Date(now - 1000), new Date(now + 86400000L)));
			c.setPublicKeyInfo(new PublicKeyInfo(kp.getPublic().getEncoded()));
			Name name = new Name("cn=Root " + alg + ",o=Test,c=SE");
			c.setIssuer(name);
			c.setSubject(name);
			Extension ku = new Extension(X509.theKeyUsage, new KeyUsage(new String[] { "keyCertSign", "cRLSign" }).toByteArray());
			// Only key usage is marked critical, which the check of critical OIDs below relies on.
			ku.setCritical();
			Extension bc = new Extension(X509.theBasicConstraints, new BasicConstraints(3).toByteArray());
			Extension ski = new Extension(X509.theSubjectKeyIdentifier, new SubjectKeyIdentifier(new byte[] { 1, 2, 3 }).toByteArray());
			c.setExtensions(new Extension[] { ku, bc, ski });
			c.sign(kp.getPrivate());

			X509Certificate j = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
					.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
			j.verify(kp.getPublic());
			assertEquals("CN=Root " + alg + ",O=Test,C=SE", j.getSubjectX500Principal().getName(), alg);
			assertEquals(3, j.getBasicConstraints());
			// keyCertSign is bit 5 and cRLSign is bit 6 in the JDK's nine-entry array.
			assertArrayEquals(new boolean[] { false, false, false, false, false, true, true, false, false }, j.getKeyUsage());
			assertEquals(java.util.Set.of("2.5.29.15"), j.getCriticalExtensionOIDs());
			assertArrayEquals(new byte[] { 4, 5, 4, 3, 1, 2, 3 }, j.getExtensionValue("2.5.29.14"), alg);
			new X509CertificateImpl(c.getEncoded()).verify(kp.getPublic());
			// Two days after now lies past the one-day notAfter.
			assertThrows(CertificateExpiredException.class, () -> c.checkValidity(new Date(now + 2 * 86400000L)));
		}
	}
}
