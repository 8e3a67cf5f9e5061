/*
 * Matches when any key usage bit set in the certificate has a name, taken from KeyUsage.theNames
 * at the same index, that the regex matches in lower case.
 */
package com.ixnemex.security.pattern;

import com.ixnemex.security.x509.KeyUsage;

import java.security.cert.X509Certificate;

public class KeyUsageMatch extends MatchPattern {
  
  public boolean match(X509Certificate aCertificate) {
    boolean[] flagSet = aCertificate.getKeyUsage();
    if (flagSet == null) {
      // A certificate without the key usage extension matches any pattern.
      return true;
    }
    else {
      boolean match = false;
      int i = 0;
      while (!match && i < flagSet.length && i < KeyUsage.theNames.length) {
        if (flagSet[i]) {
          // does it match the pattern ?
          match = myRegExp.matcher(KeyUsage.theNames[i].toLowerCase()).matches();
        }
        i++;
      }
      return match;
    }
  }
}
