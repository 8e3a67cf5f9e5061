/*
 * Inverts one wrapped pattern; equality compares the wrapped patterns, and printing gives
 * '!(inner)'.
 */
package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;

public class Not implements CertificatePattern {
  CertificatePattern myPattern;

  public Not(CertificatePattern p) {
    myPattern = p;
  }
  
  public boolean equals(CertificatePattern aPattern)
  {
    if (aPattern instanceof Not) {
      return myPattern.equals(((Not)aPattern).myPattern);
    }
    else {
      return false;
    }
  }

  public boolean match(X509Certificate aCertificate) {
    boolean a = myPattern.match(aCertificate);
    return !a; 
  }

  /**
   * Does nothing, because the operand arrives through the constructor instead.
   */
  public void setSingleValue(String value) throws Exception { }
  
  public String toString() { 
    return "!(" + myPattern.toString() + ")"; 
  }
}
