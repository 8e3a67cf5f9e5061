/*
 * Round-trips a PFX built with the project's PKCS#12 classes. certAndKey makes an EC key pair and
 * a self-signed certificate valid for one day. The test puts the certificate and the key into
 * separate bags that share a local key ID and friendly name. It encodes them with AES-256-CBC and
 * SHA-256 under a password and decodes them again. Finally the JDK's PKCS12 key store opens the
 * same bytes.
 */
package com.ixnemex.security.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnemex.security.pkcs.PrivateKeyInfo;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SignatureException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class Pkcs12Test {

	/** A key pair and a self-signed certificate for it, made with the project's classes. */
	static Object[] certAndKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		// For the EC generator, 256 bits selects the P-256 curve.
		g.initialize(256);
		KeyPair kp = g.generateKeyPair();
		X509CertificateImpl cert = new X509CertificateImpl();
		cert.setSerialNumber(new AsnInteger(7L));
		// 86400000 ms is one day, so the certificate is valid from now until the same time
		// tomorrow.
		cert.setValidity(new Validity(new AsnTime(new Date()), new AsnTime(new Date(System.currentTimeMillis() + 86400000L))));
		cert.setPublicKeyInfo(new PublicKeyInfo(new DerDecode(kp.getPublic().getEncoded())));
		cert.setIssuer(new Name("cn=Lib"));
		cert.setSubject(new Name("cn=Lib"));
		// The issuer and subject are both cn=Lib and the certificate is signed with its own key,
		// making it self-signed.
		cert.sign(kp.getPrivate(), null);
		return new Object[] { cert, kp };
	}

	@Test
	void encodesAndDecodesPfx() throws Exception {
		Object[] ck = certAndKey();
		X509CertificateImpl cert = (X509CertificateImpl) ck[0];
		KeyPair kp = (KeyPair) ck[1];
		SafeBag c = new SafeBag(), k = new SafeBag();
		c.setCertificate(cert);
		c.setFriendlyName("lib");
		c.setLocalKeyId(new byte[] { 1 });
		k.setKeyBag(new PrivateKeyInfo(kp.getPrivate().getEncoded()));
		// The same local key ID in both bags is what links the key to the certificate, so the JDK
		// store can show them as one entry under "lib".
		k.setLocalKeyId(new byte[] { 1 });
		k.setFriendlyName("lib");
		SafeContents pub = new SafeContents(), priv = new SafeContents();
		pub.addBag(c);
		priv.addBag(k);
		// 2000 is the iteration count for key derivation.
		byte[] der = new Pkcs12(Oid.theAes256_CBC_PAD, Oid.theSha256, 2000, null, null).encodePfx(pub, priv, "pw");

		// The decoded bags come back in one list with the certificate first, which the indexes
		// below rely on.
		SafeContents back = new Pkcs12().decodePfx(der, "pw");
		assertEquals(cert, back.bagAt(0).getX509Certificate());
		assertEquals("lib", back.bagAt(0).getFriendlyName());
		assertArrayEquals(kp.getPrivate().getEncoded(), back.bagAt(1).getKeyBag().toByteArray());
		assertArrayEquals(new byte[] { 1 }, back.bagAt(1).getLocalKeyId());
		// A wrong password fails the integrity check and surfaces as SignatureException.
		assertThrows(SignatureException.class, () -> new Pkcs12().decodePfx(der, "bad"));

		KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
		jdk.load(new ByteArrayInputStream(der), "pw".toCharArray());
		assertArrayEquals(kp.getPrivate().getEncoded(), jdk.getKey("lib", "pw".toCharArray()).getEncoded());
		assertEquals(cert, jdk.getCertificate("lib"));
	}
}
