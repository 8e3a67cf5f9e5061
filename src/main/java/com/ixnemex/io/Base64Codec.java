/*
 * Adapts the Base64 utility to this package's Decoder and Encoder interfaces. It adds no header,
 * trailer or end-of-input check.
 */
package com.ixnemex.io;

import com.ixnemex.security.util.Base64;

public class Base64Codec implements Decoder, Encoder {

    public byte[] decode(byte[] b) {
        return Base64.decode(b);
    }

    public void decodeFinal() throws DecodeException {
    }

    public byte[] encode(byte[] b) {
        return Base64.encode(b);
    }

    public byte[] encodeFinal() {
        return null;
    }

    public byte[] encodeInit() {
        return null;
    }

    /**
     * Blocks of 4 encoded bytes and 3 raw bytes match Base64's 3-to-4 ratio, so each block
     * converts on its own.
     */
    public int getAtomicDecodeSize() {
        return 4;
    }

    public int getAtomicEncodingSize() {
        return 3;
    }

}
