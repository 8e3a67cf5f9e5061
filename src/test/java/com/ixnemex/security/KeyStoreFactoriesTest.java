/*
 * Builds key stores from configuration and option text using the TestStores files, and checks
 * their entries and aliases. props turns properties text into a ConfigNode, and wirer registers
 * NewKeyStoreFactory as the default KeyStore factory plus "p12" and "multi" type factories, all
 * sharing one ConfigNodeWirer and base directory. The tests cover a certificate directory, a multi
 * store whose aliases carry the index of their store, stores chosen by file extension or option
 * text, and the expiry warnings that KeyStoreUtil.logKeyStore logs for a given current time.
 */
package com.ixnemex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.SimpleConfigNode;
import com.ixnemex.config.io.PropertiesConfigNodeWriter;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.security.store.KeyStoreKeyStore;
import com.ixnemex.security.store.TestStores;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class KeyStoreFactoriesTest {

	static ConfigNode props(String text) throws Exception {
		// The text is written and flushed before the node is taken, and the writer is closed by
		// try-with-resources once the node is returned.
		try (PropertiesConfigNodeWriter w = new PropertiesConfigNodeWriter()) {
			w.write(text);
			w.flush();
			return w.getConfigNode();
		}
	}

	/** The key store wiring KeyMaster sets up. */
	static ConfigNodeWirer wirer(File base) {
		ConfigNodeWirer wirer = new ConfigNodeWirer();
		NewKeyStoreFactory nksf = new NewKeyStoreFactory(base);
		nksf.setWirer(wirer);
		wirer.addFactory(KeyStore.class, nksf);
		wirer.addTypeFactory(KeyStore.class, "p12", new ExtensionBasedKeyStoreFactory(wirer, base));
		MultiKeyStoreFactory mksf = new MultiKeyStoreFactory();
		mksf.setWirer(wirer);
		wirer.addTypeFactory(KeyStore.class, "multi", mksf);
		return wirer;
	}

	static Set<String> aliases(KeyStore ks) throws Exception {
		// A TreeSet gives a sorted copy that equals Set.of with the same aliases, whatever order
		// the store enumerates them in.
		return new TreeSet<>(Collections.list(ks.aliases()));
	}

	@Test
	void certDirectoryHoldsTheCertificatesBySuffix() throws Exception {
		// "certs" is resolved against the TestStores directory; its two files give the certificate
		// entries "ca" and "leaf".
		KeyStore ks = (KeyStore) new CertDirectoryKeyStoreFactory(TestStores.dir().toFile()).newInstance("certs");
		assertEquals(Set.of("ca", "leaf"), aliases(ks));
		assertTrue(ks.isCertificateEntry("leaf"));
		assertEquals(TestStores.cert("leaf.pem"), ks.getCertificate("leaf"));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> new CertDirectoryKeyStoreFactory(TestStores.dir().toFile()).newInstance("missing"));
		// A missing directory surfaces as IllegalArgumentException, and the readability message is
		// on its cause, not on the exception itself.
		assertTrue(e.getCause().getMessage().endsWith("must exist and be readable"));
	}

	@Test
	void multiStoreJoinsStoresAsIndexColonAlias() throws Exception {
		// Three stores in order: the certs directory, keys.p12 opened with its password, and the
		// single certificate ca.cer; their prefixes start at 0, so 2 + 2 + 1 entries give the size
		// of 5.
		ConfigNode n = props("keys.type=multi\nkeys.store.1=certs\nkeys.store.2=keys.p12:secret\nkeys.store.3=ca.cer\n");
		KeyStore ks = (KeyStore) wirer(TestStores.dir().toFile()).makeInstance(KeyStore.class, n.get("keys"));
		assertEquals("KeyStore", ks.getType());
		assertEquals(5, ks.size());
		assertTrue(aliases(ks).containsAll(Set.of("0:ca", "0:leaf", "1:ca", "1:leaf")));
		assertTrue(ks.isKeyEntry("1:leaf"));
		assertInstanceOf(PrivateKey.class, ks.getKey("1:leaf", TestStores.thePass.toCharArray()));
		assertEquals(TestStores.cert("leaf.pem"), ks.getCertificate("0:leaf"));
		// Writes into the joined store are refused with KeyStoreException.
		assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("3:x", TestStores.cert("ca.cer")));
	}

	@Test
	void multiStoreFindsKeyEntryCertificatesAndUnprefixedAliasesAreAbsent() throws Exception {
		// The same joined store loaded directly through the iD2Store provider; TestStores.keys()
		// is the only store, so it gets index 0.
		KeyStoreKeyStore.Parameter p = new KeyStoreKeyStore.Parameter();
		p.addStore(TestStores.keys());
		KeyStore ks = KeyStore.getInstance("KeyStore", "iD2Store");
		ks.load(p);
		assertEquals("0:leaf", ks.getCertificateAlias(TestStores.cert("leaf.pem")));
		// Only prefixed aliases exist, so the bare "leaf" is not found.
		assertFalse(ks.containsAlias("leaf"));
	}

	@Test
	void keyStoreFromPathOrOptionText() throws Exception {
		File base = TestStores.dir().toFile();
		SimpleConfigNode node = new SimpleConfigNode();
		node.setString("keys.p12");
		node.put(new SimpleConfigNode("pin", TestStores.thePass));
		// The ".p12" name picks the loader, and the "pin" child supplies the password for the key
		// entries.
		KeyStore byExtension = (KeyStore) new ExtensionBasedKeyStoreFactory(base).newInstance(node);
		assertTrue(byExtension.isKeyEntry("leaf"));

		// Option text takes the form file, colon, password; a bare name without a password, as on
		// the next lines, opens a certificate directory of type "CertDirectory".
		KeyStore byOption = (KeyStore) new com.ixnemex.getopts.NewKeyStoreFactory(base).newInstance("keys.p12:" + TestStores.thePass);
		assertEquals(Set.of("ca", "leaf"), aliases(byOption));
		assertNotNull(byOption.getKey("ca", TestStores.thePass.toCharArray()));
		KeyStore dir = (KeyStore) new com.ixnemex.getopts.NewKeyStoreFactory(base).newInstance("certs");
		assertEquals("CertDirectory", dir.getType());

		// The node has no type child, so the default NewKeyStoreFactory reads the "p7b:" prefix
		// and an absolute path; both.p7b yields two entries.
		KeyStore byConfig = (KeyStore) wirer(base).makeInstance(KeyStore.class, props("k=p7b:" + base + "/both.p7b\n").get("k"));
		assertEquals(2, byConfig.size());

		// The same node reused with a file that does not exist; the ConfigurationException keeps
		// the FileNotFoundException as its cause.
		node.setString("none.jks");
		ConfigurationException missing = assertThrows(ConfigurationException.class,
				() -> new ExtensionBasedKeyStoreFactory(base).newInstance(node));
		assertInstanceOf(FileNotFoundException.class, missing.getCause());
	}

	@Test
	void logKeyStoreWarnsOfCertificatesNearExpiryAndExpired() throws Exception {
		Logger log = Logger.getLogger(KeyStoreUtil.class.getName());
		List<LogRecord> records = new ArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				records.add(r);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		// FINEST plus an added handler captures every record of KeyStoreUtil's logger, whatever
		// the global logging setup.
		log.setLevel(Level.FINEST);
		log.addHandler(h);
		try {
			KeyStore ks = (KeyStore) new com.ixnemex.getopts.NewKeyStoreFactory(TestStores.dir().toFile()).newInstance("certs");
			// Records logged while the store was loaded are dropped, so only those of the two
			// logKeyStore calls are counted.
			records.clear();
			KeyStoreUtil.logKeyStore("certs", ks, System::currentTimeMillis);
			long day = 86400000L;
			// The third argument supplies the current time in milliseconds; this call moves it 20
			// days ahead, 20 × 86400000 = 1728000000 ms.
			KeyStoreUtil.logKeyStore("certs", ks, () -> System.currentTimeMillis() + 20 * day);
			List<String> warnings = new ArrayList<>();
			for (LogRecord r : records)
				if (r.getLevel() == Level.WARNING)
					warnings.add(r.getParameters()[0] + " " + r.getMessage().replaceAll(".*\\} (will expire|has expired).*", "$1"));
			// leaf lives 10 days and ca 30, so both are within the 30 days' warning now; in 20 days
			// leaf has expired
			Collections.sort(warnings);
			assertEquals(List.of("ca will expire", "ca will expire", "leaf has expired", "leaf will expire"), warnings);
		} finally {
			log.removeHandler(h);
			// A null level makes the logger inherit its parent's level again, undoing the FINEST
			// set above.
			log.setLevel(null);
		}
	}
}
