/*
 * Checks the security factories for SSLContext, MessageDigest, SecureRandom and Provider, the
 * "keystore" message format type, Sun alias registration and the JCA name look-ups. The TLS test
 * reuses KeyStoreFactoriesTest.wirer and props, so the keys and trust values resolve through the
 * same key store factories. It then makes a one-byte round trip between a server socket and a
 * client socket from the same context on loopback. The other tests create each object from a small
 * properties node and compare its algorithm, provider or output.
 */
package com.ixnemex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.security.store.TestStores;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.util.conv.HexConv;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class SecurityFactoriesTest {

	@Test
	void sslContextFromKeyAndTrustStoresShakesHandsOnLoopback() throws Exception {
		ConfigNodeWirer wirer = KeyStoreFactoriesTest.wirer(TestStores.dir().toFile());
		SslContextFactory factory = new SslContextFactory();
		factory.setWirer(wirer);
		// Keys come from keys.p12 and trust from the certs directory; since both ends use this one
		// context, the client checks the server certificate against the same certificates.
		ConfigNode n = KeyStoreFactoriesTest.props("tls.protocol=TLSv1.3\ntls.keys=keys.p12:secret\ntls.pin=secret\ntls.trust=certs\n");
		SSLContext ctx = (SSLContext) factory.newInstance(n.get("tls"));
		// One key store yields exactly one key manager.
		assertEquals(1, factory.getKeyManagers(ctx).length);
		// Port 0 picks a free port; the backlog of 1 is enough for the single client.
		try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The server reads one byte and writes it back plus one, so 41 sent comes back as 42;
			// the byte it read is returned for the check at the end.
			CompletableFuture<Integer> served = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					int b = s.getInputStream().read();
					s.getOutputStream().write(b + 1);
					return b;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
				OutputStream out = client.getOutputStream();
				out.write(41);
				out.flush();
				InputStream in = client.getInputStream();
				assertEquals(42, in.read());
				// The handshake ran on the first write and read, and the session must report the
				// configured protocol.
				assertEquals("TLSv1.3", client.getSession().getProtocol());
			}
			// Waits at most 10 seconds for the server side; an exception there arrives wrapped in
			// the ExecutionException that get throws.
			assertEquals(41, served.get(10, TimeUnit.SECONDS));
		}
		ConfigNode bad = KeyStoreFactoriesTest.props("tls.protocol=NoSuchTLS\n");
		// An unknown protocol name makes creation fail with ConfigurationException.
		assertThrows(ConfigurationException.class, () -> factory.newInstance(bad.get("tls")));
	}

	@Test
	void digestRandomProviderAndFormatFactories() throws Exception {
		// For "md" the node value is the algorithm and the "provider" child picks the provider;
		// for "rnd" only an "algorithm" child is set.
		ConfigNode n = KeyStoreFactoriesTest.props("md=SHA-256\nmd.provider=SUN\nrnd.algorithm=DRBG\np.class=org.bouncycastle.jce.provider.BouncyCastleProvider\n");
		MessageDigest md = (MessageDigest) new MessageDigestFactory().newInstance(n.get("md"));
		// The digest of the three bytes of "abc" is compared as lower-case hex.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				HexConv.toHexString(md.digest("abc".getBytes())).toLowerCase());
		// The constructor arguments are defaults, and the node's "algorithm" child overrides them,
		// so the result is DRBG rather than SHA1PRNG.
		SecureRandom rnd = (SecureRandom) new RandomFactory("SHA1PRNG", "SUN").newInstance(n.get("rnd"));
		assertEquals("DRBG", rnd.getAlgorithm());
		// An algorithm that cannot be found surfaces as ConfigurationException.
		assertThrows(ConfigurationException.class, () -> new RandomFactory("NoSuchRandom", "SUN").newInstance(n.get("md")));

		ProviderFactory pf = new ProviderFactory();
		ConfigNodeWirer wirer = new ConfigNodeWirer();
		pf.setWirer(wirer);
		// a wire call sets the class loader the factory loads the class by
		wirer.wire(new Object(), null);
		// Creating the provider also installs it, so the provider registered as "BC" is the very
		// object returned.
		Provider bc = pf.newInstance(n.get("p"));
		try {
			assertEquals(bc, Security.getProvider("BC"));
		} finally {
			// BC is removed in finally so it stays installed for no later test.
			Security.removeProvider("BC");
		}

		KeyStore dir = (KeyStore) new com.ixnemex.getopts.NewKeyStoreFactory(TestStores.dir().toFile()).newInstance("certs");
		// The "keystore" format type lists each entry on its own line, as " - " followed by alias,
		// "=" and a flag.
		String text = new com.ixnemex.text.format.MessageFormat("{0,keystore}").format(new Object[] { dir });
		assertTrue(text.contains("\n - ca=T ") && text.contains("\n - leaf=T "), text);
	}

	@Test
	void sunAliasesAndJcaNames() throws Exception {
		// After registration, a dotted OID name and the dash-less "SHA512" both resolve to the SUN
		// provider.
		ProviderUtil.registerSunAliases();
		assertEquals("SUN", MessageDigest.getInstance("2.16.840.1.101.3.4.2.3").getProvider().getName());
		assertEquals(64, MessageDigest.getInstance("SHA512").digest().length);
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Every name, including the slash and PKCS#1 style names, must map to SunRsaSign and
		// produce a signature over empty input that verifies.
		for (String name : new String[] { "SHA-1/RSA", "SHA/RSA", "SHA-224/RSA", "SHA-256/RSA", "SHA-384/RSA", "SHA-512/RSA",
				"sha1WithRSAEncryption", "md5WithRSAEncryption" }) {
			Signature sign = Signature.getInstance(name), verify = Signature.getInstance(name);
			assertEquals("SunRsaSign", sign.getProvider().getName());
			sign.initSign(rsa.getPrivate());
			verify.initVerify(rsa.getPublic());
			assertTrue(verify.verify(sign.sign()), name);
		}

		// The look-up maps an AlgorithmId to a JCA name and back; an OAEP id has no signature
		// name, so the signature look-up gives null.
		String oaep = JcaAlgorithmNameLookUp.getCipherAlgorithmName(AlgorithmId.theRsaEsOaepSha256);
		assertEquals("RSA/ECB/OAEPwithSHA-256andMGF1Padding", oaep);
		assertEquals(AlgorithmId.theRsaEsOaepSha256, JcaAlgorithmNameLookUp.getCipherAlgorithmByName("oaepWithSHA-256AndMGF1Padding"));
		assertEquals("SHA256withRSAandMGF1", JcaAlgorithmNameLookUp.getSignatureAlgorithmName(AlgorithmId.theRsaSsaPssSha256));
		assertEquals(null, JcaAlgorithmNameLookUp.getSignatureAlgorithmName(AlgorithmId.theRsaEsOaepSha256));
	}
}
