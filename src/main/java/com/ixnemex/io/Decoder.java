/*
 * Block decoder contract: callers pass blocks of getAtomicDecodeSize bytes to decode, then call
 * decodeFinal once input ends.
 */
package com.ixnemex.io;

public interface Decoder {
    
    public int getAtomicDecodeSize();
    public byte[] decode(byte[] input) throws DecodeException;
    public void decodeFinal() throws DecodeException;

}
