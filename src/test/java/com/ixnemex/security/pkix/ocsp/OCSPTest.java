/*
 * Tests OCSP interoperability with openssl ocsp in both roles. Setup makes a CA and two issued
 * certificates, ee and rv. It writes index.txt in openssl's CA database format, listing ee as
 * valid and rv as revoked with keyCompromise. The first test sends signed and unsigned requests by
 * POST and GET to an openssl responder, then checks the responses. The second serves one request
 * on a background thread with the project's own HTTP and OCSP classes, while the openssl client
 * asks about both certificates. The exchange helper performs one HTTP round trip for the first
 * test.
 */
package com.ixnemex.security.pkix.ocsp;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.pkcs7.OpenSsl;
import com.ixnemex.security.pkix.ocsp.http.HTTPMessage;
import com.ixnemex.security.pkix.ocsp.http.HTTPRequest;
import com.ixnemex.security.pkix.ocsp.http.HTTPResponse;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.CrlReason;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.Name;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OCSPTest {
	static OpenSsl ssl;
	static X509Certificate ca, ee, rv;
	static PrivateKey caKey, eeKey;

	@BeforeAll
	static void pki(@TempDir Path dir) throws Exception {
		ssl = new OpenSsl(dir);
		ssl.cert("ca", "/CN=OCSP CA", "rsa:2048", null, "basicConstraints=critical,CA:true");
		ssl.cert("ee", "/CN=EE", "rsa:2048", "ca");
		ssl.cert("rv", "/CN=RV", "rsa:2048", "ca");
		ca = ssl.cert("ca"); ee = ssl.cert("ee"); rv = ssl.cert("rv");
		caKey = ssl.key("ca", "RSA"); eeKey = ssl.key("ee", "RSA");
		// Each line is tab-separated: status, expiry, revocation time with reason, serial in hex,
		// file name and subject. The serial column must match how openssl prints serials, hence
		// hex().
		Files.writeString(dir.resolve("index.txt"), "V\t301231000000Z\t\t" + hex(ee) + "\tunknown\t/CN=EE\n"
				+ "R\t301231000000Z\t240101000000Z,keyCompromise\t" + hex(rv) + "\tunknown\t/CN=RV\n");
	}

	static String hex(X509Certificate c) {
		String h = c.getSerialNumber().toString(16).toUpperCase();
		// The serial is padded to whole bytes: serial 0xABC gives "ABC", three digits, which
		// becomes "0ABC".
		return h.length() % 2 == 0 ? h : "0" + h;
	}

	/** Requests built here, signed and not, sent by POST and GET to openssl ocsp; its responses parsed and verified. */
	@Test
	void requestsToOpensslResponder() throws Exception {
		OCSPRequest signed = new OCSPRequest();
		signed.addRequest(new SingleRequest(ca, ee));
		signed.addRequest(new SingleRequest(ca, rv));
		// The responder echoes this nonce, and the response check at the end of the POST exchange
		// compares it byte for byte.
		signed.setNonce(new byte[] { 4, 3, 1, 2, 3 });
		signed.setRequestorName(new GeneralName(new Name(ee.getSubjectX500Principal().getEncoded())));
		signed.sign(eeKey);
		// In OCSP the certificates sit in the optional signature beside the signature value,
		// outside the signed tbsRequest, so the certificate is added after sign.
		signed.addCert(ee);
		// The request is re-parsed from its DER before verifying, so the encoding and the decoding
		// are both checked.
		OCSPRequest back = new OCSPRequest(new DerDecode(signed.toByteArray()));
		assertTrue(back.verify(ee.getPublicKey()));
		assertEquals(ee, back.getSigner());
		OCSPRequest plain = new OCSPRequest();
		plain.addRequest(new SingleRequest(ca, rv));
		// A request with no signature or optional fields reports version 0.
		assertEquals(0, plain.getVersion());

		int port;
		// An ephemeral port is bound and released only to learn a free number for openssl to
		// listen on.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Because of -nrequest 2, the responder exits after the two exchanges below. Responses are
		// signed with the CA key, so ca's public key verifies them.
		Process p = new ProcessBuilder("openssl", "ocsp", "-port", "" + port, "-index", "index.txt", "-CA", "ca.pem",
				"-rsigner", "ca.pem", "-rkey", "ca.key", "-nrequest", "2").directory(ssl.dir.toFile())
				.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Lines are skipped until openssl reports that it is accepting connections; connecting
			// earlier could be refused. A null line (the process exited) also ends the wait.
			for (String l = out.readLine(); l != null && !l.startsWith("ACCEPT"); l = out.readLine())
				;
			BasicOCSPResponse r = exchange(port, HTTPRequest.thePost, signed);
			assertTrue(r.verify(ca.getPublicKey()));
			assertArrayEquals(new byte[] { 4, 3, 1, 2, 3 }, r.getNonce());
			List<SingleResponse> rs = r.getResponses();
			// Responses come back in request order: ee first, then rv.
			assertEquals(CertStatus.theGood, rs.get(0).getCertStatus().getStatus());
			assertEquals(CertStatus.theRevoked, rs.get(1).getCertStatus().getStatus());
			assertEquals(rv.getSerialNumber(), rs.get(1).getCertID().getSerialNumber());
			r = exchange(port, HTTPRequest.theGet, plain);
			assertTrue(r.verify(ca.getPublicKey()));
			// A wrong key yields false rather than an exception.
			assertFalse(r.verify(ee.getPublicKey()));
			assertEquals(CertStatus.theRevoked, r.getResponses().get(0).getCertStatus().getStatus());
		} finally {
			// The responder is killed even when an assertion fails, so it cannot outlive the test.
			p.destroy();
		}
	}

	/**
	 * The request is sent, then the reply is read on the same socket, which the try closes. The
	 * method must be an HTTPRequest method constant. An HTTP status other than 200 or a
	 * non-successful OCSP status fails the test before the BasicOCSPResponse is returned.
	 */
	static BasicOCSPResponse exchange(int port, int method, OCSPRequest req) throws Exception {
		HTTPRequest h = new HTTPRequest();
		h.setURL(new URL("http://127.0.0.1:" + port + "/"));
		h.setMethod(method);
		h.setData(req.toByteArray());
		h.send();
		try (Socket s = h.getSocket()) {
			HTTPResponse r = new HTTPResponse();
			r.setSocket(s);
			r.receive();
			assertEquals(200, r.getStatusCode());
			OCSPResponse o = new OCSPResponse(new DerDecode(r.getData()));
			assertEquals(OCSPResponseStatus.theSuccessful, o.getResponseStatus().getEnum());
			return o.getResponse();
		}
	}

	/** The project's own responder (HTTPRequest.receive, a signed BasicOCSPResponse, HTTPResponse.send) asked by openssl ocsp. */
	@Test
	void ownResponderAskedByOpenssl() throws Exception {
		// Backlog 1 on loopback suffices because openssl ocsp makes a single connection for both
		// certificates.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Serving runs on another thread because ssl.run below blocks until the openssl client
			// exits.
			CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
				try (Socket s = ss.accept()) {
					HTTPRequest in = new HTTPRequest();
					in.setSocket(s);
					in.receive();
					OCSPRequest req = new OCSPRequest(new DerDecode(in.getData()));
					BasicOCSPResponse b = new BasicOCSPResponse();
					b.setResponderId(new Name(ca.getSubjectX500Principal().getEncoded()));
					b.setProducedAt(new Date());
					for (SingleRequest sr : req.getRequests()) {
						CertStatus cs = new CertStatus();
						// Reason code 1 is what makes openssl print keyCompromise, as the last
						// assertion expects.
						if (sr.getCertID().getSerialNumber().equals(rv.getSerialNumber()))
							cs.setRevoked(new Date(0), new CrlReason(1));
						else
							cs.setGood();
						SingleResponse one = new SingleResponse();
						one.setCertId(sr.getCertID());
						one.setCertStatus(cs);
						one.setThisUpdate(new Date());
						b.addResponse(one);
					}
					// openssl ocsp sends a nonce by default and compares it with the echoed one.
					b.setNonce(req.getNonce());
					// Signing comes after every response and the nonce are set, since the
					// signature covers them.
					b.sign(caKey);
					OCSPResponse resp = new OCSPResponse();
					resp.setResponseStatus(OCSPResponseStatus.theSuccessful);
					resp.setResponse(b);
					HTTPResponse out = new HTTPResponse();
					out.setSocket(s);
					out.setStatusCode(200);
					out.setHeader(HTTPMessage.theContentType, HTTPMessage.theOcspResponse);
					out.setData(resp.toByteArray());
					out.send();
				} catch (Exception e) {
					// Checked failures are wrapped, so served.get() rethrows them on the test
					// thread.
					throw new RuntimeException(e);
				}
			});
			// -issuer lets openssl build the CertIDs, and -CAfile lets it verify the CA-signed
			// response.
			String out = ssl.run("ocsp", "-issuer", "ca.pem", "-cert", "ee.pem", "-cert", "rv.pem", "-url",
					"http://127.0.0.1:" + ss.getLocalPort() + "/", "-CAfile", "ca.pem");
			// Waiting here surfaces any server-side failure before the output strings are checked.
			served.get();
			assertTrue(out.contains("Response verify OK"), out);
			assertTrue(out.contains("ee.pem: good"), out);
			assertTrue(out.contains("rv.pem: revoked") && out.contains("keyCompromise"), out);
		}
	}
}
