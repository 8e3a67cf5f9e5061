/*
 * Base for patterns that test one certificate string against a regex compiled case-insensitively
 * in setSingleValue; each subclass chooses the string. Equality requires the same concrete class
 * and identical regex text.
 */
package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

public abstract class MatchPattern implements CertificatePattern {
  protected Pattern myRegExp;
  protected String myRegExpString;
  
  public boolean equals(CertificatePattern aPattern)
  {
    if (aPattern instanceof MatchPattern && aPattern.getClass() == getClass()) {
      // Both the subclass and the regex text are compared.
      return myRegExpString.equals(((MatchPattern)aPattern).myRegExpString);
    }
    else {
      return false;
    }
  }

  public abstract boolean match(X509Certificate aCertificate);
  
  /**
   * Must run before match or equals, since both fields start out null.
   */
  public void setSingleValue(String aRegExp) throws Exception {
    myRegExpString = aRegExp;
    myRegExp = Pattern.compile(aRegExp,Pattern.CASE_INSENSITIVE);
  }

  public String toString() {
    return myRegExpString;
  }
}
