package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;

/**
 * A Pattern which match against the subject DN string 
 */
public class SubjectMatch extends MatchPattern {
  
  public boolean match(X509Certificate aCertificate) {
    // Unlike the issuer, the subject DN is used without lowercasing or trimming; the regex is
    // case-insensitive.
    return myRegExp.matcher(aCertificate.getSubjectDN().getName()).matches();
  }
  public String toString() {
    return "subject=" + myRegExpString;
  }
}
