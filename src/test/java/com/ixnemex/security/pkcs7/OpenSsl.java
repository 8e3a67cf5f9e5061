/*
 * Drives the openssl command-line tool inside one working directory and loads what it writes as
 * JCA objects. The long cert method writes name.cnf, then name.key and name.pem, all resolved
 * against dir; the short cert and key methods read those files back. A certificate must therefore
 * be made before it is loaded. An issued certificate also needs its issuer's .pem and .key to be
 * in the directory already. Tests share one instance and use dir to drop their own input files
 * next to the generated ones.
 */
package com.ixnemex.security.pkcs7;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** openssl run as a subprocess in a working directory, and the keys and certificates it makes. */
public class OpenSsl {
	/**
	 * Every relative file name handed to openssl or to bytes is resolved against this directory,
	 * because the process is started with it as the working directory.
	 */
	public final Path dir;

	public OpenSsl(Path dir) {
		this.dir = dir;
	}

	/** Runs openssl with the arguments and returns its output; a non-zero exit throws. */
	public String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Standard error is merged into standard output, so the exception text carries openssl's
		// error messages.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is drained before waitFor, so a chatty command cannot stall on a full pipe
		// while this thread waits for it to exit.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
		return out;
	}

	/** name.key and name.pem: a self-signed (issuer null) or issued certificate for the subject. */
	public void cert(String name, String subject, String newkey, String issuer, String... ext) throws Exception {
		// The subject always comes from -subj, so the [dn] section stays empty. Section [x] always
		// gets subjectKeyIdentifier=hash, and each ext string is appended to it as one more line.
		// Both branches select that section with -extensions x.
		String conf = "[req]\ndistinguished_name=dn\n[dn]\n[x]\nsubjectKeyIdentifier=hash\n" + String.join("\n", ext) + "\n";
		Files.writeString(dir.resolve(name + ".cnf"), conf);
		if (issuer == null) {
			run("req", "-x509", "-newkey", newkey, "-nodes", "-keyout", name + ".key", "-subj", subject, "-days", "2",
					"-config", name + ".cnf", "-extensions", "x", "-out", name + ".pem");
		} else {
			run("req", "-new", "-newkey", newkey, "-nodes", "-keyout", name + ".key", "-subj", subject, "-config",
					name + ".cnf", "-out", name + ".csr");
			// The serial is derived from the name's hash, so the same name always yields the same
			// serial from run to run.
			run("x509", "-req", "-in", name + ".csr", "-CA", issuer + ".pem", "-CAkey", issuer + ".key", "-set_serial",
					String.valueOf(Math.abs(name.hashCode())), "-days", "2", "-extfile", name + ".cnf", "-extensions", "x",
					"-out", name + ".pem");
		}
	}

	public byte[] bytes(String file) throws Exception {
		return Files.readAllBytes(dir.resolve(file));
	}

	public X509Certificate cert(String name) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(bytes(name + ".pem")));
	}

	public PrivateKey key(String name, String alg) throws Exception {
		// The regex strips the BEGIN/END armour lines and all whitespace, leaving only base64.
		// This relies on the key file being unencrypted PKCS#8, as written under -nodes.
		String pem = new String(bytes(name + ".key")).replaceAll("-----[^-]*-----|\\s", "");
		return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
	}
}
