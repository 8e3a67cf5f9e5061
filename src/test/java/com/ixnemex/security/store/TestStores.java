/*
 * Builds the shared test data once per JVM: keytool makes keys.p12 with a CA and a leaf it issued,
 * and openssl derives the PEM, DER and PKCS#7 files. dir() is synchronized and caches the
 * directory in myDir, so every test class gets the same files. Each call, the early return
 * included, installs both providers first. The other helpers all go through dir(). A shutdown hook
 * deletes the directory tree.
 */
package com.ixnemex.security.store;

import com.ixnemex.security.x509.provider.ID2X509;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Test data made once per run with keytool and openssl in a temporary directory: keys.p12
 * (pass "secret") with key entries "ca" (self-signed CA) and "leaf" (issued by ca), ca.cer
 * (DER), leaf.pem (PEM), both.p7b (openssl crl2pkcs7 -nocrl, DER), certs/ (ca.cer, leaf.pem,
 * readme.txt). Removed when the JVM ends.
 */
public class TestStores {
	public static final String thePass = "secret";
	/**
	 * This stays null until a build completes. A build that throws leaves it null, so the next
	 * call starts over in a new temporary directory.
	 */
	private static Path myDir;

	public static synchronized Path dir() throws Exception {
		// Installed before the early return, so every caller gets the providers, not only the
		// first.
		ID2Store.install();
		ID2X509.install();
		if (myDir != null)
			return myDir;
		Path d = Files.createTempDirectory("stores");
		String kt = System.getProperty("java.home") + "/bin/keytool";
		String[] ks = { "-keystore", "keys.p12", "-storetype", "PKCS12", "-storepass", thePass, "-keypass", thePass };
		// Extension bc:c marks the certificate as a CA.
		run(d, kt, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA,O=Test", "-ext", "bc:c",
				"-validity", "30", ks);
		run(d, kt, "-genkeypair", "-alias", "leaf", "-keyalg", "RSA", "-dname", "CN=Test Leaf,O=Test",
				"-validity", "10", ks);
		// The leaf is self-signed at first; the request, issuance by ca and re-import replace it
		// with the issued certificate, giving keys.p12 the chain leaf then ca.
		run(d, kt, "-certreq", "-alias", "leaf", "-file", "leaf.csr", ks);
		run(d, kt, "-gencert", "-alias", "ca", "-validity", "10", "-infile", "leaf.csr", "-outfile", "leaf.pem", "-rfc", ks);
		run(d, kt, "-importcert", "-alias", "leaf", "-file", "leaf.pem", "-noprompt", ks);
		run(d, kt, "-exportcert", "-alias", "ca", "-file", "ca.cer", ks);
		// crl2pkcs7 takes the PEM certificate files passed with -certfile, so the CA's DER export
		// is converted first.
		run(d, "openssl", "x509", "-inform", "DER", "-in", "ca.cer", "-out", "ca.pem");
		run(d, "openssl", "crl2pkcs7", "-nocrl", "-certfile", "leaf.pem", "-certfile", "ca.pem", "-outform", "DER",
				"-out", "both.p7b");
		Files.createDirectory(d.resolve("certs"));
		Files.copy(d.resolve("ca.cer"), d.resolve("certs/ca.cer"));
		Files.copy(d.resolve("leaf.pem"), d.resolve("certs/leaf.pem"));
		// A non-certificate file sits among the certificates in certs/.
		Files.write(d.resolve("certs/readme.txt"), "not a certificate".getBytes());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(d.toFile())));
		myDir = d;
		return d;
	}

	/**
	 * Runs a tool in dir; an array argument is spread.
	 */
	public static void run(Path dir, Object... cmd) throws Exception {
		java.util.List<String> args = new java.util.ArrayList<>();
		for (Object o : cmd) {
			// A String[] is spread into separate arguments. Anything else is cast to String, so
			// other types throw ClassCastException.
			if (o instanceof String[])
				args.addAll(java.util.Arrays.asList((String[]) o));
			else
				args.add((String) o);
		}
		Process p = new ProcessBuilder(args).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is drained before waitFor so the child cannot stall on a full pipe; it then
		// only serves the error message.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(args + ": " + out);
	}

	/**
	 * Children are deleted first so the directory is empty when it is removed. listFiles gives
	 * null for a plain file, which ends the recursion.
	 */
	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}

	public static File file(String name) throws Exception {
		return dir().resolve(name).toFile();
	}

	/** keys.p12 loaded with the JDK's PKCS12. */
	public static KeyStore keys() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(file("keys.p12"))) {
			ks.load(in, thePass.toCharArray());
		}
		return ks;
	}

	public static X509Certificate cert(String name) throws Exception {
		try (InputStream in = new FileInputStream(file(name))) {
			// The SUN X.509 factory accepts either PEM or DER, so names such as leaf.pem and
			// ca.cer both work.
			return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(in);
		}
	}
}
