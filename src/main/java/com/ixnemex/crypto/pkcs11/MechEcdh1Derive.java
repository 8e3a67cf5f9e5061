package com.ixnemex.crypto.pkcs11;

import java.util.Arrays;

/**
 * ECDH mechanism parameters.
 *
 */
public class MechEcdh1Derive extends Mechanism
{
   public static final int
      CKD_NULL                = 0x00000001,  // no KDF
      CKD_SHA1_KDF            = 0x00000002,  // ANSI X9.63 SHA1 KDF
      CKD_SHA1_KDF_ASN1       = 0x00000003,  // ANSI X9.63 SHA1 KDF, ASN1 enc
      CKD_SHA1_KDF_CONCATENATE= 0x00000004,  // ANSI X9.63 SHA1 KDF, concat
      CKD_SHA224_KDF          = 0x00000005,
      CKD_SHA256_KDF          = 0x00000006,
      CKD_SHA384_KDF          = 0x00000007,
      CKD_SHA512_KDF          = 0x00000008,
      CKD_CPDIVERSIFY_KDF     = 0x00000009,
      CKD_SHA3_224_KDF        = 0x0000000A,
      CKD_SHA3_256_KDF        = 0x0000000B,
      CKD_SHA3_384_KDF        = 0x0000000C,
      CKD_SHA3_512_KDF        = 0x0000000D;

   private byte[] ecPoint;
   /**
    * Layout as in the comment below; the EC point is appended right after the struct in the same
    * buffer.
    */
   private static final int STRUCT_SIZE =
      3 * CK_LONG_SIZE_IN_BYTES + 2 * CK_VOID_PTR_SIZE_IN_BYTES;
/*
   CK_EC_KDF_TYPE kdf
   CK_ULONG       ulSharedDataLen
   CK_BYTE_PTR    pSharedData
   CK_ULONG       ulPublicDataLen
   CK_BYTE_PTR    pPublicData
*/

   public MechEcdh1Derive (int type)
   {
      super(type);
   }

   public byte[] getMechanismParameter ()
   {
      // setPublicData must be called first; the buffer is rebuilt and zero-filled on each call, so
      // the shared data length and pointer stay zero.
      myMechanismParameter = new byte[STRUCT_SIZE + ecPoint.length];
      Arrays.fill(myMechanismParameter, (byte)0);

      int i = CKD_NULL;  // set KDF to CKD_NULL
      intToByte(i, myMechanismParameter, 0);
      // Indices count CK_LONG-sized words: with 8-byte longs and pointers this is 2 + 1 = 3.
      i = 2 + CK_VOID_PTR_SIZE_IN_BYTES / CK_LONG_SIZE_IN_BYTES;  // skip to ulPublicDataLen
      intToByte(ecPoint.length, myMechanismParameter, i);
      // pPublicData holds the point's offset within this buffer, not an address: with 8-byte
      // sizes, word 4 gets 40.
      i = (STRUCT_SIZE - CK_VOID_PTR_SIZE_IN_BYTES) / CK_LONG_SIZE_IN_BYTES;  // set pPublicData to point after struct
      intToByte(STRUCT_SIZE, myMechanismParameter, i);
      System.arraycopy(ecPoint, 0, myMechanismParameter, STRUCT_SIZE, ecPoint.length);
      return myMechanismParameter;
   }

   public byte[] getPublicData ()
   {
      return ecPoint;
   }

   public void setPublicData (byte[] ecPoint)
   {
      this.ecPoint = ecPoint;
   }
}
