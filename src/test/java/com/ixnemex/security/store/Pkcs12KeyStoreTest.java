/*
 * Checks the iD2Store PKCS#12 keystore against the JDK's SUN PKCS12 in both directions. One test
 * reads a keytool-made file with both, compares certificates and keys, adds entries through the
 * provider, stores, and reads the result back with SUN and with the provider under other type
 * names. A wrong password must fail. A second test loads a copy of the shared keys.p12 through
 * Pkcs12KeyStore.Parameters and checks that a deletion reaches the file with no store call.
 */
package com.ixnemex.security.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs12KeyStoreTest {
	/**
	 * keytool's PKCS12 uses the store password for keys too, so one password serves both store and
	 * entries.
	 */
	static final char[] PW = "secret1".toCharArray();

	@TempDir
	Path dir;

	static KeyStore load(String type, String provider, InputStream in) throws Exception {
		KeyStore ks = KeyStore.getInstance(type, provider);
		ks.load(in, PW);
		return ks;
	}

	@Test
	void loadsGetsSetsAndStoresKeytoolFile() throws Exception {
		// This test never calls TestStores, so the provider is installed here before getInstance
		// names it.
		ID2Store.install();
		String[] ks = { "-keystore", "kt.p12", "-storetype", "PKCS12", "-storepass", "secret1" };
		String kt = System.getProperty("java.home") + "/bin/keytool";
		TestStores.run(dir, kt, "-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-dname", "CN=Rsa", ks);
		TestStores.run(dir, kt, "-genkeypair", "-alias", "ec", "-keyalg", "EC", "-dname", "CN=Ec", ks);
		// Each keystore gets its own stream, because a load consumes the stream it reads.
		KeyStore jdk = load("PKCS12", "SUN", new FileInputStream(dir.resolve("kt.p12").toFile()));
		KeyStore p12 = load("p12", "iD2Store", new FileInputStream(dir.resolve("kt.p12").toFile()));

		assertEquals(jdk.getCertificate("rsa"), p12.getCertificate("rsa"));
		assertArrayEquals(jdk.getKey("rsa", PW).getEncoded(), p12.getKey("rsa", PW).getEncoded());
		// The RSA key comes back in CRT form, not just as modulus and exponent.
		assertTrue(p12.getKey("rsa", PW) instanceof RSAPrivateCrtKey);
		assertArrayEquals(jdk.getKey("ec", PW).getEncoded(), p12.getKey("ec", PW).getEncoded());

		Certificate[] chain = jdk.getCertificateChain("ec");
		p12.setKeyEntry("copy", jdk.getKey("ec", PW), PW, chain);
		p12.setCertificateEntry("trusted", jdk.getCertificate("rsa"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, PW);

		// The file written by the provider is read by SUN, so its format must be standard PKCS#12.
		KeyStore back = load("PKCS12", "SUN", new ByteArrayInputStream(out.toByteArray()));
		assertTrue(back.isKeyEntry("copy") && back.isKeyEntry("rsa"));
		assertArrayEquals(jdk.getKey("ec", PW).getEncoded(), back.getKey("copy", PW).getEncoded());
		assertEquals(chain[0], back.getCertificate("copy"));
		KeyStore mine = load("pfx", "iD2Store", new ByteArrayInputStream(out.toByteArray()));
		assertTrue(mine.isCertificateEntry("trusted") && mine.isKeyEntry("copy"));
		// A wrong password is reported as IOException at load time.
		assertThrows(IOException.class, () -> KeyStore.getInstance("PKCS12", "iD2Store")
				.load(new ByteArrayInputStream(out.toByteArray()), "bad".toCharArray()));
	}

	@Test
	void autoSaveWritesADeletionToAShortNamedFile() throws Exception {
		File file = dir.resolve("ks").toFile();
		Files.copy(TestStores.file("keys.p12").toPath(), file.toPath());
		KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(TestStores.thePass.toCharArray());
		KeyStore p12 = KeyStore.getInstance("p12", "iD2Store");
		// With the third argument true, the deleteEntry below reaches the file by itself: the file
		// is reread with no store call in between.
		p12.load(new Pkcs12KeyStore.Parameters(file, pp, true));
		p12.deleteEntry("leaf");
		KeyStore back = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(file)) {
			back.load(in, pp.getPassword());
		}
		assertFalse(back.containsAlias("leaf"));
		// The rewrite keeps the remaining entry as a key entry.
		assertTrue(back.isKeyEntry("ca"));
	}
}
