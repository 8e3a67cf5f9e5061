/*
 * Tests renewing a certificate by sending a PKCS#10 request to a CA over HTTP, with RenewalCaStub
 * acting as the CA. The first test configures the KeyMaster singleton with the test store and
 * points a Pkcs10RenewalKeyKeeper at the leaf entry and the stub. After release it waits for the
 * stub to issue, then checks that the leaf entry in the shared store now holds a CA-signed
 * certificate with the same subject and key. The other two tests call Pkcs10RenewalConnection
 * directly: once with a request the CA refuses, and once through a local relay that answers
 * without a declared length.
 */
package com.ixnemex.security.keymgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.pkcs.Pkcs10;
import com.ixnemex.security.store.TestStores;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.stubs.RenewalCaStub;
import com.ixnemex.util.config.tree.ConfigNode;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class Pkcs10RenewalKeyKeeperTest {

	@Test
	void renewsTheCertificateAtTheCa() throws Exception {
		try (RenewalCaStub ca = new RenewalCaStub(0, 365)) {
			ConfigNode config = new ConfigNode();
			config.set("store.key.store", TestStores.file("keys.p12") + ":" + TestStores.thePass);
			// KeyMaster is a process-wide singleton, so its store is cleared before init loads the
			// file named in the config.
			KeyMaster.getInstance().setStore(null);
			KeyMaster.getInstance().init(config);
			KeyStore ks = KeyMaster.getInstance().getKeyStore();
			// ks is the live store, so reading "leaf" again after renewal sees the replaced entry;
			// the old certificate is kept to compare subject and key.
			X509Certificate old = (X509Certificate) ks.getCertificate("leaf");

			ConfigNode keeperConfig = new ConfigNode();
			// The dn value is a certificate pattern that selects the leaf by its subject.
			keeperConfig.set("dn", "(subject=*Test Leaf*)");
			keeperConfig.set("pin", TestStores.thePass);
			keeperConfig.set("renewing.url", ca.getUrl());
			// the leaf lives 10 days, so a 30 days' margin renews at once
			keeperConfig.set("renewing.updatemargin", "P30D");
			Pkcs10RenewalKeyKeeper keeper = new Pkcs10RenewalKeyKeeper();
			keeper.setConfig(keeperConfig);
			// Renewal finishes asynchronously after release, so the loop polls the stub for at
			// most 200 × 50 ms = 10 s.
			keeper.release();
			for (int i = 0; i < 200 && ca.getIssuedCount() == 0; i++)
				Thread.sleep(50);
			// The extra pause gives the keeper time to store the issued certificate after the stub
			// has counted it and before dispose runs.
			Thread.sleep(200);
			keeper.dispose();

			X509Certificate renewed = (X509Certificate) ks.getCertificate("leaf");
			// Exactly one issued certificate shows the keeper renewed once in that time.
			assertEquals(1, ca.getIssuedCount());
			assertEquals(ca.getCaCertificate().getSubjectX500Principal(), renewed.getIssuerX500Principal());
			// verify throws if the CA key did not sign the new certificate.
			renewed.verify(ca.getCaCertificate().getPublicKey());
			assertEquals(old.getSubjectX500Principal(), renewed.getSubjectX500Principal());
			// The public key is unchanged, so renewal certifies the existing key rather than a new
			// one.
			assertEquals(old.getPublicKey(), renewed.getPublicKey());
			assertEquals(renewed, keeper.getCertificate());
			assertTrue(KeyKeeperKeyStoreTest.signs(keeper.getKey(), renewed));
		}
	}

	@Test
	void caRefusalIsAnError() throws Exception {
		try (RenewalCaStub ca = new RenewalCaStub(0, 365)) {
			KeyStore p12 = TestStores.keys();
			Pkcs10 request = new Pkcs10();
			X509Certificate cert = (X509Certificate) p12.getCertificate("leaf");
			// The request carries the leaf's public key and subject, both copied from the
			// certificate through X509CertificateImpl.
			request.setPublicKeyInfo(new X509CertificateImpl(cert.getEncoded()).getPublicKeyInfo());
			request.setSubject((Name) new X509CertificateImpl(cert.getEncoded()).getSubjectDN());
			// signed with the wrong key, so the CA answers 400
			request.sign((PrivateKey) p12.getKey("ca", TestStores.thePass.toCharArray()));
			Pkcs10RenewalException e = assertThrows(Pkcs10RenewalException.class,
					() -> new Pkcs10RenewalConnection(new URL(ca.getUrl())).renewCertificate(request));
			// The exception message starts with the HTTP status that the CA returned.
			assertTrue(e.getMessage().startsWith("HTTP response: 400"), e.getMessage());
		}
	}

	/** A CA answer sent chunked, with no declared length, still yields the certificate. */
	@Test
	void readsAChunkedAnswer() throws Exception {
		// Port 0 takes any free port. The relay forwards each request body to the stub and passes
		// the stub's answer back.
		HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		try (RenewalCaStub ca = new RenewalCaStub(0, 365)) {
			relay.createContext("/", exchange -> {
				HttpURLConnection c = (HttpURLConnection) new URL(ca.getUrl()).openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(exchange.getRequestBody().readAllBytes());
				byte[] answer = c.getInputStream().readAllBytes();
				// A response length of 0 makes the JDK HTTP server send the body chunked, which is
				// the case under test.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer);
				}
			});
			relay.start();
			KeyStore p12 = TestStores.keys();
			X509Certificate cert = (X509Certificate) p12.getCertificate("leaf");
			Pkcs10 request = new Pkcs10();
			request.setPublicKeyInfo(new X509CertificateImpl(cert.getEncoded()).getPublicKeyInfo());
			request.setSubject((Name) new X509CertificateImpl(cert.getEncoded()).getSubjectDN());
			request.sign((PrivateKey) p12.getKey("leaf", TestStores.thePass.toCharArray()));
			// The "/renew" path reaches the relay's "/" context, and the relay posts to the stub's
			// own URL whatever path was asked for.
			URL url = new URL("http://127.0.0.1:" + relay.getAddress().getPort() + "/renew");
			assertEquals(cert.getPublicKey(), new Pkcs10RenewalConnection(url).renewCertificate(request).getPublicKey());
		} finally {
			// The relay is created before the try, so it is stopped even when the stub or the
			// request fails.
			relay.stop(0);
		}
	}
}
