/*
 * Exercises the iD2Store provider's certificate-only keystore types on each input form: DER, PEM,
 * PKCS#7, base64, zip, jar, and a CertDB-style record. Results are compared by content through
 * certs(), a sorted set of base64 DER strings, so aliases and order do not matter. The CertStore
 * format is also checked for loading from a stream split into two reads and for keeping an
 * inserted signature record when stored. Empty input must fail. Shared test data comes from
 * TestStores, whose first use also installs the provider.
 */
package com.ixnemex.security.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class CertStoreKeyStoreTest {

	/**
	 * TestStores.file builds the shared data on first use and installs the provider before any
	 * getInstance below.
	 */
	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(TestStores.file(name).toPath());
	}

	static Set<String> certs(KeyStore ks) throws Exception {
		Set<String> s = new TreeSet<>();
		for (String alias : Collections.list(ks.aliases()))
			s.add(Base64.getEncoder().encodeToString(ks.getCertificate(alias).getEncoded()));
		return s;
	}

	/**
	 * Both entries hold DER, the .crt one included. Closing the stream writes the archive's
	 * central directory, which must happen before the buffer is read.
	 */
	static byte[] zip(ZipOutputStream z, ByteArrayOutputStream b) throws Exception {
		z.putNextEntry(new ZipEntry("ca.cer"));
		z.write(read("ca.cer"));
		z.putNextEntry(new ZipEntry("leaf.crt"));
		z.write(TestStores.cert("leaf.pem").getEncoded());
		z.close();
		return b.toByteArray();
	}

	@Test
	void loadsEachInputFormStoresAndLoadsBack() throws Exception {
		byte[] ca = read("ca.cer");
		byte[] leaf = TestStores.cert("leaf.pem").getEncoded();
		String caB64 = Base64.getEncoder().encodeToString(ca), leafB64 = Base64.getEncoder().encodeToString(leaf);
		ByteArrayOutputStream zb = new ByteArrayOutputStream(), jb = new ByteArrayOutputStream();
		// The record is 32 header bytes, zero except for the certificate length, big-endian, in
		// bytes 2 and 3, followed by the certificate. A length of 812 (0x032C), for example, gives
		// 0x03 and 0x2C.
		byte[] certDb = new byte[32 + ca.length];
		certDb[2] = (byte) (ca.length >> 8);
		certDb[3] = (byte) ca.length;
		System.arraycopy(ca, 0, certDb, 32, ca.length);

		// Each entry holds the keystore type, the input bytes and the expected certificate set.
		// The insertion order and the form name, passed as the assertion message, show which form
		// failed.
		Map<String, Object[]> forms = new LinkedHashMap<>();
		forms.put("DER", new Object[] { "cer", ca, Set.of(caB64) });
		forms.put("PEM", new Object[] { "crt", read("leaf.pem"), Set.of(leafB64) });
		forms.put("PKCS#7", new Object[] { "p7b", read("both.p7b"), Set.of(caB64, leafB64) });
		// MIME base64 inserts line breaks, which the loader must tolerate.
		forms.put("base64", new Object[] { "p7c", Base64.getMimeEncoder().encode(ca), Set.of(caB64) });
		forms.put("zip", new Object[] { "CertStore", zip(new ZipOutputStream(zb), zb), Set.of(caB64, leafB64) });
		// The jar also carries a manifest entry, and the expected set shows that non-certificate
		// entries are not loaded.
		forms.put("jar", new Object[] { "CertStore", zip(new JarOutputStream(jb, new Manifest()), jb), Set.of(caB64, leafB64) });
		forms.put("CertDB", new Object[] { "CertStore", certDb, Set.of(caB64) });
		for (Map.Entry<String, Object[]> f : forms.entrySet()) {
			KeyStore ks = KeyStore.getInstance((String) f.getValue()[0], "iD2Store");
			// Certificate-only stores are loaded with a null password.
			ks.load(new ByteArrayInputStream((byte[]) f.getValue()[1]), null);
			assertEquals(f.getValue()[2], certs(ks), f.getKey());
		}

		KeyStore p7 = KeyStore.getInstance("p7b", "iD2Store");
		p7.load(new ByteArrayInputStream(read("both.p7b")), null);
		// The chain is rebuilt from the leaf up, so the CA sits second.
		Certificate[] chain = p7.getCertificateChain(p7.getCertificateAlias(TestStores.cert("leaf.pem")));
		assertEquals(2, chain.length);
		assertArrayEquals(ca, chain[1].getEncoded());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A PKCS#7-typed store is written out and read back as CertStore, so the written form must
		// be the CertStore format.
		p7.store(out, null);
		KeyStore back = KeyStore.getInstance("CertStore", "iD2Store");
		back.load(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals(Collections.list(p7.aliases()).size(), back.size());
		assertEquals(certs(p7), certs(back));
	}

	@Test
	void certStoreFileLoadsFromChunkedStreamAndStoresItsSignature() throws Exception {
		TestStores.dir();
		KeyStore ks = KeyStore.getInstance("CertStore", "iD2Store");
		ks.load(new ByteArrayInputStream(read("both.p7b")), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, null);
		byte[] file = out.toByteArray();

		// the data arrives in two reads, the split lying inside the first certificate
		KeyStore chunked = KeyStore.getInstance("CertStore", "iD2Store");
		// The stream is split at byte 300, so the loader must keep reading across a short read
		// instead of taking one read as the whole file.
		chunked.load(new SequenceInputStream(new ByteArrayInputStream(file, 0, 300),
				new ByteArrayInputStream(file, 300, file.length - 300)), null);
		assertEquals(certs(ks), certs(chunked));

		// a signature record (type 99, tag 1, 4 bytes) after the file header is stored last
		byte[] sig = { 99, 0, 0, 0, 1, 0, 0, 0, 4, 0, 0, 0, 'S', 'I', 'G', 'N' };
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// The first 8 bytes are the file header; the record is spliced in right after them.
		signed.write(file, 0, 8);
		signed.write(sig);
		signed.write(file, 8, file.length - 8);
		KeyStore withSig = KeyStore.getInstance("CertStore", "iD2Store");
		withSig.load(new ByteArrayInputStream(signed.toByteArray()), null);
		out.reset();
		withSig.store(out, null);
		byte[] stored = out.toByteArray();
		// An unchanged length shows the record was neither dropped nor duplicated.
		assertEquals(signed.size(), stored.length);
		// The record must end exactly 12 bytes before the end of what was stored, so it comes
		// after all certificates.
		assertArrayEquals(sig, Arrays.copyOfRange(stored, stored.length - 12 - sig.length, stored.length - 12));
	}

	@Test
	void emptyInputIsAnError() throws Exception {
		TestStores.dir();
		KeyStore ks = KeyStore.getInstance("CertStore", "iD2Store");
		// Empty input is an EOFException, not an empty store.
		assertThrows(EOFException.class, () -> ks.load(new ByteArrayInputStream(new byte[0]), null));
	}
}
