/*
 * Runs LicenseManager.init on a temporary directory holding license files that fail in different
 * ways, and checks both the message init throws and the log record behind it. A handler on the
 * loggers of LicenseManager and PropertiesC14nr collects records; it is attached before each test
 * and removed after, because loggers are shared across the JVM. Signed files append a block of
 * MIME Base64 PKCS#7 data to the properties text.
 */
package com.ixnemex.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.file.ReadAll;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Rfc1779;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

	/**
	 * License text whose canonical form equals the text itself, which the own-key test relies on.
	 */
	private static final String LICENSE = "license.id=L1\nlicense.customer=acme\nfeature.signing.quantity=5\n";

	@TempDir
	Path dir;

	/**
	 * Records from one test only, since JUnit makes a new instance for each test.
	 */
	private final List<LogRecord> records = new ArrayList<LogRecord>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord r) {
			records.add(r);
		}
		public void flush() {
		}
		public void close() {
		}
	};
	private final Logger[] loggers = {
		Logger.getLogger(LicenseManager.class.getName()),
		Logger.getLogger(PropertiesC14nr.class.getName())
	};

	@BeforeEach
	void listen() {
		for (Logger l : loggers) {
			l.addHandler(handler);
		}
	}

	@AfterEach
	void stopListening() {
		for (Logger l : loggers) {
			l.removeHandler(handler);
		}
	}

	/** Runs init() as a caller does and returns the message it refuses with. */
	private String refusal() {
		LicenseManager manager = new LicenseManager();
		manager.setDirectory(dir.toFile());
		// init must fail; only the message of its exception is returned.
		return assertThrows(RuntimeException.class, manager::init).getMessage();
	}

	private void assertLogged(String pattern, Object... params) {
		// Compares the unformatted pattern, so {0} stays literal; parameters are compared, in
		// order, only when any are given.
		assertTrue(records.stream().anyMatch(r -> r.getMessage().equals(pattern)
				&& (params.length == 0 || Arrays.asList(r.getParameters()).equals(Arrays.asList(params)))),
				pattern);
	}

	private File write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	private static String block(byte[] der) {
		// The MIME encoder breaks the Base64 text into lines between the BEGIN and END markers.
		return "-----BEGIN DIGITAL SIGNATURE-----\n" + Base64.getMimeEncoder().encodeToString(der)
				+ "\n-----END DIGITAL SIGNATURE-----\n";
	}

	@Test
	void directoryWithoutLicenseFilesIsRefused() throws Exception {
		write("readme.txt", LICENSE);
		// Only .license files count; readme.txt holds license text but is not read.
		assertEquals("License directory contains no .license files: " + dir.toFile().getAbsolutePath(), refusal());
		assertLogged("No license files were found in directory {0}.");
	}

	@Test
	void unsignedFileIsSkipped() throws Exception {
		File f = write("a.license", LICENSE);
		assertEquals("No valid license found.", refusal());
		// The record's parameters are the file and the reason; here the file has no signature
		// block.
		assertLogged("Incorrect signature on the license file {0}. File is ignored.", f, "Config file not signed");
	}

	@Test
	void signatureBlockThatDoesNotParseIsSkipped() throws Exception {
		// The Base64 is valid, but the bytes it holds are not DER, so the block fails to parse.
		File f = write("a.license", LICENSE + block("not a PKCS#7 structure".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("No valid license found.", refusal());
		assertLogged("Incorrect signature on the license file {0}. File is ignored.", f, "Signature does not parse");
	}

	@Test
	void fileSignedWithOwnKeyIsSkipped() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509CertificateImpl cert = new X509CertificateImpl();
		Name name = Rfc1779.toDn("cn=Own Key,c=SE");
		cert.setSubject(name);
		cert.setIssuer(name);
		cert.setSerialNumber(new AsnInteger(1));
		cert.setPublicKeyInfo(new PublicKeyInfo(new DerDecode(kp.getPublic().getEncoded())));
		cert.setValidity(new Validity(new Date(), new Date(System.currentTimeMillis() + 86400000L)));
		// Self-signed certificate valid for 86400000 ms, one day from now.
		cert.sign(kp.getPrivate());
		// the canonical text of LICENSE is LICENSE itself
		byte[] der = new SignedData(LICENSE.getBytes(StandardCharsets.UTF_8), true).sign(cert, kp.getPrivate());

		File f = write("a.license", LICENSE + block(der));
		// The signature checks pass, but the file still yields no license.
		assertEquals("No valid license found.", refusal());
		// the signature itself verifies against the enclosed certificate; the licence attributes are missing
		assertLogged("Incorrect signature on the license file {0}. File is ignored.", f, "not a properly signed license");
	}

	@Test
	void lineWithoutEqualsIsReportedAndFileSkipped() throws Exception {
		write("a.license", "license.id=L1\nthis line has no value\nlicense.customer=acme\n");
		assertEquals("No valid license found.", refusal());
		// A line without = is logged and the whole file is skipped.
		assertLogged("Non-comment line \"this line has no value\" contained no \"=\". Is comment char correct?");
	}

	@Test
	void readerReturnsTextWithoutSignatureBlock() throws Exception {
		// No verifier is passed (null) and the block bytes are no valid signature, yet the reader
		// still returns exactly the text before the block.
		SignatureVerifyingReader r = new SignatureVerifyingReader(new StringReader(LICENSE + block(new byte[] {5, 0})), null);
		assertEquals(LICENSE, ReadAll.fromReader(r));
	}
}
