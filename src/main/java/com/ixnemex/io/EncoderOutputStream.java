/*
 * Encodes the bytes written to it and sends the result to the inner stream. Bytes collect in
 * myCached until a block of the encoder's atomic size is full; that block is then encoded and
 * written. encodeInit output is written once, by whichever of write or flush runs first. flush
 * encodes any partial block, and close flushes, appends the encodeFinal output and closes the
 * inner stream.
 */
package com.ixnemex.io;

import java.io.IOException;
import java.io.OutputStream;

public class EncoderOutputStream extends OutputStream {

    protected Encoder myEncoder = null;
    protected OutputStream myInner = null;
    protected byte[] myCached = null;
    protected int myPos = 0;
    protected boolean myDone = false;
    /**
     * Guards the one-time encodeInit output shared by write and flush.
     */
    protected boolean myInitDone = false;

    public EncoderOutputStream(Encoder encoder, OutputStream inner) {
        myEncoder = encoder;
        myInner = inner;
        // The cache holds exactly one block; at least 1 byte so that a size of 0 still stores each
        // byte.
        myCached = new byte[Math.max(1, encoder.getAtomicEncodingSize())];
    }

    public void close() throws IOException {
        flush();
        byte[] b = myEncoder.encodeFinal();
        if (b != null && b.length > 0) {
            myInner.write(b);
        }
        myInner.flush();
        myInner.close();
    }

    public void flush() throws java.io.IOException {
        if (!myInitDone) {
            byte[] bb = myEncoder.encodeInit();
            if (bb != null && bb.length > 0) {
                myInner.write(bb);
            }
            myInitDone = true;
        }

        // The partial block is encoded and emptied, so later writes start a new block.
        if (!myDone && myPos > 0) { // don't re-flush
            byte[] b = new byte[myPos];
            System.arraycopy(myCached, 0, b, 0, myPos);
            myPos = 0;
            myInner.write(myEncoder.encode(b));
        }

        myInner.flush();
    }

    public void write(int b) throws java.io.IOException {

        if (!myInitDone) {
            byte[] bb = myEncoder.encodeInit();
            if (bb != null && bb.length > 0) {
                myInner.write(bb);
            }
            myInitDone = true;
        }

        myCached[myPos++] = (byte) b;
        // With Base64Codec, the third byte fills the block, so 4 encoded bytes are written; myPos
        // is reset first, so the next write starts a new block.
        if (myPos >= myEncoder.getAtomicEncodingSize()) {
            myPos = 0;
            byte[] bb = myEncoder.encode(myCached);
            if (bb != null && bb.length > 0) {
                myInner.write(bb);
            }
        }
    }

}
