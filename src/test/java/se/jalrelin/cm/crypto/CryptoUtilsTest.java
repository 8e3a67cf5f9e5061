/*
 * Checks that CryptoUtils installs JCA providers listed in a ConfigNode. Each key holds a provider
 * class name, and an optional "<key>.position" gives its place in the list. The test also checks
 * the providerInfo text and the errors raised for a bad position, an unknown class and a null
 * tree. The providers are removed in finally because Security's provider list is shared by the
 * whole JVM.
 */
package se.jalrelin.cm.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.util.config.tree.ConfigNode;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

	public static class First extends Provider {
		public First() {
			super("CryptoUtilsTest1", "1", "first test provider");
			// This single service entry gives providerInfo a line to list for this provider.
			put("MessageDigest.TEST-DIGEST", "none");
		}
	}

	public static class Second extends Provider {
		public Second() {
			super("CryptoUtilsTest2", "1", "second test provider");
		}
	}

	@Test
	void installsProvidersFromAConfigTree() throws Exception {
		ConfigNode providers = new ConfigNode();
		providers.set("10", First.class.getName());
		providers.set("10.position", "2");
		providers.set("20", Second.class.getName());
		try {
			CryptoUtils.setupSecurityProviders(providers);
			// Position 2 is 1-based, so First lands at index 1 of the 0-based array. Second has no
			// position and ends up last.
			assertEquals("CryptoUtilsTest1", Security.getProviders()[1].getName());
			Provider[] all = Security.getProviders();
			assertEquals("CryptoUtilsTest2", all[all.length - 1].getName());
			String info = CryptoUtils.providerInfo();
			assertTrue(info.contains("- - PROVIDER INFO - - 2") && info.contains("name: CryptoUtilsTest1 version: 1.0"), info);
			assertTrue(info.contains(" MessageDigest.TEST-DIGEST"), info);
		} finally {
			Security.removeProvider("CryptoUtilsTest1");
			Security.removeProvider("CryptoUtilsTest2");
		}
		ConfigNode bad = new ConfigNode();
		bad.set("1", First.class.getName());
		bad.set("1.position", "x");
		assertTrue(assertThrows(Exception.class, () -> CryptoUtils.setupSecurityProviders(bad)).getMessage().contains("Illegal position=x"));
		bad.set("1", "no.such.Provider");
		bad.remove("1.position");
		assertEquals("Security provider initialization failed: no.such.Provider",
				assertThrows(Exception.class, () -> CryptoUtils.setupSecurityProviders(bad)).getMessage());
		assertThrows(Exception.class, () -> CryptoUtils.setupSecurityProviders(null));
		// The failed setup with position "x" left First uninstalled.
		assertNull(Security.getProvider("CryptoUtilsTest1"));
	}
}
