package com.ixnemex.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DecoderOutputStream decodes data written to it, and writes it to an underlying stream.  An
 * error will be thrown if you try to close a DecoderOutputStream and sufficient data has not
 * been written to decode a final block.
 */

public class DecoderOutputStream extends OutputStream {

    protected Decoder myDecoder = null;
    protected OutputStream myInner = null;
    protected ByteArrayOutputStream myCached = null;

    public DecoderOutputStream(Decoder decoder, OutputStream inner) {
        myDecoder = decoder;
        myInner = inner;
        myCached = new ByteArrayOutputStream();
    }

    public void close() throws java.io.IOException {
        flush();
        // Leftover bytes form an incomplete block, so close fails before decodeFinal and leaves
        // the inner stream open.
        if (myCached.size() > 0) {
            throw new DecodeException("Insufficient data to decode last " + myCached.size() + " bytes");
        }

        myDecoder.decodeFinal();
        myInner.close();
    }

    public void flush() throws java.io.IOException {
        myInner.flush();
    }

    public void write(int b) throws java.io.IOException {

        myCached.write(b);

        // Input is decoded only in whole atomic blocks; a shorter remainder stays cached until
        // more bytes arrive.
        if (myCached.size() >= myDecoder.getAtomicDecodeSize()) {

            byte[] out = myDecoder.decode(myCached.toByteArray());
            if (out != null && out.length > 0) {
                myInner.write(out);
            }

            myCached = new ByteArrayOutputStream(); // clear the current buffer
        }
    }
}
