package com.ixnemex.crypto.pkcs11;

/**
 * RC2 mechanism parameters.
 *
 */
public class MechRc2 extends Mechanism
{
   private int
      myEffectiveBits;

   /**
    *
    * @param mechType  the RC2 mechanism
    * @param effectiveBits  the effective key bits
    * @param initVector  can be null; otherwise must be 8 bytes
    */
   public MechRc2 (int mechType, int effectiveBits, byte[] initVector)
   {
      super(mechType, initVector);
      myEffectiveBits = effectiveBits;
   }

   public byte[] getMechanismParameter ()
   {
      // Four bytes of effective bits, big-endian, then the 8-byte IV if one was given; 128 bits
      // encodes as 00 00 00 80.
      byte[] bytes = new byte[null == myMechanismParameter ? 4 : 4 + 8];
      int v = myEffectiveBits;
      for (int i = 3; i >= 0; --i) {
         bytes[i] = (byte)(v & 0xFF);
         v >>= 8;
      }
      if (null != myMechanismParameter) {
         // An IV shorter than 8 bytes makes this copy throw.
         System.arraycopy(myMechanismParameter, 0, bytes, 4, 8);
      }
      return bytes;
   }

   public String toString ()
   {
      return super.toString() + ", effectiveBits: " + myEffectiveBits;
   }
}
