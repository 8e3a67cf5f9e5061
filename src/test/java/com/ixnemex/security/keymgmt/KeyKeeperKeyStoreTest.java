/*
 * Tests that key material can be reached through standard KeyStore views, and that failures are
 * reported. One view is a KeyMaster configured with a PKCS#12 file path and its password. The
 * other is a "KeyKeeper" store built from a Parameter that holds named key keepers. The shared
 * helper signs checks that a private key belongs to a certificate by signing three bytes and
 * verifying them with the certificate, and the renewal test in this package reuses it. Each test
 * also checks a failure: an unconfigured KeyMaster, a stream load into the keeper store, and a
 * keeper asked for an alias the store lacks.
 */
package com.ixnemex.security.keymgmt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorbevia.security.keymgmt.KeyStoreKeyKeeper;
import com.ixnemex.security.store.TestStores;
import com.ixnemex.util.config.tree.ConfigNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyKeeperKeyStoreTest {

	/**
	 * The algorithm is fixed at SHA256withRSA, so this works only for RSA keys; an RSA key paired
	 * with the wrong certificate returns false rather than throwing.
	 */
	static boolean signs(PrivateKey key, Certificate cert) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(new byte[] { 1, 2, 3 });
		byte[] sig = s.sign();
		s.initVerify(cert);
		s.update(new byte[] { 1, 2, 3 });
		return s.verify(sig);
	}

	@Test
	void keyMasterLoadsTheStoreItsConfigNames() throws Exception {
		ConfigNode config = new ConfigNode();
		// The config value is the store file and its password joined by a colon.
		config.set("store.key.store", TestStores.file("keys.p12") + ":" + TestStores.thePass);
		KeyMaster km = new KeyMaster();
		km.init(config);
		KeyStore ks = km.getKeyStore();
		assertEquals(List.of("ca", "leaf"), Collections.list(ks.aliases()).stream().sorted().toList());
		assertTrue(signs((PrivateKey) ks.getKey("leaf", TestStores.thePass.toCharArray()), ks.getCertificate("leaf")));

		KeyMaster none = new KeyMaster();
		// With init(null) the KeyMaster gets no store, so getKeyStore throws KeyMasterException.
		none.init(null);
		assertThrows(KeyMasterException.class, none::getKeyStore);
	}

	@Test
	void keyKeepersAsKeyEntries() throws Exception {
		KeyStore p12 = TestStores.keys();
		char[] pass = TestStores.thePass.toCharArray();
		SimpleKeyKeeper simple = new SimpleKeyKeeper((X509Certificate) p12.getCertificate("ca"), (PrivateKey) p12.getKey("ca", pass));
		KeyStoreKeyKeeper byStore = new KeyStoreKeyKeeper();
		byStore.setStore(p12);
		// "LEA" differs from the stored alias "leaf" in both case and length, yet after init the
		// keeper reports "leaf", as the assertion below requires.
		byStore.setAlias("LEA");
		byStore.setPassword(pass);
		byStore.init();
		assertEquals("leaf", byStore.getAlias());

		KeyKeeperKeyStore.Parameter p = new KeyKeeperKeyStore.Parameter();
		p.addKeyKeeper("signer", simple);
		p.addKeyKeeper("tls", byStore);
		// The "iD2Store" provider must already be registered for this lookup; load(Parameter)
		// builds the entries from the keepers rather than from a stream.
		KeyStore ks = KeyStore.getInstance("KeyKeeper", "iD2Store");
		ks.load(p);
		// The aliases come back in the order the keepers were added, not sorted.
		assertEquals(List.of("signer", "tls"), Collections.list(ks.aliases()));
		assertTrue(ks.isKeyEntry("tls"));
		assertEquals("tls", ks.getCertificateAlias(p12.getCertificate("leaf")));
		assertArrayEquals(p12.getCertificateChain("leaf"), ks.getCertificateChain("tls"));
		// The password is null here, and the entries still give keys that sign for their
		// certificates.
		assertTrue(signs((PrivateKey) ks.getKey("signer", null), ks.getCertificate("signer")));
		assertTrue(signs((PrivateKey) ks.getKey("tls", null), ks.getCertificate("tls")));

		// A stream load, here of an empty stream, is refused with IOException.
		assertThrows(IOException.class, () -> ks.load(new ByteArrayInputStream(new byte[0]), null));
		KeyStoreKeyKeeper missing = new KeyStoreKeyKeeper();
		missing.setStore(p12);
		missing.setAlias("nobody");
		// An alias that the store does not hold makes init throw KeyStoreException.
		assertThrows(KeyStoreException.class, missing::init);
	}
}
