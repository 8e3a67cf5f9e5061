/*
 * Checks that the "KeyMaster" key store type exposes a key and certificate written into a SoftHSM
 * token as a key entry. The test takes the leaf key and certificate from the test PKCS#12 file as
 * DER and writes both to the token with pkcs11-tool under one ID and label. It then loads the
 * store, passing the PKCS#11 library path as the password, signs with the token key and verifies
 * the signature with the JDK's own RSA provider. It ends with a store pointed at a module file
 * that does not exist.
 */
package com.ixnemex.security.keymgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.crypto.pkcs11.SoftHsmToken;
import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.store.ID2Store;
import com.ixnemex.security.store.TestStores;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class KeyMasterKeyStoreTest {

	@Test
	void tokenKeyAndCertificateAsKeyEntry() throws Exception {
		SoftHsmToken.slot();
		Security.addProvider(new ID2());
		KeyStore p12 = TestStores.keys();
		Path dir = TestStores.dir();
		Files.write(dir.resolve("leaf.key.der"), p12.getKey("leaf", TestStores.thePass.toCharArray()).getEncoded());
		Files.write(dir.resolve("leaf.der"), p12.getCertificate("leaf").getEncoded());
		// The key and certificate get the same ID and label so that the token pairs them as one
		// entry; the alias filter below relies on the label.
		for (String[] o : new String[][] { { "leaf.key.der", "privkey" }, { "leaf.der", "cert" } })
			TestStores.run(dir, "pkcs11-tool", "--module", SoftHsmToken.LIBRARY, "--token-label", SoftHsmToken.LABEL, "--login",
					"--pin", SoftHsmToken.PIN, "--write-object", o[0], "--type", o[1], "--id", "4b4d", "--label", "keymaster");

		ID2Store.install();
		KeyStore km = KeyStore.getInstance("KeyMaster");
		// The first load passes the module path in the password argument, and the second load with
		// null uses that path; the failing case at the end shows the same order.
		km.load(null, SoftHsmToken.LIBRARY.toCharArray());
		km.load(null, null);
		// The alias only starts with the label, so it is found by prefix rather than looked up by
		// its full name.
		String alias = Collections.list(km.aliases()).stream().filter(a -> a.startsWith("keymaster")).findFirst().get();
		assertTrue(km.isKeyEntry(alias));
		assertEquals(p12.getCertificate("leaf"), km.getCertificate(alias));
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign((PrivateKey) km.getKey(alias, SoftHsmToken.PIN.toCharArray()));
		sign.update(new byte[] { 1, 2, 3 });
		// Verifying with SunRsaSign checks the token's signature with a provider outside the
		// token.
		Signature verify = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		verify.initVerify(km.getCertificate(alias));
		verify.update(new byte[] { 1, 2, 3 });
		assertTrue(verify.verify(sign.sign()));

		KeyMasterKeyStore noLibrary = new KeyMasterKeyStore();
		// A missing module is not reported on this call; the following load with null throws
		// IOException, and the store stays empty.
		noLibrary.engineLoad(null, dir.resolve("no-such-module.so").toString().toCharArray());
		assertThrows(IOException.class, () -> noLibrary.engineLoad(null, null));
		assertFalse(noLibrary.engineAliases().hasMoreElements());
	}
}
