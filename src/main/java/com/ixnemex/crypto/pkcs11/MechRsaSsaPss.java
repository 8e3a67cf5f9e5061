/*
 * Builds the parameter block for RSA PSS signatures, made of three CK_LONG values: hash algorithm,
 * MGF and salt length. The constructor zero-fills the block and, when the mechanism is in
 * validMechanisms, fills it through prepareMech(int). Other mechanisms keep zeros until the
 * three-argument prepareMech or the setters run. Each setter keeps its field and its block entry
 * in step.
 */
package com.ixnemex.crypto.pkcs11;

import java.util.Arrays;

/**
 * RSA PSS mechanism parameters.
 */

public class MechRsaSsaPss extends Mechanism
{
   private int hashAlg;
   private int mgfType;
   private int saltLength;
   /**
    * Combined hash-and-PSS mechanisms, whose hash is fixed by the mechanism itself; only these set
    * up the parameters automatically in the constructor.
    */
   private static final int[] validMechanisms = {
      CKM_SHA1_RSA_PKCS_PSS,
      CKM_SHA224_RSA_PKCS_PSS,
      CKM_SHA256_RSA_PKCS_PSS,
      CKM_SHA384_RSA_PKCS_PSS,
      CKM_SHA512_RSA_PKCS_PSS,
      CKM_SHA3_224_RSA_PKCS_PSS,  // SHA3-224 RSA PSS
      CKM_SHA3_256_RSA_PKCS_PSS,   // SHA3-256 RSA PSS
      CKM_SHA3_384_RSA_PKCS_PSS,  // SHA3-384 RSA PSS
      CKM_SHA3_512_RSA_PKCS_PSS   // SHA3-512 RSA PSS
   };

   public MechRsaSsaPss (int mechType)
   {
      super(mechType);
      myMechanismParameter = new byte[3 * CK_LONG_SIZE_IN_BYTES];
      Arrays.fill(myMechanismParameter, (byte) 0);
      // Other mechanism types keep all-zero parameters until prepareMech(hashAlg, mgf, saltLen) or
      // the setters are called.
      if (Arrays.stream(validMechanisms).anyMatch(i -> i == mechType)) {
        prepareMech(mechType);
      }
   }
   
   /**
    * Sets all three parameters at once, for callers that choose the hash, MGF and salt length
    * themselves.
    */
   public void prepareMech(int hashAlg, int mgf, int saltLen) {
     setHashAlg(hashAlg);
     setMgfType(mgf);
     setSaltLength(saltLen);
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

   public int getSaltLength () {
      return saltLength;
   }

   public void setSaltLength(int sLen) {
      this.saltLength = sLen;
      intToByte(sLen, myMechanismParameter, 2);
   }
   
   /**
    * Maps either a combined PSS mechanism or a bare digest mechanism to its hash, the MGF1 of the
    * same hash, and a salt length equal to the digest size in bytes; for example CKM_SHA256 gives
    * 32 and CKM_SHA_1 gives 20. Any other type falls to default and leaves the block unchanged.
    * The method is final, so it cannot be overridden, which matters because the constructor calls
    * it.
    */
   public final void prepareMech(int mechType) {
      switch (mechType) {
        case CKM_SHA1_RSA_PKCS_PSS:
        case CKM_SHA_1:
          prepareMech(CKM_SHA_1, CKG_MGF1_SHA1, 20);
          break;
        case CKM_SHA224_RSA_PKCS_PSS:
        case CKM_SHA224:
          prepareMech(CKM_SHA224, CKG_MGF1_SHA224, 28);
          break;
        case CKM_SHA256_RSA_PKCS_PSS:
        case CKM_SHA256:
          prepareMech(CKM_SHA256, CKG_MGF1_SHA256, 32);
          break;
        case CKM_SHA384_RSA_PKCS_PSS:
        case CKM_SHA384:
          prepareMech(CKM_SHA384, CKG_MGF1_SHA384, 48);
          break;
        case CKM_SHA512_RSA_PKCS_PSS:
        case CKM_SHA512:
          prepareMech(CKM_SHA512, CKG_MGF1_SHA512, 64);
          break;
        case CKM_SHA3_224_RSA_PKCS_PSS:  // SHA3-224 RSA PSS
        case CKM_SHA3_224:  // SHA3-224
          prepareMech(CKM_SHA3_224, CKG_MGF1_SHA3_224, 28);
          break;
        case CKM_SHA3_256_RSA_PKCS_PSS:   // SHA3-256 RSA PSS
        case CKM_SHA3_256:  // SHA3-256
          prepareMech(CKM_SHA3_256, CKG_MGF1_SHA3_256, 32);
          break;
        case CKM_SHA3_384_RSA_PKCS_PSS:  // SHA3-384 RSA PSS
        case CKM_SHA3_384:  // SHA3-384
          prepareMech(CKM_SHA3_384, CKG_MGF1_SHA3_384, 48);
          break;
        case CKM_SHA3_512_RSA_PKCS_PSS:  // SHA3-512 RSA PSS
        case CKM_SHA3_512:  // SHA3-512
          prepareMech(CKM_SHA3_512, CKG_MGF1_SHA3_512, 64);
          break;
        default:
          break;
      }
   
   }

}
