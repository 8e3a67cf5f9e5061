/*
 * Checks UrlCoder escaping on byte and String forms, round trips, and how a truncated or non-hex
 * escape is handled.
 */
package com.ixnemex.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UrlCoderTest {

    static String encode(String s) {
        return new String(UrlCoder.encode(s.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
    }

    @Test
    void encodesAndDecodes() {
        // Only letters, digits, the space and '_' stay as they are; the backtick is escaped too.
        assertEquals("a%2fb%2b%3d%60 _z%7e%0a", encode("a/b+=` _z~\n"));
        String raw = "MEow/+SDA=`x";
        // The byte and String forms both round-trip a value holding characters that get escaped.
        assertArrayEquals(raw.getBytes(StandardCharsets.US_ASCII), UrlCoder.decode(UrlCoder.encode(raw.getBytes(StandardCharsets.US_ASCII))));
        assertEquals(raw, UrlCoder.decode(encode(raw)));
        // A '+' decodes to a space, and an escape's hex digits may be upper-case.
        assertEquals("aA b", UrlCoder.decode("a%41+b"));
    }

    @Test
    void rejectsBrokenEscape() {
        assertNull(UrlCoder.decode("a%4".getBytes(StandardCharsets.US_ASCII)));
        assertNull(UrlCoder.decode("a%4g".getBytes(StandardCharsets.US_ASCII)));
        // The byte form gives null for a broken escape, while the String form keeps the text
        // before it.
        assertEquals("a", UrlCoder.decode("a%4"));
    }
}
