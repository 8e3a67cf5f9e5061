package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnUtcTime;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Base64;
import java.util.List;

/**
 * Test data made once per run with openssl in a temporary directory: ca.key/ca.pem (RSA CA,
 * "C=SE,O=Test Org,CN=Test CA"), ee.key/ee.csr/ee.pem (EC P-256, serial 0x1234567890, with key
 * usage, EKU, SKI/AKI, SAN, CRL DP, policies, AIA and a QC statement), ca.crl (ee revoked for
 * keyCompromise, CRL number 5), and DER copies ca.der, ee.der.
 */
public class TestPki {
	private static Path myDir;

	static final String theConf = String.join("\n", "[req]", "distinguished_name=dn", "[dn]", "[v3ca]",
			"basicConstraints=critical,CA:true,pathlen:1", "keyUsage=critical,keyCertSign,cRLSign",
			"subjectKeyIdentifier=hash", "[ee]", "basicConstraints=CA:false",
			"keyUsage=critical,digitalSignature,nonRepudiation", "extendedKeyUsage=clientAuth,emailProtection",
			"subjectKeyIdentifier=hash", "authorityKeyIdentifier=keyid",
			"subjectAltName=email:ann@example.com,DNS:ann.example.com",
			"crlDistributionPoints=URI:http://localhost/ca.crl", "certificatePolicies=1.2.3.4",
			"authorityInfoAccess=OCSP;URI:http://localhost/ocsp",
			"1.3.6.1.5.5.7.1.3=DER:30:0a:30:08:06:06:04:00:8e:46:01:01", "[ca]", "default_ca=cadef", "[cadef]",
			"database=index.txt", "crlnumber=crlnumber", "default_md=sha256", "default_crl_days=7", "");

	public static synchronized Path dir() throws Exception {
		if (myDir != null)
			return myDir;
		Path d = Files.createTempDirectory("pki");
		Files.writeString(d.resolve("x.cnf"), theConf);
		Files.writeString(d.resolve("index.txt"), "");
		Files.writeString(d.resolve("crlnumber"), "05\n");
		run(d, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-subj",
				"/C=SE/O=Test Org/CN=Test CA", "-days", "30", "-extensions", "v3ca", "-config", "x.cnf", "-out", "ca.pem");
		run(d, "openssl", "req", "-new", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-keyout",
				"ee.key", "-subj", "/C=SE/O=Test Org/OU=Unit+serialNumber=1234/CN=Ann O'Neil, Jr.", "-config", "x.cnf",
				"-out", "ee.csr");
		run(d, "openssl", "x509", "-req", "-in", "ee.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial",
				"0x1234567890", "-days", "10", "-extfile", "x.cnf", "-extensions", "ee", "-out", "ee.pem");
		run(d, "openssl", "ca", "-config", "x.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-revoke", "ee.pem",
				"-crl_reason", "keyCompromise");
		run(d, "openssl", "ca", "-config", "x.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-gencrl", "-out", "ca.crl");
		run(d, "openssl", "x509", "-in", "ca.pem", "-outform", "DER", "-out", "ca.der");
		run(d, "openssl", "x509", "-in", "ee.pem", "-outform", "DER", "-out", "ee.der");
		myDir = d;
		return d;
	}

	/** Runs a tool in dir and returns its output; a non-zero exit throws. */
	public static String run(Path dir, String... cmd) throws Exception {
		List<String> args = new ArrayList<>(List.of(cmd));
		Process p = new ProcessBuilder(args).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(args + ": " + out);
		return out;
	}

	public static byte[] bytes(String name) throws Exception {
		return Files.readAllBytes(dir().resolve(name));
	}

	/** A certificate parsed by the JDK. */
	public static X509Certificate jdk(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
				.generateCertificate(new ByteArrayInputStream(bytes(name)));
	}

	/** A PKCS#8 PEM private key (openssl's default output). */
	public static PrivateKey key(String name, String alg) throws Exception {
		String pem = new String(bytes(name)).replaceAll("-----[^-]*-----", "");
		return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
	}

	/** A CRL of ca with the given entries and extensions, signed by ca.key. */
	public static X509CrlImpl crl(CrlEntry[] entries, Extension... ext) throws Exception {
		X509CrlImpl n = new X509CrlImpl();
		n.setIssuer(new Name(jdk("ca.pem").getSubjectX500Principal().getEncoded()));
		long now = System.currentTimeMillis();
		n.setThisUpdate(new AsnUtcTime(new Date(now - 1000)));
		n.setNextUpdate(new AsnUtcTime(new Date(now + 86400000L)));
		for (CrlEntry e : entries)
			n.addCrlEntry(e);
		n.setExtensions(ext);
		n.sign(key("ca.key", "RSA"));
		return n;
	}
}
