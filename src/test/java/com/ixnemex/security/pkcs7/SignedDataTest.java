/*
 * Checks SignedData against openssl cms in both directions. Our signatures are verified by
 * openssl, and openssl signatures are parsed and verified here. Attached, detached,
 * key-identifier, SHA-384 and attribute-free variants are covered. One @BeforeAll run creates a
 * self-signed RSA signer, a self-signed P-256 signer and msg.txt. These are kept in static fields
 * and in the shared OpenSsl directory that every test reads. A last test decodes a ContentInfo in
 * a separate class loader to check that content types resolve without prior setup.
 */
package com.ixnemex.security.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignedDataTest {
	static OpenSsl ssl;
	static X509Certificate cert;
	static PrivateKey key;
	/**
	 * Every openssl cms call below passes -binary, so these exact bytes, CRLF included, are what
	 * gets signed and compared.
	 */
	static final byte[] msg = "signed text\r\n".getBytes();

	@BeforeAll
	static void pki(@TempDir Path dir) throws Exception {
		ssl = new OpenSsl(dir);
		ssl.cert("signer", "/CN=Signer", "rsa:2048", null);
		cert = ssl.cert("signer");
		key = ssl.key("signer", "RSA");
		// The curve parameters written to p256.pem are what the "ec:p256.pem" key spec on the next
		// line reads, so this step must come first.
		ssl.run("ecparam", "-name", "prime256v1", "-out", "p256.pem");
		ssl.cert("ec", "/CN=EC Signer", "ec:p256.pem", null);
		// msg.txt is the input to openssl's signing commands and the detached content for
		// -content.
		Files.write(dir.resolve("msg.txt"), msg);
	}

	@Test
	void signedByUsVerifiedByOpenssl() throws Exception {
		// With false the content is encapsulated, so openssl verifies without -content. The
		// self-signed signer.pem serves as its own trust anchor.
		Files.write(ssl.dir.resolve("att.der"), new SignedData(msg, false).sign(cert, key));
		ssl.run("cms", "-verify", "-inform", "DER", "-in", "att.der", "-CAfile", "signer.pem", "-binary", "-out", "out1");
		assertArrayEquals(msg, ssl.bytes("out1"));
		SignedData sd = new SignedData(msg, true);
		// The signer is identified by subject key identifier, which the certificate carries
		// because OpenSsl.cert always adds subjectKeyIdentifier=hash.
		sd.setUseSubjectKeyIdentifier(true);
		Files.write(ssl.dir.resolve("det.der"), sd.sign(cert, key));
		ssl.run("cms", "-verify", "-inform", "DER", "-in", "det.der", "-content", "msg.txt", "-CAfile", "signer.pem",
				"-binary", "-out", "out2");
		assertArrayEquals(msg, ssl.bytes("out2"));
		Files.write(ssl.dir.resolve("ec.der"), new SignedData(msg, false).sign(ssl.cert("ec"), ssl.key("ec", "EC")));
		ssl.run("cms", "-verify", "-inform", "DER", "-in", "ec.der", "-CAfile", "ec.pem", "-binary", "-out", "out3");
		assertArrayEquals(msg, ssl.bytes("out3"));
	}

	@Test
	void signedByOpensslVerifiedByUs() throws Exception {
		ssl.run("cms", "-sign", "-binary", "-nodetach", "-in", "msg.txt", "-signer", "signer.pem", "-inkey", "signer.key",
				"-outform", "DER", "-out", "o-att.der");
		SignedData sd = new SignedMessage(new DerDecode(ssl.bytes("o-att.der"))).getSignedData();
		// With null the encapsulated content is verified, and the result holds the signer
		// certificates, the first one being ours.
		assertEquals(cert, sd.verifySignatures(null)[0]);
		assertArrayEquals(msg, sd.getMessage());

		// Without -nodetach the content is left out, and -keyid with -md sha384 exercises
		// key-identifier signer lookup and a non-default digest.
		ssl.run("cms", "-sign", "-binary", "-keyid", "-md", "sha384", "-in", "msg.txt", "-signer", "signer.pem",
				"-inkey", "signer.key", "-outform", "DER", "-out", "o-det.der");
		SignedData det = new SignedMessage(new DerDecode(ssl.bytes("o-det.der"))).getSignedData();
		// Detached data with no content supplied is a Pkcs7Exception, which is kept distinct from
		// a bad signature.
		assertThrows(Pkcs7Exception.class, () -> det.verifySignatures(null));
		assertEquals(cert, det.verifySignatures(new AsnOctetString(msg))[0]);
		// A freshly parsed instance is used, so the mismatch is checked on an object with no
		// earlier verifySignatures call.
		SignedData other = new SignedMessage(new DerDecode(ssl.bytes("o-det.der"))).getSignedData();
		// Wrong content is a SignatureException, unlike the missing content above.
		assertThrows(SignatureException.class, () -> other.verifySignatures(new AsnOctetString("other".getBytes())));
	}

	@Test
	void signedByOpensslWithoutAttributesVerifiedByUs() throws Exception {
		// With -noattr there are no signed attributes, so the signature covers the content digest
		// directly; the output is detached, hence content is passed in.
		ssl.run("cms", "-sign", "-binary", "-noattr", "-in", "msg.txt", "-signer", "signer.pem", "-inkey", "signer.key",
				"-outform", "DER", "-out", "o-noattr.der");
		SignedData det = new SignedMessage(new DerDecode(ssl.bytes("o-noattr.der"))).getSignedData();
		assertEquals(cert, det.verifySignatures(new AsnOctetString(msg))[0]);
	}

	/** id-data encapsulated content (read from version 3) is one OCTET STRING, as openssl writes it. */
	@Test
	void encapsulatedDataEncodedLikeOpenssl() throws Exception {
		ssl.run("cms", "-sign", "-binary", "-nodetach", "-keyid", "-in", "msg.txt", "-signer", "signer.pem",
				"-inkey", "signer.key", "-outform", "DER", "-out", "o-kid.der");
		assertArrayEquals(msg, new SignedMessage(new DerDecode(ssl.bytes("o-kid.der"))).getSignedData().getMessage());
		// Our own encoding of the same id-data content is built and checked for a round trip.
		byte[] ours = new EncapsulatedContentInfo(Pkcs7.theData, new AsnOctetString(msg)).toByteArray();
		assertArrayEquals(msg, new EncapsulatedContentInfo(new DerDecode(ours)).getMessage());
		String iso = "ISO-8859-1";
		// ISO-8859-1 maps each byte to exactly one char, so String.contains works as a
		// byte-sequence search: our encoding must appear verbatim inside openssl's file.
		assertTrue(new String(ssl.bytes("o-kid.der"), iso).contains(new String(ours, iso)));
	}

	/** A ContentInfo decoded first in a fresh class loader still finds the SignedData syntax. */
	@Test
	void contentTypesKnownWithoutPkcs7Loaded() throws Exception {
		byte[] der = new SignedData(msg, false).sign(cert, key);
		// Each class-path entry is turned into a URL, so a new loader can load the project classes
		// a second time.
		URL[] cp = java.util.Arrays.stream(System.getProperty("java.class.path").split(java.io.File.pathSeparator))
				.map(p -> { try { return Paths.get(p).toUri().toURL(); } catch (Exception e) { throw new RuntimeException(e); } })
				.toArray(URL[]::new);
		// The parent is the platform loader, not the application loader, so DerDecode, ContentInfo
		// and SignedData are defined anew and no static state from classes already loaded in this
		// JVM is shared.
		try (URLClassLoader fresh = new URLClassLoader(cp, ClassLoader.getPlatformClassLoader())) {
			Class<?> dd = fresh.loadClass(DerDecode.class.getName());
			Object ci = fresh.loadClass(ContentInfo.class.getName()).getConstructor(dd)
					.newInstance(dd.getConstructor(byte[].class).newInstance(der));
			Object content = ci.getClass().getMethod("getContent").invoke(ci);
			// Names are compared because the Class objects from the two loaders are never equal.
			assertEquals(SignedData.class.getName(), content.getClass().getName());
		}
	}
}
