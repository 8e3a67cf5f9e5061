/*
 * Runs Pkcs12Tool.main end to end in a temporary directory and checks the files it writes with
 * keytool and openssl. tool captures what main prints by swapping System.out, and turns bare file
 * names into paths under dir. cmd runs external programs in that directory and fails on a non-zero
 * exit. Each test builds its input with openssl, keytool or the tool itself, runs one mode, and
 * reads the result back with the other programs. The modes are creating keys, requesting a
 * certificate, adding files, removing bags, replacing a certificate, re-encrypting, and listing
 * and extracting. Every store uses the password PW.
 */
package com.ixnemex.security.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every mode of Pkcs12Tool as run from the command line, on files made by keytool and openssl,
 * with the results read back by keytool and openssl.
 */
class Pkcs12ToolTest {
	/**
	 * This is the store password for every command in this class.
	 */
	static final String PW = "secret1";

	@TempDir
	Path dir;

	/** Runs Pkcs12Tool.main with file names (x.y, x/) taken in dir and returns what it prints. */
	String tool(String... args) {
		// The array is cloned so that rewriting names leaves the caller's array unchanged.
		String[] a = args.clone();
		// A word ending in an extension or a slash counts as a file: "a.p12" becomes dir/a.p12 and
		// "out/" becomes dir/out/ (resolve drops the slash, so it is added back). "-rsa", "2048",
		// "0x0102" and "cn=Alice Req" stay as they are.
		for (int i = 0; i < a.length; i++)
			if (a[i].matches("[\\w/]*(\\.\\w+|/)"))
				a[i] = dir.resolve(a[i]) + (a[i].endsWith("/") ? "/" : "");
		// The old stream is restored in finally, so a throwing main does not leave System.out
		// redirected.
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush pushes each println into b before b is read.
		System.setOut(new PrintStream(b, true));
		try {
			Pkcs12Tool.main(a);
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	/** Runs a command (keytool, openssl) in dir; returns its output, failing on a non-zero exit. */
	String cmd(String... args) throws Exception {
		List<String> l = new ArrayList<>(Arrays.asList(args));
		// The running JDK's keytool is used rather than whatever is on the PATH.
		if (l.get(0).equals("keytool"))
			l.set(0, System.getProperty("java.home") + "/bin/keytool");
		// Stderr is merged so that failure text appears in the assertion message. The output is
		// read fully before waitFor, so the process cannot stall on a full pipe.
		Process p = new ProcessBuilder(l).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), l + ": " + out);
		return out;
	}

	String keytoolList(String file, String... more) throws Exception {
		List<String> l = new ArrayList<>(List.of("keytool", "-list", "-storetype", "PKCS12", "-keystore", file, "-storepass", PW));
		l.addAll(Arrays.asList(more));
		return cmd(l.toArray(new String[0]));
	}

	String opensslRead(String file) throws Exception {
		// -nodes prints the keys unencrypted, so each key appears as a countable BEGIN PRIVATE KEY
		// block.
		return cmd("openssl", "pkcs12", "-in", file, "-passin", "pass:" + PW, "-nodes", "-info");
	}

	/** bob.crt (DER), bob.key (PKCS#8 DER) and bob.pem (key) made by openssl. */
	void bob() throws Exception {
		cmd("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "bob.pem", "-out", "bob.crt",
				"-outform", "DER", "-subj", "/CN=Bob", "-days", "5");
		// openssl wrote the key to bob.pem, and it is converted here to unencrypted PKCS#8 DER for
		// the tool.
		cmd("openssl", "pkcs8", "-topk8", "-nocrypt", "-in", "bob.pem", "-outform", "DER", "-out", "bob.key");
	}

	@Test
	void createsKeyPairsThatKeytoolAndOpensslRead() throws Exception {
		// Each call adds one key pair to a.p12, giving three aliases for the checks below.
		assertTrue(tool("a.p12", PW, "-rsa", "-keylength", "2048", "-friendlyname", "rsa1", "-keyusage",
				"digitalSignature , keyEncipherment").contains("Saving"));
		tool("a.p12", PW, "-dsa", "-keylength", "2048", "-friendlyname", "dsa1");
		tool("a.p12", PW, "-ec", "-curvename", "secp384r1", "-friendlyname", "ec1", "-signalgorithm", "SHA384withECDSA");
		String list = keytoolList("a.p12", "-v");
		for (String alias : List.of("rsa1", "dsa1", "ec1"))
			assertTrue(list.contains("Alias name: " + alias + "\nCreation date"), list);
		assertTrue(list.contains("Owner: CN=ec1") && list.contains("SHA384withECDSA") && list.contains("Key_Encipherment"));
		// Splitting on the marker gives one more piece than there are keys: 3 keys give 4 pieces,
		// and 4 - 1 = 3.
		assertEquals(3, opensslRead("a.p12").split("BEGIN PRIVATE KEY").length - 1);
		// Given only a file and password, the tool shows the contents.
		String show = tool("a.p12", PW);
		assertTrue(show.contains("Named-curve: secp384r1") && show.contains("Key-length: 2048 bits"), show);
	}

