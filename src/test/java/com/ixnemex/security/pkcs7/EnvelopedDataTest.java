/*
 * Checks CMS enveloped data against openssl in both directions for one RSA recipient. pki runs
 * once: it makes the recipient's certificate and key with the OpenSsl helper and writes the
 * message to a file in the shared temporary directory. One test encrypts with EnvelopedData under
 * triple-DES, AES-128, and AES-256 with RSA-OAEP, and has openssl cms decrypt each result. The
 * other test has openssl encrypt with those options, including an OAEP label, and decrypts with
 * EnvelopedData. It then expects decrypting with a certificate for another recipient to fail.
 */
package com.ixnemex.security.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvelopedDataTest {
	static OpenSsl ssl;
	static X509Certificate cert;
	static PrivateKey key;
	static final byte[] msg = "secret text".getBytes();

	@BeforeAll
	static void pki(@TempDir Path dir) throws Exception {
		ssl = new OpenSsl(dir);
		ssl.cert("rcpt", "/CN=Recipient", "rsa:2048", null);
		cert = ssl.cert("rcpt");
		key = ssl.key("rcpt", "RSA");
		Files.write(dir.resolve("msg.txt"), msg);
	}

	@Test
	void encryptedByUsDecryptedByOpenssl() throws Exception {
		Object[][] cases = { { Pkcs7.theDesEde3Cbc, null }, { Pkcs7.theAes128Cbc, null },
				{ Pkcs7.theAes256Cbc, new AlgorithmId(Oid.theRsaEsOaep) } };
		for (Object[] c : cases) {
			EnvelopedData ed = new EnvelopedData();
			ed.setData(msg);
			ed.setEncryptAlgorithm((AsnObjectIdentifier) c[0]);
			// The ciphertext is written to a file so that openssl can decrypt it with the
			// recipient's certificate and key files.
			ed.addRecipient((AlgorithmId) c[1], cert, null);
			Files.write(ssl.dir.resolve("env.der"), ed.getEnvelopedMessage());
			ssl.run("cms", "-decrypt", "-inform", "DER", "-in", "env.der", "-recip", "rcpt.pem", "-inkey", "rcpt.key",
					"-out", "out.txt");
			assertArrayEquals(msg, ssl.bytes("out.txt"), c[0] + " " + c[1]);
		}
	}

	@Test
	void encryptedByOpensslDecryptedByUs() throws Exception {
		// The last case adds an OAEP label, which EnvelopedData must apply when decrypting.
		String[][] cases = { { "-des3" }, { "-aes128" }, { "-aes256", "-keyopt", "rsa_padding_mode:oaep" },
				{ "-aes256", "-keyopt", "rsa_padding_mode:oaep", "-keyopt", "rsa_oaep_label:6c6162656c" } };
		for (String[] c : cases) {
			// -binary keeps openssl from converting line endings, so the decrypted bytes can be
			// compared exactly.
			String[] args = { "cms", "-encrypt", "-binary", "-in", "msg.txt", "-outform", "DER", "-out", "o-env.der",
					"-recip", "rcpt.pem" };
			// The case's options are appended after the fixed arguments.
			String[] all = java.util.Arrays.copyOf(args, args.length + c.length);
			System.arraycopy(c, 0, all, args.length, c.length);
			ssl.run(all);
			EnvelopedData ed = new EnvelopedData(new DerDecode(ssl.bytes("o-env.der")));
			ed.decrypt(cert, key);
			assertArrayEquals(msg, ed.getData(), String.join(" ", c));
		}
		// o-env.der still holds the last case's output, the OAEP message with a label.
		EnvelopedData ed = new EnvelopedData(new DerDecode(ssl.bytes("o-env.der")));
		ssl.cert("other", "/CN=Other", "rsa:2048", null);
		X509Certificate other = ssl.cert("other");
		// The key is the right one, but the certificate names no recipient of the message, so
		// decrypt throws Pkcs7Exception.
		assertThrows(Pkcs7Exception.class, () -> ed.decrypt(other, key));
	}
}
