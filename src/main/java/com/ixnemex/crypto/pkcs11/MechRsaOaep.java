/*
 * Builds the parameter block for RSA OAEP, defaulting to SHA-1 with MGF1-SHA1 and a data-specified
 * source. The block has room for four CK_LONG values and one pointer and starts zero-filled, so
 * the source data pointer and length stay zero. Each setter keeps its value in a field and also
 * writes it into the block through intToByte, at index 0 for the hash, 1 for the MGF and 2 for the
 * source type.
 */
package com.ixnemex.crypto.pkcs11;

import java.util.Arrays;

/**
 * RSA OAEP mechanism parameters.
 *
 */
public class MechRsaOaep extends Mechanism
{
   public static final int CKZ_DATA_SPECIFIED = 0x00000001;
   private int hashAlg;
   private int mgfType;
   private int sourceType;

   public MechRsaOaep ()
   {
      this(CKM_SHA_1, CKG_MGF1_SHA1);
   }

   public MechRsaOaep (int hashAlg, int mgf)
   {
      super(CKM_RSA_PKCS_OAEP);
      myMechanismParameter = new byte[4 * CK_LONG_SIZE_IN_BYTES +  CK_VOID_PTR_SIZE_IN_BYTES];
      Arrays.fill(myMechanismParameter, (byte) 0);
      setHashAlg(hashAlg);
      setMgfType(mgf);
      setSourceType(CKZ_DATA_SPECIFIED); /* default empty source */
   }

   public int getHashAlg () {
      return hashAlg;
   }

   public void setHashAlg (int hashAlg) {
      this.hashAlg = hashAlg;
      intToByte(hashAlg, myMechanismParameter, 0);
   }

   public int getMgfType () {
      return mgfType;
   }

   public void setMgfType (int mgfType) {
      this.mgfType = mgfType;
      intToByte(mgfType, myMechanismParameter, 1);
   }

   public int getSourceType () {
      return sourceType;
   }

   public void setSourceType(int sourceType) {
      this.sourceType = sourceType;
      intToByte(sourceType, myMechanismParameter, 2);
   }
}
