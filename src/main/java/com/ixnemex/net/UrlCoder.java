/*
 * Converts between URL-encoded and raw forms, where '%' plus two hex digits stands for one byte or
 * character and '+' for a space. The byte decoder returns null on a malformed escape. The string
 * decoder stops at the first bad escape and returns what it has so far. encode escapes each byte
 * chosen by mustEncodeByte as '%' plus lowercase hex and never writes '+'.
 */
package com.ixnemex.net;

public class UrlCoder {
    static public byte[] decode(byte[] encoded){
      byte[] decoded = new byte[encoded.length];
      int iEnc = 0;
      int iDec = 0;
      while (iEnc < encoded.length){
        if (encoded[iEnc] == '%'){
          iEnc++;            
          // At least two bytes must follow the '%', so a trailing "%4" gives null, as does a
          // non-hex digit below.
          if (iEnc + 1 >= encoded.length) return null;
          int result = twoHexToInt(encoded[iEnc], encoded[iEnc + 1]);
          if (result < 0) return null;
          decoded[iDec] = (byte)result;
          iEnc += 2;
        }else if (encoded[iEnc] == '+'){
          decoded[iDec] = (byte)' ';
          iEnc++;
        }else{
          decoded[iDec] = encoded[iEnc];
          iEnc++;
        }
        iDec++;
      }
      // Each escape consumes three input bytes for one output byte, so the result is trimmed from
      // the input-sized buffer.
      byte[] ret = new byte[iDec];
      System.arraycopy(decoded, 0, ret, 0, iDec);
      return ret;
    }
static public String decode(String encodedString) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        char localChar;
        String hexRepresentation = null;
        try {
            while (i < encodedString.length()) {
                switch(encodedString.charAt(i)) {
                    case '%' : 
                        // Each escape yields one char of value 0..255, and multi-byte sequences
                        // are not combined. A truncated or non-hex escape throws, which ends the
                        // loop and keeps the text decoded so far.
                        hexRepresentation = "0x" + String.valueOf(encodedString.charAt(i+1)) + String.valueOf(encodedString.charAt(i+2));
                        localChar = (char) Integer.decode(hexRepresentation).intValue();
                        out.append(localChar);
                        i += 3;
                        break;
                    case '+' :
                        out.append(' ');
                        i++;
                        break;
                    default :
                        out.append(encodedString.charAt(i));
                        i++;
                }
            }
        } catch (Exception e) {
            System.out.println("BAD CHARACTER REPR");
        }

        return new String(out);
}

    static public byte[] encode(byte[] input)
    {
        // allocate exact encoded size
        int encodedLen = input.length;
        for (int i=0; i<input.length; i++)
            if (mustEncodeByte(input[i])) encodedLen += 2;
        byte[] encoded = new byte[encodedLen];
        
        for (int i=0,j=0; i<input.length; i++,j++)
            if (mustEncodeByte(input[i])) {
                encoded[j] = '%';
                byte[] hex = Integer.toHexString(input[i]).getBytes();
                // toHexString drops leading zeros, so values below 0x10 get a '0' pad; for example
                // 0x0a becomes "%0a".
                if (hex.length == 1) {
                    encoded[j+1] = '0';
                    encoded[j+2] = hex[0];
                }
                else if (hex.length == 2) {
                    encoded[j+1] = hex[0];
                    encoded[j+2] = hex[1];
                }
                else return null;
                j += 2;
            }
            else encoded[j] = input[i];

        return encoded;
    }
   /**
    * True for 0x00–0x1F, 0x21–0x2F, 0x3A–0x40, 0x5B–0x5E, 0x60 and 0x7B–0x7F. ASCII digits,
    * letters, space and underscore pass through, and negative byte values give false.
    */
   static protected boolean mustEncodeByte(byte n) {
      return ((0x00 <= n) && (n < 0x20)) ||
             ((0x21 <= n) && (n < 0x30)) ||
             ((0x3A <= n) && (n < 0x41)) ||
             ((0x5B <= n) && (n < 0x5F)) ||
             ((0x60 <= n) && (n < 0x61)) ||
             ((0x7B <= n));
   }

   /**
    * Returns the value of two ASCII hex digits in either case, or -1 if either is not one; for
    * example '4','1' gives 4*16+1 = 65.
    */
   static protected int twoHexToInt(byte hiHex, byte loHex) {
      if ( (0x30 <= hiHex) && (hiHex <= 0x39) ) {
          hiHex -= 0x30;
      } else if ( (0x61 <= hiHex) && (hiHex <= 0x66) ) {
          hiHex -= 0x57;
      } else if ( (0x41 <= hiHex) && (hiHex <= 0x46) ) {
          hiHex -= 0x37;
      } else {
          return -1;
      }
      if ( (0x30 <= loHex) && (loHex <= 0x39) ) {
          loHex -= 0x30;
      } else if ( (0x61 <= loHex) && (loHex <= 0x66) ) {
          loHex -= 0x57;
      } else if ( (0x41 <= loHex) && (loHex <= 0x46) ) {
          loHex -= 0x37;
      } else {
          return -1;
      }
      return (16 * hiHex) + loHex;
   }
}
