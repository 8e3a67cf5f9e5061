package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;

/**
 * A Pattern which match against the issuer DN string 
 */
public class IssuerMatch extends MatchPattern {
  
  public boolean match(X509Certificate aCertificate) {
    // The issuer DN is lowercased and trimmed; the regex is also case-insensitive and must cover
    // the whole string.
    return myRegExp.matcher(aCertificate.getIssuerDN().getName().toLowerCase().trim()).matches();
  }
  public String toString() {
    return "issuer=" + myRegExpString;
  }
}
