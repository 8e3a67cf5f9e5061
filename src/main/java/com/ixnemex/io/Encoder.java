/*
 * Block encoder contract: encodeInit output comes first, then encoded blocks, then encodeFinal
 * output. The streams accept null from either framing call.
 */
package com.ixnemex.io;

public interface Encoder {

    public byte[] encodeInit();
    public int getAtomicEncodingSize();
    public byte[] encode(byte[] input);
    public byte[] encodeFinal();

}
