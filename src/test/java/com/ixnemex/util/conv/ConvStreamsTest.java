/*
 * Checks that Base64InputStream reads PEM-style entries, either one named up front or each in turn
 * through nextEntry and closeEntry. It also checks HexInputStream decoding hex with whitespace
 * between digits, and ByteArrayUtil rendering bytes as text or as hex.
 */
package com.ixnemex.util.conv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ConvStreamsTest {

	@Test
	void pemEntriesHexAndText() throws IOException {
		byte[] first = {0, 1, (byte) 0xff, 2, 3};
		byte[] second = "second entry".getBytes(StandardCharsets.US_ASCII);
		String pem = "leading text\n-----BEGIN FIRST THING-----\n"
				+ java.util.Base64.getMimeEncoder().encodeToString(first) + "\n-----END FIRST THING-----\n"
				+ "-----BEGIN SECOND THING-----\n" + java.util.Base64.getMimeEncoder().encodeToString(second).replace("ZW", "ZW\n ")
				+ "\n-----END SECOND THING-----\n";
		// Naming SECOND skips the leading text and the first entry, and afterwards nextEntry finds
		// nothing more.
		Base64InputStream in = new Base64InputStream(new StringReader(pem), "SECOND");
		assertArrayEquals(second, in.readAllBytes());
		in.closeEntry();
		assertNull(in.nextEntry(null));

		in = new Base64InputStream(new StringReader(pem.substring(pem.indexOf('-'))));
		assertEquals("FIRST THING", in.nextEntry(null));
		assertArrayEquals(first, in.readAllBytes());
		in.closeEntry();
		assertEquals("SECOND THING", in.nextEntry(null));
		assertArrayEquals(second, in.readAllBytes());
		in.closeEntry();
		assertNull(in.nextEntry(null));

		HexInputStream hex = new HexInputStream(new ByteArrayInputStream("00 01ff\n0203".getBytes(StandardCharsets.US_ASCII)));
		assertArrayEquals(first, hex.readAllBytes());
		// A non-hex digit and an odd count of digits are each refused with IOException.
		assertThrows(IOException.class, () -> new HexInputStream(new ByteArrayInputStream("0g".getBytes(StandardCharsets.US_ASCII))).read());
		assertThrows(IOException.class, () -> new HexInputStream(new ByteArrayInputStream("012".getBytes(StandardCharsets.US_ASCII))).readAllBytes());

		assertEquals("second entry", ByteArrayUtil.getByteArrayAsString(second));
		// Printable ASCII comes back as text, other bytes as 0x followed by upper-case hex.
		assertEquals("0x0001FF0203", ByteArrayUtil.getByteArrayAsString(first));
		assertEquals("<null>", ByteArrayUtil.getByteArrayAsString(null));
	}
}
