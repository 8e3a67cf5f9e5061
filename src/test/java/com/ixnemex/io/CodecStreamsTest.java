/*
 * Round-trips bytes through Base64 encoder and decoder streams and a byte-counting stream,
 * including input cut off mid-group.
 */
package com.ixnemex.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CodecStreamsTest {

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void encodeDecodeAndMeter() throws IOException {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		MeteringOutputStream meter = new MeteringOutputStream(sink);
		EncoderOutputStream enc = new EncoderOutputStream(new Base64Codec(), meter);
		enc.write(bytes("ab"));
		// flush closes the current group, so ab becomes YWI= and cdefg starts a new group, leaving
		// padding in the middle of the text.
		enc.flush();
		enc.write(bytes("cdefg"));
		enc.close();
		String text = sink.toString(StandardCharsets.US_ASCII);
		assertEquals("YWI=Y2RlZmc=", text);
		// The meter sits below the encoder, so it counts the 12 encoded characters, not the 7
		// input bytes.
		assertEquals(text.length(), meter.getN());

		assertArrayEquals(bytes("abcdefg"), new DecoderInputStream(new Base64Codec(), bytes(text)).readAllBytes());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		DecoderOutputStream dec = new DecoderOutputStream(new Base64Codec(), plain);
		dec.write(bytes(text));
		dec.close();
		assertEquals("abcdefg", plain.toString(StandardCharsets.US_ASCII));

		DecoderInputStream truncated = new DecoderInputStream(new Base64Codec(), bytes("YWI=Y2"));
		assertEquals('a', truncated.read());
		assertEquals('b', truncated.read());
		// The complete first group decodes; the two leftover characters Y2 fail only when read.
		assertThrows(DecodeException.class, truncated::read);
		DecoderOutputStream shortOut = new DecoderOutputStream(new Base64Codec(), new ByteArrayOutputStream());
		shortOut.write(bytes("YWI=Y2"));
		// On the output side the leftover characters are found at close.
		assertThrows(DecodeException.class, shortOut::close);
	}
}