	@Test
	void writesCertificateRequestForKeyInFile() throws Exception {
		tool("a.p12", PW, "-ec", "-friendlyname", "alice");
		// The request is signed with the key already stored under the name alice.
		tool("a.p12", PW, "-certrequest", "cn=Alice Req", "-friendlyname", "alice", "-out", "req.der");
		String req = cmd("openssl", "req", "-inform", "DER", "-in", "req.der", "-noout", "-verify", "-subject");
		assertTrue(req.contains("verify OK") && req.contains("CN = Alice Req"), req);
	}

	@Test
	void addsCertificateKeyCrlAndOtherFiles() throws Exception {
		bob();
		Files.write(dir.resolve("blob.bin"), new byte[] { 1, 2, 3 });
		cmd("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-keyout",
				"ca.key", "-out", "ca.pem", "-subj", "/CN=CA", "-days", "5");
		// A minimal openssl ca config, with an empty index and CRL number 01, is enough for
		// -gencrl.
		Files.write(dir.resolve("ca.cnf"), "[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ncrlnumber=crlnumber\ndefault_md=sha256\ndefault_crl_days=5\n".getBytes());
		Files.write(dir.resolve("index.txt"), new byte[0]);
		Files.write(dir.resolve("crlnumber"), "01\n".getBytes());
		cmd("openssl", "ca", "-config", "ca.cnf", "-gencrl", "-keyfile", "ca.key", "-cert", "ca.pem", "-out", "ca.crl.pem");
		cmd("openssl", "crl", "-in", "ca.crl.pem", "-outform", "DER", "-out", "ca.crl");
		// As the listing below shows, "the crl" names only the CRL bag, while the other bags are
		// named after their files (bob, blob).
		String out = tool("c.p12", PW, "bob.crt", "bob.key", "-friendlyname", "the crl", "ca.crl", "blob.bin");
		assertTrue(out.contains("Added: " + dir.resolve("blob.bin")), out);
		String list = tool("c.p12", PW);
		assertTrue(list.contains("CertBag: FriendlyName= bob") && list.contains("KeyBag: FriendlyName= bob")
				&& list.contains("CrlBag: FriendlyName= the crl") && list.contains("SecretBag: FriendlyName= blob"), list);
		// keytool shows bob as one entry, so the certificate and key bags are linked.
		assertTrue(keytoolList("c.p12").contains("bob, "));
		assertTrue(opensslRead("c.p12").contains("friendlyName: bob"));
	}

	@Test
	void removesBagsByFriendlyNameOrLocalKeyId() throws Exception {
		tool("r.p12", PW, "-ec", "-friendlyname", "one");
		// The second pair gets an explicit local key ID, 0x0102, so that it can be removed by that
		// ID.
		tool("r.p12", PW, "-ec", "-friendlyname", "two", "-localkeyid", "0x0102");
		assertTrue(tool("r.p12", PW, "-remove", "-friendlyname", "one").contains("Removes: one"));
		assertTrue(tool("r.p12", PW, "-remove", "-localkeyid", "0x0102").contains("Removes: two"));
		// The third removal matches nothing, and the tool prints only this message.
		assertEquals("Any certificate/key not found.\n", tool("r.p12", PW, "-remove", "-friendlyname", "two"));
		assertTrue(keytoolList("r.p12").contains("contains 0 entries"));
	}

	@Test
	void replacesCertificate() throws Exception {
		bob();
		tool("u.p12", PW, "bob.crt", "bob.key");
		// The new certificate reuses bob.pem, so it has the same key as the stored one under the
		// friendly name bob.
		cmd("openssl", "req", "-new", "-x509", "-key", "bob.pem", "-subj", "/CN=Bob Renewed", "-outform", "DER",
				"-out", "new.crt");
		tool("u.p12", PW, "-updatecert", "new.crt", "-friendlyname", "bob");
		String list = keytoolList("u.p12", "-v");
		// PrivateKeyEntry shows that the key is still paired with the replaced certificate.
		assertTrue(list.contains("Owner: CN=Bob Renewed") && list.contains("PrivateKeyEntry"), list);
	}

