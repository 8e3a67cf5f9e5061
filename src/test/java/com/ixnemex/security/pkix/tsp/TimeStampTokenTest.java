/*
 * Tests RFC 3161 time-stamp tokens against openssl ts. Setup makes a CA, and a TSA certificate
 * issued by it with the timeStamping usage. It writes ts.cnf for openssl's own TSA and creates one
 * SHA-256 query, req.tsq, that asks for the signer certificate. One test answers that query with a
 * token built here and has openssl verify it. Another lets openssl answer and checks the reply
 * here, including the ESSCertIDv2 in its signing-certificate attribute. The last test checks the
 * optional fields of ESSCertID and ESSCertIDv2 directly.
 */
package com.ixnemex.security.pkix.tsp;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.pkcs7.OpenSsl;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.smime.ess.ESSCertID;
import com.ixnemex.security.smime.ess.ESSCertIDv2;
import com.ixnemex.security.smime.ess.SigningCertificateV2;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.util.time.GeneralizedTime;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeStampTokenTest {
	static OpenSsl ssl;
	static X509Certificate tsa;
	static final byte[] msg = "stamped text".getBytes();

	@BeforeAll
	static void pki(@TempDir Path dir) throws Exception {
		ssl = new OpenSsl(dir);
		ssl.cert("ca", "/CN=TS CA", "rsa:2048", null, "basicConstraints=critical,CA:true");
		// openssl ts -verify accepts a TSA certificate only if extendedKeyUsage is critical and
		// holds timeStamping.
		ssl.cert("tsa", "/CN=TSA", "rsa:2048", "ca", "extendedKeyUsage=critical,timeStamping");
		tsa = ssl.cert("tsa");
		Files.write(dir.resolve("msg.txt"), msg);
		// The accuracy and ess_cert_id_alg settings are what tokenFromOpensslVerifiedByUs reads
		// back. openssl ts -reply reads the serial file named here.
		Files.writeString(dir.resolve("ts.cnf"), "[tsa]\ndefault_tsa=t\n[t]\nserial=serial\nsigner_cert=tsa.pem\n"
				+ "signer_key=tsa.key\nsigner_digest=sha256\ndefault_policy=1.2.3.4.1\ndigests=sha256\n"
				+ "ess_cert_id_alg=sha256\naccuracy=secs:1,millisecs:500\nordering=yes\ntsa_name=yes\n");
		// With -cert the query sets certReq, so the token must carry the TSA certificate; openssl
		// adds a nonce unless told otherwise.
		ssl.run("ts", "-query", "-data", "msg.txt", "-sha256", "-cert", "-out", "req.tsq");
	}

	@Test
	void tokenSignedByUsVerifiedByOpenssl() throws Exception {
		TimeStampReq req = new TimeStampReq(new DerDecode(ssl.bytes("req.tsq")));
		TSTInfo info = new TSTInfo();
		info.setReqPolicy(new AsnObjectIdentifier("1.2.3.4.1"));
		info.setMessageImprint(req.getMessageImprint());
		info.setSerialNumber(BigInteger.valueOf(7));
		info.setGeneralizedTime(new GeneralizedTime());
		// The query's imprint and nonce are copied, because openssl checks both against the query
		// file.
		info.setNonce(req.getNonce());
		info.addExtension(new Extension(new AsnObjectIdentifier("1.2.3.4.9"), new byte[] { 4, 1, 42 }));
		TimeStampToken token = new TimeStampToken(info);
		// The request's certReq flag is passed on, which decides whether the TSA certificate goes
		// into the token.
		token.sign(ssl.key("tsa", "RSA"), tsa, "SHA256withRSA", req.isCertReq(), "SHA-256");
		PKIStatus granted = new PKIStatus();
		granted.setInt(PKIStatus.GRANTED);
		PKIStatusInfo status = new PKIStatusInfo();
		status.setPKIStatus(granted);
		TimeStampResp resp = new TimeStampResp();
		resp.setPKIStatusInfo(status);
		resp.setTimeStampToken(token);
		Files.write(ssl.dir.resolve("resp.tsr"), resp.toByteArray());
		// -queryfile makes openssl match the imprint and nonce against the query, and -CAfile
		// chains the TSA certificate to the CA.
		assertTrue(ssl.run("ts", "-verify", "-in", "resp.tsr", "-queryfile", "req.tsq", "-CAfile", "ca.pem")
				.contains("Verification: OK"));
		assertTrue(ssl.run("ts", "-reply", "-in", "resp.tsr", "-text").contains("1.2.3.4.9"));
		// and read back: the extension comes back from its implicit [1]
		TSTInfo back = new TimeStampResp(new DerDecode(ssl.bytes("resp.tsr"))).getTimeStampToken().getTSTInfo();
		assertEquals("1.2.3.4.9", back.extensions().nextElement().getOid().getString());
	}

	@Test
	void tokenFromOpensslVerifiedByUs() throws Exception {
		// The serial file is written before each reply, so openssl always finds one to read.
		Files.writeString(ssl.dir.resolve("serial"), "01\n");
		ssl.run("ts", "-reply", "-config", "ts.cnf", "-queryfile", "req.tsq", "-out", "o.tsr");
		TimeStampResp resp = new TimeStampResp(new DerDecode(ssl.bytes("o.tsr")));
		assertEquals(PKIStatus.GRANTED, resp.getPKIStatusInfo().getPKIStatus().getInt().intValue());
		TimeStampToken token = resp.getTimeStampToken();
		TSTInfo info = token.getTSTInfo();
		TimeStampReq req = new TimeStampReq(new DerDecode(ssl.bytes("req.tsq")));
		assertEquals(req.getNonce(), info.getNonce());
		// The imprint is the SHA-256 of msg.txt, because the query was made with -sha256.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(msg), info.getMessageImprint().getHashedMessage());
		assertEquals(500, info.getAccuracy().getMillis());
		SignedData sd = token.getSignedData();
		// With null the encapsulated TSTInfo is the verified content.
		assertEquals(tsa, sd.verifySignatures(null)[0]);
		// the ESSCertIDv2 has no hashAlgorithm (DEFAULT sha256) and no issuerSerial
		SigningCertificateV2 sc = (SigningCertificateV2) sd.getSignerInfos().get(0).getSignedAttributes()
				.findAttributeValue(TimeStampToken.theSigningCertificateV2);
		ESSCertIDv2 id = sc.getESSCertIDv2s().get(0);
		assertEquals("2.16.840.1.101.3.4.2.1", id.getHashAlgorithm().getOid().getString());
		// The certificate hash covers the whole DER encoding of the TSA certificate.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(tsa.getEncoded()), id.getCertHash().getValue());
	}

	/** issuerSerial is optional in both; the DEFAULT sha256 is left out of the DER and read back. */
	@Test
	void essCertIdsOptionalFields() throws Exception {
		byte[] v1 = new byte[24];
		v1[0] = 0x30; v1[1] = 22; v1[2] = 4; v1[3] = 20;
		// A SEQUENCE of 22 bytes holding only a 20-byte OCTET STRING, the certHash, so the
		// optional issuerSerial is absent and reads as null.
		assertNull(new ESSCertID(new DerDecode(v1)).getESSIssuerSerial());
		byte[] v2 = new ESSCertIDv2(tsa).toByteArray();
		// The index skips the outer tag and length to reach the first inner tag. A long-form
		// length byte is negative as a Java byte: for example 0x81 gives 2 + 1 = 3. A first
		// element with tag 4, an OCTET STRING, shows the hashAlgorithm was left out.
		assertEquals(4, v2[v2[1] < 0 ? 2 + (v2[1] & 0x7f) : 2]);
		ESSCertIDv2 back = new ESSCertIDv2(new DerDecode(v2));
		assertEquals("2.16.840.1.101.3.4.2.1", back.getHashAlgorithm().getOid().getString());
		assertNotNull(back.getESSIssuerSerial());
	}
}
