/*
 * Checked IOException that decoders and decoding streams throw on malformed or incomplete input.
 */
package com.ixnemex.io;

import java.io.IOException;

public class DecodeException extends IOException {
    
    public DecodeException() {
        super();
    }
    
    public DecodeException(String reason) {
        super(reason);
    }

}
