/*
 * Builds an attribute certificate twice, once without and once with an extension. Its holder is
 * the shared end-entity certificate, named by issuer and serial, and it is signed with the CA key.
 * Each one is decoded and verified with the CA public key, its fields are checked, and the test
 * confirms that reading the extensions leaves the re-encoding identical.
 */
package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnUtf8String;
import com.ixnemex.security.x509.sigi.IssuerAndSerial;

import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class X509AttributeCertificateTest {

	@Test
	void buildsSignsAndDecodesAttributeCertificatesWithAndWithoutExtensions() throws Exception {
		X509Certificate ca = TestPki.jdk("ca.pem"), ee = TestPki.jdk("ee.pem");
		// A single directoryName holding the CA subject serves both as the holder's issuer and as
		// the issuer of the attribute certificate.
		GeneralNames caName = new GeneralNames(new GeneralName[] { new GeneralName(new Name(ca.getSubjectX500Principal().getEncoded())) });
		for (boolean withExtensions : new boolean[] { false, true }) {
			AttributeCertificateInfo info = new AttributeCertificateInfo();
			info.setBaseCertificateId(new IssuerAndSerial(caName, new AsnInteger(ee.getSerialNumber())));
			info.setIssuer(caName);
			info.setSerialNumber(new AsnInteger(99L));
			// The two instants are 86400000 ms apart, a one-day validity.
			info.setValidity(new AttrCertValidityPeriod(new Date(1797486900000L), new Date(1797573300000L)));
			AsnArray<Attribute> attrs = new AsnArray<Attribute>(Attribute.class, 268435472);
			attrs.addElement(new Attribute(new AsnObjectIdentifier("2.5.4.72"), new AsnUtf8String("admin")));
			info.setAttributes(attrs);
			if (withExtensions)
				info.setExtensions(new X509ExtensionImpl(new Extension(X509.theSubjectKeyIdentifier,
						new SubjectKeyIdentifier(new byte[] { 7 }).toByteArray())));
			X509AttributeCertificate ac = new X509AttributeCertificate(info);
			// The algorithm is set before sign so that the signed info names SHA256withRSA.
			ac.setAlgorithmId(AlgorithmId.theSha256WithRsaEncryption);
			ac.sign(TestPki.key("ca.key", "RSA"));

			byte[] der = ac.getEncoded();
			X509AttributeCertificate back = new X509AttributeCertificate(der);
			back.verify(ca.getPublicKey());
			AttributeCertificateInfo i = back.getAttributeCertificateInfo();
			// The version was never set, so this checks the default of a new info object.
			assertEquals(AttributeCertificateInfo.theV2, i.getVersion());
			assertEquals(ee.getSerialNumber(), i.getBaseCertificateId().getSerial().getInt());
			assertEquals(caName, i.getIssuer());
			assertEquals(99, i.getSerialNumber().getInt().intValue());
			assertEquals(new Date(1797486900000L), i.getValidFrom().getTime());
			assertArrayEquals(new AsnUtf8String("admin").toByteArray(), i.getAttributes().elementAt(0).getValues().elementAt(0).toByteArray());
			// Without extensions the getter still returns an object, and its size is 0.
			assertEquals(withExtensions ? 1 : 0, i.getExtensions().size());
			// once its extensions were read it still encodes and verifies as it came
			assertArrayEquals(der, back.getEncoded());
			back.verify(ca.getPublicKey());
			// A key that does not match must raise SignatureException, not return quietly.
			assertThrows(SignatureException.class, () -> back.verify(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));
		}
		// An empty attribute certificate has no public key.
		assertNull(new X509AttributeCertificate().getPublicKey());
	}

}
