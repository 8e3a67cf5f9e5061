/*
 * Translates RSA OAEP cipher and RSA-PSS signature AlgorithmIds into JCA-style names, and OAEP
 * cipher names back into AlgorithmIds. The reverse direction relies on a map that the static block
 * fills by running getCipherAlgorithmName over five fixed OAEP ids and keying each result in lower
 * case, so lookups ignore case.
 */
package com.ixnemex.security;

import com.ixnemex.security.pkcs1.RsaEsOaepParams;
import com.ixnemex.security.pkcs1.RsaSsaPssParams;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.util.HashMap;
import java.util.Map;

public class JcaAlgorithmNameLookUp
{
  /**
   * Declared before the static block, so it already exists when that block fills it; lower-cased
   * cipher names map to their AlgorithmId.
   */
  protected static final Map<String, AlgorithmId> theRsaEncCipherNameAlgToOidMap = new HashMap<>();
  protected static final String theRsaEcbPrefix = "RSA/ECB/";

  public static String getCipherAlgorithmName(AlgorithmId algorithmId)
  {
    if (null == algorithmId) {
      return null;
    }
    return getRsaEsOaepName(algorithmId);
  }

  public static AlgorithmId getCipherAlgorithmByName(String cipherName)
  {
    if ((null == cipherName) || (true == cipherName.isEmpty())) {
      return null;
    }

    // Bare names get the prefix added before lookup, so "OAEPPadding" is looked up as
    // "rsa/ecb/oaeppadding"; the prefix test itself is case-sensitive.
    if (false == cipherName.startsWith("RSA/ECB/")) {
      return theRsaEncCipherNameAlgToOidMap.get(("RSA/ECB/" + cipherName).toLowerCase());
    }

    return theRsaEncCipherNameAlgToOidMap.get(cipherName.toLowerCase());
  }

  public static String getSignatureAlgorithmName(AlgorithmId algorithmId)
  {
    if (null == algorithmId) {
      return null;
    }
    return getRsaSsaPssName(algorithmId);
  }

  private static String getRsaEsOaepName(AlgorithmId algorithmId)
  {
    if (algorithmId.getOid().equals(Oid.theRsaEsOaep)) {
      AsnObject o = algorithmId.getParameter();
      if (null == o) {
        // An OAEP id without parameters maps to the plain "RSA/ECB/OAEPPadding" name.
        return "RSA/ECB/OAEPPadding";
      }
      if ((o instanceof RsaEsOaepParams)) {
        RsaEsOaepParams param = (RsaEsOaepParams)o;

        return 
          "RSA/ECB/OAEPwith" + param.getHashAlgorithm().getOid().getName() + 
          "and" + param.getMaskGenAlgorithm().getOid().getName() + 
          "Padding";
      }
    }
    // Any other OID, or a parameter that is not RsaEsOaepParams, yields null.
    return null;
  }

  private static String getRsaSsaPssName(AlgorithmId algorithmId)
  {
    if ((algorithmId.getOid().equals(Oid.theRsaSsaPss)) && ((algorithmId.getParameter() instanceof RsaSsaPssParams))) {
      RsaSsaPssParams param = (RsaSsaPssParams)algorithmId.getParameter();

      String hashAlgName = param.getHashAlgorithm().getOid().getName();

      // Hyphens are dropped except in SHA3 names, so a hash named "SHA-256" yields
      // "SHA256withRSAand" followed by the mask generation function's name, while "SHA3-256" keeps
      // its hyphen.
      if (!hashAlgName.startsWith("SHA3-")) {
        hashAlgName = hashAlgName.replace("-", "");
      }

      return hashAlgName + "withRSAand" + 
        param.getMaskGenAlgorithm().getOid().getName();
    }
    return null;
  }

  private JcaAlgorithmNameLookUp()
  {
  }

  static
  {
    // Each constant must produce a non-null name, otherwise toLowerCase throws and class
    // initialization fails.
    theRsaEncCipherNameAlgToOidMap.put(getCipherAlgorithmName(AlgorithmId.theRsaEsOaepSha1).toLowerCase(), AlgorithmId.theRsaEsOaepSha1);
    theRsaEncCipherNameAlgToOidMap.put(getCipherAlgorithmName(AlgorithmId.theRsaEsOaepSha224).toLowerCase(), AlgorithmId.theRsaEsOaepSha224);
    theRsaEncCipherNameAlgToOidMap.put(getCipherAlgorithmName(AlgorithmId.theRsaEsOaepSha256).toLowerCase(), AlgorithmId.theRsaEsOaepSha256);
    theRsaEncCipherNameAlgToOidMap.put(getCipherAlgorithmName(AlgorithmId.theRsaEsOaepSha384).toLowerCase(), AlgorithmId.theRsaEsOaepSha384);
    theRsaEncCipherNameAlgToOidMap.put(getCipherAlgorithmName(AlgorithmId.theRsaEsOaepSha512).toLowerCase(), AlgorithmId.theRsaEsOaepSha512);
  }
}