	@Test
	void reEncryptsWithOtherAlgorithmHashAndIterations() throws Exception {
		tool("a.p12", PW, "-ec", "-friendlyname", "e");
		// The re-encrypted store goes to b.p12, and openssl reads back the chosen cipher, MAC hash
		// and iteration count.
		tool("a.p12", PW, "-encryptalgorithm", "aes192", "-hashalgorithm", "sha512", "-iterations", "3000", "-out", "b.p12");
		String info = opensslRead("b.p12");
		assertTrue(info.contains("MAC: sha512, Iteration 3000") && info.contains("AES-192-CBC, Iteration 3000"), info);
		assertTrue(keytoolList("b.p12").contains("e, "));
		// RC2 is a legacy cipher, so openssl needs -legacy to read c.p12.
		tool("a.p12", PW, "-encryptalgorithm", "rc2", "-out", "c.p12");
		assertTrue(cmd("openssl", "pkcs12", "-legacy", "-in", "c.p12", "-passin", "pass:" + PW, "-nodes", "-info")
				.contains("pbeWithSHA1And128BitRC2-CBC"));
	}

	@Test
	void listsShowsAndExtractsBags() throws Exception {
		bob();
		tool("x.p12", PW, "bob.crt", "bob.key");
		String all = tool("x.p12", PW, "-info", "-all");
		// With no encryption options, the store built from files uses a SHA-1 MAC and triple-DES
		// key encryption, as -info -all reports.
		assertTrue(all.contains("MacData: SHA-1") && all.contains("ShroudedKeyBag: PbeWithSha1And3KeyTripleDesCbc")
				&& all.contains("Subject: cn=Bob"), all);
		assertTrue(tool("x.p12", PW, "-hexserial").contains(" Serial: "));
		Files.createDirectory(dir.resolve("out"));
		// Extraction writes each bag to out/ under its friendly name, byte for byte equal to the
		// input files.
		tool("x.p12", PW, "-out", "out/");
		assertArrayEquals(Files.readAllBytes(dir.resolve("bob.crt")), Files.readAllBytes(dir.resolve("out/bob.cer")));
		assertArrayEquals(Files.readAllBytes(dir.resolve("bob.key")), Files.readAllBytes(dir.resolve("out/bob.key")));
	}

	@Test
	void opensslAndKeytoolFilesOpenAndSurviveRewrite() throws Exception {
		bob();
		// The tool must read a store written by openssl, and then rewrite a keytool store holding
		// both a secret key and a key pair.
		cmd("openssl", "pkcs12", "-export", "-in", "bob.crt", "-inkey", "bob.pem", "-name", "ossl", "-passout", "pass:" + PW,
				"-out", "o.p12");
		String list = tool("o.p12", PW);
		assertTrue(list.contains("CertBag: FriendlyName= ossl") && list.contains("KeyBag: FriendlyName= ossl"), list);
		cmd("keytool", "-genseckey", "-keystore", "k.p12", "-storetype", "PKCS12", "-storepass", PW, "-keyalg", "AES", "-keysize", "128",
				"-alias", "sec");
		cmd("keytool", "-genkeypair", "-keystore", "k.p12", "-storetype", "PKCS12", "-storepass", PW, "-keyalg", "EC",
				"-alias", "kp", "-dname", "CN=kp");
		tool("k.p12", PW, "-encryptalgorithm", "aes256", "-hashalgorithm", "sha-256", "-out", "k2.p12");
		String k = keytoolList("k2.p12");
		assertTrue(k.contains("sec, ") && k.contains("SecretKeyEntry") && k.contains("kp, ") && k.contains("PrivateKeyEntry"), k);
	}

	@Test
	void readsAndWritesSha3Mac() throws Exception {
		bob();
		// -macalg sha3-256 makes openssl protect the store with a SHA-3 MAC.
		cmd("openssl", "pkcs12", "-export", "-in", "bob.crt", "-inkey", "bob.pem", "-name", "s3", "-macalg", "sha3-256",
				"-passout", "pass:" + PW, "-out", "s.p12");
		assertTrue(tool("s.p12", PW).contains("KeyBag: FriendlyName= s3"));
		tool("s.p12", PW, "-hashalgorithm", "sha3-512", "-out", "t.p12");
		assertTrue(opensslRead("t.p12").contains("MAC: sha3-512"));
	}

	@Test
	void reportsMistakesAsMessages() throws Exception {
		// Without a password the remaining options do not satisfy the tool, and it names the
		// missing parameter.
		assertEquals("Missing parameter: password\n", tool("n.p12", "-rsa", "-keylength", "1024"));
		tool("n.p12", PW, "-ec");
		assertEquals("Missing parameter: friendlyname\n", tool("n.p12", PW, "-certrequest", "cn=x"));
		String bad = tool("n.p12", "wrong");
		// A wrong password is reported as a message, with no stack trace lines in the output.
		assertTrue(bad.contains("Bad password") && !bad.contains("\tat "), bad);
	}
}
