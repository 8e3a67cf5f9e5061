/*
 * Combines child patterns with logical OR: a certificate matches if any child matches, and it
 * equals only another Or whose children are equal in the same order.
 */
package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class Or extends CompoundPattern {
  protected boolean equals(CompoundPattern aPattern)
  {
    if (aPattern instanceof Or) {
      return comparePatterns(aPattern);
    }
    else {
      return false;
    }
  }
  
  public boolean match(X509Certificate aCertificate) {
    boolean state = false;
    Enumeration e = myPatterns.elements();
    // Stops at the first matching child; with no children the result is false.
    while (!state && e.hasMoreElements()) {
      state = ((CertificatePattern) e.nextElement()).match(aCertificate);
    }
    return state;
  }
  
  protected String myCompoundOperator()
  {
    return "|";
  }
  
  public void setSingleValue(String aValue) throws Exception 
  {
    /* do nothing */
  }
}
