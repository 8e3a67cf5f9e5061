/*
 * Combines child patterns with logical AND: a certificate matches only if every child matches, and
 * it equals only another And whose children are equal in the same order.
 */
package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class And extends CompoundPattern {
  protected boolean equals(CompoundPattern aPattern)
  {
    if (aPattern instanceof And) {
      return comparePatterns(aPattern);
    }
    else {
      return false;
    }
  }

  public boolean match(X509Certificate aCertificate) {
    boolean state = true;
    Enumeration e = myPatterns.elements();
    // Stops at the first failing child; with no children the result stays true.
    while (state && e.hasMoreElements()) {
      state = ((CertificatePattern) e.nextElement()).match(aCertificate);
    }
    return state;
  }
  
  protected String myCompoundOperator()
  {
    return "&";
  }
  
  public void setSingleValue(String aValue) throws Exception 
  {
    /* do nothing */
  }
}
