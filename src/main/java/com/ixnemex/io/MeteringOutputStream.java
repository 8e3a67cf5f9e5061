/*
 * Passes every write through to the inner stream and counts the bytes, readable through getN. The
 * single-byte write and both array writes add to n themselves before delegating. equals, hashCode
 * and toString also delegate to the inner stream.
 */
package com.ixnemex.io;

import java.io.IOException;
import java.io.OutputStream;

public class MeteringOutputStream extends OutputStream {

    /**
     * An int counter, so it overflows past Integer.MAX_VALUE bytes.
     */
    int n = 0;
    OutputStream inner = null;

    public MeteringOutputStream(OutputStream inner) {
        this.inner = inner;
    }

    public void write(int b) throws IOException {
        ++n;
        inner.write(b);
    }

    public int getN() {
        return n;
    }

    public void close() throws IOException {
        inner.close();
    }

    public boolean equals(Object obj) {
        return inner.equals(obj);
    }

    public void flush() throws IOException {
        inner.flush();
    }

    public int hashCode() {
        return inner.hashCode();
    }

    public String toString() {
        return inner.toString();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        n += len;
        inner.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        n += b.length;
        inner.write(b);
    }

}
