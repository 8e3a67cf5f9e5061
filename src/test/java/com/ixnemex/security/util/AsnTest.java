/*
 * Checks the ASN.1 layer in four ways. Each primitive type must encode to a fixed hex string, and
 * decoding must give back the value. Indefinite-length BER input must re-encode as DER. A
 * DigestInfo must match what a JDK RSA signature carries. OID and AlgorithmId lookups must resolve
 * names, and further tests cover short stream reads, BufferOutput slices, negative ENUMERATED
 * values and UniversalString. The only shared state is the upper-case HexFormat, so every expected
 * hex literal is written in upper case.
 */
package com.ixnemex.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.KeyUsage;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class AsnTest {
	/**
	 * Upper case is required so that formatHex output compares equal to the upper-case literals
	 * below; parseHex reads either case.
	 */
	static final HexFormat theHex = HexFormat.of().withUpperCase();

	@Test
	void encodesAndDecodesDerAndBer() throws Exception {
		Date d = new Date(1797486900000L); // 2026-12-17 05:55:00 UTC
		AsnSequence seq = new AsnSequence();
		seq.addItem(new AsnInteger(5));
		seq.addItem(new AsnBoolean(false));
		// Each row holds a value and its expected DER. 128 needs a leading 00 so its top bit is
		// not read as a sign (02 02 00 80), and -129 is FF 7F in two's complement. For 2.999.3 the
		// first two arcs pack as 2*40+999 = 1079 = 8*128+55, giving base-128 bytes 88 37 and then
		// 03. digitalSignature is bit 0, so the BIT STRING is 07 unused bits followed by 80.
		Object[][] cases = { { new AsnInteger(0), "020100" }, { new AsnInteger(128), "02020080" },
				{ new AsnInteger(-129), "0202FF7F" }, { new AsnBoolean(true), "0101FF" }, { new AsnNullObject(), "0500" },
				{ new AsnObjectIdentifier("1.2.840.113549.1.1.11"), "06092A864886F70D01010B" },
				{ new AsnObjectIdentifier("2.999.3"), "0603883703" }, { new AsnOctetString(new byte[] { 1, 2 }), "04020102" },
				{ new KeyUsage(new String[] { "digitalSignature" }), "03020780" }, { new AsnUtf8String("é"), "0C02C3A9" },
				{ new AsnPrintableString("A"), "130141" }, { new AsnIa5String("a@b"), "1603614062" },
				{ new AsnBmpString("A"), "1E020041" }, { new AsnUtcTime(d), "170D3236313231373035353530305A" },
				{ new AsnGeneralizedTime(d), "180F32303236313231373035353530305A" }, { seq, "3006020105010100" } };
		// The class name is the failure message, so a broken case names its own type.
		for (Object[] c : cases)
			assertEquals(c[1], theHex.formatHex(((AsnObject) c[0]).toByteArray()), c[0].getClass().getSimpleName());
		// 300 content bytes exceed 127, so the length takes the long form 82 01 2C, which is two
		// length bytes holding 0x012C = 300. Only the header and the first content byte are
		// compared.
		assertEquals("0482012C00", theHex.formatHex(new AsnOctetString(new byte[300]).toByteArray()).substring(0, 10));

		assertEquals(BigInteger.valueOf(-129), new AsnInteger(new DerDecode(theHex.parseHex("0202FF7F"))).getInt());
		assertEquals("2.999.3", new AsnObjectIdentifier(new DerDecode(theHex.parseHex("0603883703"))).getString());
		assertEquals("é", new AsnUtf8String(new DerDecode(theHex.parseHex("0C02C3A9"))).getString());
		assertEquals(d, new AsnUtcTime(new DerDecode(new AsnUtcTime(d).toByteArray())).getTime());
		assertEquals(d, new AsnGeneralizedTime(new DerDecode(new AsnGeneralizedTime(d).toByteArray())).getTime());
		assertEquals(300, new AsnOctetString(new DerDecode(new AsnOctetString(new byte[300]).toByteArray())).getValue().length);
		// An OCTET STRING tag (04) where an INTEGER (02) is expected must throw, not be read as a
		// number.
		assertThrows(AsnException.class, () -> new AsnInteger(new DerDecode(theHex.parseHex("0401FF"))));
		// A SEQUENCE header that declares 5 content bytes with only 3 present must also be refused
		// by the INTEGER decoder.
		assertThrows(AsnException.class, () -> new AsnInteger(new DerDecode(theHex.parseHex("3005020101"))));

		// indefinite-length BER DigestInfo, re-encoded as DER
		DigestInfo ber = new DigestInfo(new BerDecode(theHex.parseHex("30803080060960864801650304020105000000" + "0402AABB0000")));
		assertEquals("SHA-256", ber.getAlgorithm().getOid().getName());
		// Re-encoding replaces both indefinite lengths with definite ones, 13 for the outer
		// SEQUENCE and 0D for the inner one.
		assertEquals("3013300D060960864801650304020105000402AABB", theHex.formatHex(ber.toByteArray()));
	}

	@Test
	void digestInfoMatchesAnRsaSignatureAndOidsResolve() throws Exception {
		// Decrypting a PKCS#1 v1.5 signature with the public key strips the padding and leaves the
		// raw DigestInfo. Decoding it must therefore yield SHA-256 of the same input, and building
		// one from parts must reproduce those exact bytes.
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(kp.getPrivate());
		s.update("data".getBytes());
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPublic());
		byte[] inSignature = c.doFinal(s.sign());
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("data".getBytes());
		DigestInfo di = new DigestInfo(new DerDecode(inSignature));
		assertArrayEquals(digest, di.getDigest().getValue());
		assertArrayEquals(inSignature, new DigestInfo(new AlgorithmId(Oid.theSha256, new AsnNullObject()), new AsnOctetString(digest)).toByteArray());

		// Lookup ignores case and accepts the slash forms as aliases, returning the same shared
		// constant each time.
		assertSame(Oid.theSha256WithRsaEncryption, Oid.getKnownOid("sha256withrsa"));
		assertSame(Oid.theSha256WithRsaEncryption, Oid.getKnownOid("SHA-256/RSA"));
		assertSame(Oid.theSha256WithRsaEncryption, Oid.getKnownOid("SHA256/RSA"));
		assertSame(Oid.theEcSecp256r1, Oid.getKnownOid("prime256v1"));
		// A dotted string that is not a known OID gives null here, while getOid below still builds
		// an OID from it.
		assertNull(Oid.getKnownOid("1.2.3.4.5"));
		assertEquals("1.2.3.4.5", Oid.getOid("1.2.3.4.5").getString());
		assertTrue(Oid.verifyOidString("1.2.3"));
		assertFalse(Oid.verifyOidString("1..2"));
		// The RSA entry carries explicit NULL parameters (0500), but ECDSA and a bare dotted OID
		// are encoded with no parameters at all.
		String[][] algs = { { "SHA256withRSA", "300D06092A864886F70D01010B0500" }, { "sha256withecdsa", "300A06082A8648CE3D040302" },
				{ "1.2.3.4", "300506032A0304" }, { "RSASSA-PSS:SHA-256", theHex.formatHex(AlgorithmId.theRsaSsaPssSha256.toByteArray()) } };
		for (String[] a : algs)
			assertEquals(a[1], theHex.formatHex(AlgorithmId.getAlgorithmId(a[0]).toByteArray()), a[0]);
		assertEquals("SHA256withRSA", AlgorithmId.getStandardAlgorithmName(AlgorithmId.getAlgorithmId("1.2.840.113549.1.1.11")));
		// An unknown name and a trailing parameter suffix that is not accepted must both throw
		// AsnException.
		assertThrows(AsnException.class, () -> AlgorithmId.getAlgorithmId("foo"));
		assertThrows(AsnException.class, () -> AlgorithmId.getAlgorithmId("SHA256withRSA:5"));
	}

	@Test
	void berGetEncodedKeepsSegmentedStringIntact() throws Exception {
		// indefinite-length constructed OCTET STRING in two segments
		byte[] ber = theHex.parseHex("24800402AABB0401CC0000");
		assertEquals(theHex.formatHex(ber), theHex.formatHex(new BerDecode(ber).getEncoded()));
		assertEquals("AABBCC", theHex.formatHex(new BerDecode(ber).getValue(Asn.theTagOctetString)));
	}

	@Test
	void bufferOutputWritesASliceAtAnOffset() throws Exception {
		// The initial size of 4 is smaller than the 6 bytes written. Offset 1 with length 6
		// selects "bcdefg" from the source.
		BufferOutput out = new BufferOutput(4);
		out.write("abcdefgh".getBytes(), 1, 6);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		out.writeTo(bytes);
		assertEquals("bcdefg", bytes.toString());
	}

	@Test
	void decodesFromAStreamThatReadsOneByteAtATime() throws Exception {
		byte[] value = new byte[300];
		// A non-zero last byte makes a decoder that drops or shifts the tail fail the comparison.
		value[299] = 7;
		byte[] der = new AsnOctetString(value).toByteArray();
		// Capping every array read at one byte forces the decoder to loop over short reads. This
		// applies to the 4-byte header 04 82 01 2C as well as the 300 content bytes.
		class OneByteStream extends java.io.FilterInputStream {
			OneByteStream() {
				super(new java.io.ByteArrayInputStream(der));
			}

			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		}
		assertArrayEquals(value, new AsnOctetString(new DerDecode(new OneByteStream())).getValue());
		// getEncoded over the same kind of stream must return the complete encoding, header
		// included.
		assertArrayEquals(der, new DerDecode(new OneByteStream()).getEncoded());
	}

	@Test
	void encodesNegativeEnumeratedSupplementaryUniversalStringAndIndefiniteLength() throws Exception {
		AsnEnumerated e = new AsnEnumerated(-32769);
		// -32769 is 0xFFFF7FFF, and its shortest two's-complement form is FF 7F FF. Two bytes, 7F
		// FF, would read as positive.
		assertEquals("0A03FF7FFF", theHex.formatHex(e.toByteArray()));
		assertEquals(-32769, new AsnEnumerated(new DerDecode(e.toByteArray())).getEnum());
		// UniversalString holds four bytes per code point. 'a' becomes 00000061, and the surrogate
		// pair becomes the single code point 0001F600, giving 8 content bytes under tag 1C.
		assertEquals("1C08000000610001F600", theHex.formatHex(new AsnString(Asn.theTagUniversalString, "a\uD83D\uDE00").toByteArray()));
		byte[] tagLen = new byte[16];
		// Length -1 writes the 80 indefinite-length octet after the A0 identifier. The call
		// returns the two bytes it wrote.
		assertEquals(2, DerEncode.encodeTagLen(tagLen, 0x40000000, -1));
		assertEquals("A080", theHex.formatHex(tagLen, 0, 2));
	}
}
