package com.ixnemex.security;

import java.security.Security;

public class ProviderUtil
{
  /**
   * Adds JVM-wide aliases so digests resolve by dotted OID or hyphen-less name, and RSA signatures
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

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.SHA-1/RSA", "SHA1withRSA");
    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.SHA/RSA", "SHA1withRSA");

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.SHA-224/RSA", "SHA224withRSA");

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.SHA-256/RSA", "SHA256withRSA");

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.SHA-384/RSA", "SHA384withRSA");

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.SHA-512/RSA", "SHA512withRSA");

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.sha1WithRSAEncryption", "SHA1withRSA");

    Security.getProvider("SunRsaSign").put("Alg.Alias.Signature.md5WithRSAEncryption", "MD5withRSA");
  }
}
