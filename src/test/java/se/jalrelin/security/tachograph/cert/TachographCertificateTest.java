package se.jalrelin.security.tachograph.cert;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;

import org.junit.jupiter.api.Test;

class TachographCertificateTest {

	/** A card certificate and a request: built, signed, parsed and verified (raw RSA-1024, SHA-1, message recovery). */
	@Test
	void certificateAndRequest() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair(), card = g.generateKeyPair();
		TachographCertificateContent content = new TachographCertificateContent();
		content.setCPI((byte) 1);
		content.setCAR("SE\u0001CA\u0000\u0001\u0001".getBytes(StandardCharsets.ISO_8859_1));
		content.setEquipmentType(1);
		content.setEovTime(1900000000000L);
		content.setCHR("CARD0001".getBytes(StandardCharsets.ISO_8859_1));
		content.setPublicKey(card.getPublic());

		byte[] der = new TachographCertificate(content).sign(ca.getPrivate());
		TachographCertificate back = new TachographCertificate(der);
		assertNull(back.getPublicKey());
		back.verify(ca.getPublic());
		assertEquals(card.getPublic(), back.getPublicKey());
		assertEquals(1, back.getContent().getEquipmentType());
		assertEquals(1900000000000L, back.getContent().getEovTime());
		assertArrayEquals(content.getCAR(), back.getCAR());
		assertEquals(card.getPublic(), new TachographPublicKey(back.getContent().getData()).getPublicKey());
		assertThrows(SignatureException.class, () -> new TachographCertificate(der).verify(card.getPublic()));
		der[150] ^= 1; // second content part, covered by the hash
		assertThrows(SignatureException.class, () -> new TachographCertificate(der).verify(ca.getPublic()));

		byte[] req = new TachographCertificateRequest(content).sign(card.getPrivate());
		TachographCertificateRequest rback = new TachographCertificateRequest(req);
		rback.verify();
		assertArrayEquals("CARD0001".getBytes(StandardCharsets.ISO_8859_1), new TachographPublicKey(req).getCHR());
		req[10] ^= 1;
		assertThrows(SignatureException.class, () -> new TachographCertificateRequest(req).verify());

		assertEquals(card.getPublic(), content.getPublicKey());
		content.setPublicKey(ca.getPublic()); // a new key replaces the one read before
		assertEquals(ca.getPublic(), content.getPublicKey());
	}
}
