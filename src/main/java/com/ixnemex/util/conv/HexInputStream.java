package com.ixnemex.util.conv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns hexadecimal text into the bytes it spells, passing over white space.
 */
public class HexInputStream extends FilterInputStream {

    public HexInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns the next byte, or -1 at the end of the text.
     * @throws IOException on a character that is neither a hex digit nor white space
     */
    public int read() throws IOException {
        int hi = nextDigit();
        if (hi < 0) {
            return -1;
        }
        int lo = nextDigit();
        if (lo < 0) {
            throw new IOException("Odd number of hex digits");
        }
        return (hi << 4) | lo;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int i = 0;
        int c;
        while (i < len && (c = read()) != -1) {
            b[off + i++] = (byte) c;
        }
        return (i == 0 && len > 0) ? -1 : i;
    }

    /**
     * Tells how many bytes at least can still be read: half the characters the text has ready.
     */
    public int available() throws IOException {
        return in.available() / 2;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() != -1) {
            i++;
        }
        return i;
    }

    public boolean markSupported() {
        return false;
    }

    private int nextDigit() throws IOException {
        int c;
        do {
            c = in.read();
        } while (c != -1 && Character.isWhitespace(c));
        if (c == -1) {
            return -1;
        }
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new IOException("Not a hex digit: " + (char) c);
        }
        return d;
    }
}
