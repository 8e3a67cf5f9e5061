package com.ixnemex.security;

import java.security.Provider;
import java.security.Security;

public class ProviderUtil
{
  /**
   * Adds JVM-wide names so digests resolve by dotted OID or hyphen-less name, and RSA signatures
   * by "hash/RSA" or "...WithRSAEncryption" names. SUN and SunRsaSign must be installed; otherwise
   * getProvider returns null and the call throws NullPointerException.
   */
  public static void registerSunAliases()
  {
    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.1.3.14.3.2.26", "SHA-1");

    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.1", "SHA-256");

    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.2", "SHA-384");

    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.2.16.840.1.101.3.4.2.3", "SHA-512");

    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
    Security.getProvider("SUN").put("Alg.Alias.MessageDigest.SHA512", "SHA-512");

    // SunRsaSign has no legacy entries for an alias to point at, so each name gets its class.
    Provider rsa = Security.getProvider("SunRsaSign");
    rsa.put("Signature.SHA-1/RSA", rsa.getService("Signature", "SHA1withRSA").getClassName());
    rsa.put("Signature.SHA/RSA", rsa.getService("Signature", "SHA1withRSA").getClassName());

    rsa.put("Signature.SHA-224/RSA", rsa.getService("Signature", "SHA224withRSA").getClassName());

    rsa.put("Signature.SHA-256/RSA", rsa.getService("Signature", "SHA256withRSA").getClassName());

    rsa.put("Signature.SHA-384/RSA", rsa.getService("Signature", "SHA384withRSA").getClassName());

    rsa.put("Signature.SHA-512/RSA", rsa.getService("Signature", "SHA512withRSA").getClassName());

    rsa.put("Signature.sha1WithRSAEncryption",
            rsa.getService("Signature", "SHA1withRSA").getClassName());

    rsa.put("Signature.md5WithRSAEncryption",
            rsa.getService("Signature", "MD5withRSA").getClassName());
  }
}
