/*
 * Wraps an input stream and returns decoded bytes, reading the inner stream one block of the
 * decoder's atomic size at a time. Each block's decoded output is held in myOutput and handed out
 * one byte per read call; once it is used up, the next block is read. When input ends exactly on a
 * block boundary, decodeFinal is called and -1 is returned. A shorter trailing block raises
 * DecodeException.
 */
package com.ixnemex.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DecoderInputStream extends InputStream {

    protected Decoder myDecoder = null;
    protected InputStream myInner = null;
    protected byte[] myOutput = null;
    /**
     * -1 means no buffered output is left; otherwise it is the index of the next byte to return
     * from myOutput.
     */
    protected int myPos = -1;
    protected boolean myDone = false;

    public DecoderInputStream(Decoder decoder, byte[] inner) {
        this(decoder, new ByteArrayInputStream(inner));
    }

    public DecoderInputStream(Decoder decoder, InputStream inner) {
        myDecoder = decoder;
        myInner = inner;
    }

    public void close() throws java.io.IOException {
        myInner.close();
    }

    public int read() throws IOException {
        if (myPos >= 0) {
            byte b = myOutput[myPos++];
            if (myPos >= myOutput.length) {
                myPos = -1;
            }
            return b & 0xff;
        }

        if (myDone) {
            return -1; // done!
        }
        byte[] b = new byte[Math.max(1, myDecoder.getAtomicDecodeSize())];
        int c = 0, i = 0;
        for (; i < b.length && (c = myInner.read()) >= 0; ++i) {
            b[i] = (byte) c;
        }

        myDone = c < 0;

        if (myDone) {
            if (i == 0) {
                myDecoder.decodeFinal();
                return -1;
            }

            if (i < myDecoder.getAtomicDecodeSize()) {
                throw new DecodeException("input stream terminated prematurely");
            }
        }

        myOutput = myDecoder.decode(b);
        if (myOutput != null && myOutput.length > 0) {
            myPos = 0;
        }

        // The recursive call returns the first decoded byte, or reads another block if this one
        // decoded to nothing.
        return read();

    }

}
