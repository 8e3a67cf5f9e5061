/*
 * Base for operators that hold an ordered list of child patterns, filled by the factory through
 * addCompound. Subclasses supply the matching rule and the operator symbol, while equality and
 * printing are shared here. equals(CertificatePattern) delegates to each subclass's protected
 * overload, which is why an And never equals an Or.
 */
package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public abstract class CompoundPattern implements CertificatePattern {
  protected Vector<CertificatePattern> myPatterns = new Vector<CertificatePattern>();
  
  protected void addCompound(CertificatePattern pattern) {
    myPatterns.add(pattern);
  }
  
  protected boolean comparePatterns(CompoundPattern aPattern)
  {
    Enumeration my = myPatterns.elements();
    Enumeration his = aPattern.myPatterns.elements();
    // Compares children pairwise in order, so '&(a)(b)' differs from '&(b)(a)'.
    while (my.hasMoreElements() && his.hasMoreElements()) {
      CertificatePattern p1 = (CertificatePattern) my.nextElement();
      CertificatePattern p2 = (CertificatePattern) his.nextElement();
      if (! p1.equals(p2)) {
        return false;
      }
    }
    // A leftover child on either side means the lists differ in length.
    if (my.hasMoreElements() || his.hasMoreElements()) {      
      return false;
    }
    else {
      return true;
    }
  }
  
  public boolean equals(CertificatePattern aPattern)
  {
    if (aPattern instanceof CompoundPattern) {
      return equals((CompoundPattern)aPattern);
    }
    else {
      return false;
    }
  }
  
  protected abstract boolean equals(CompoundPattern aPattern);
  
  public abstract boolean match(X509Certificate aCertificate);
  
  /** to be overridden
   * 
   * @return String The & string for a And, and | string for an Or etc ... 
   */
  protected abstract String myCompoundOperator(); 
  
  /**
   * Rebuilds the filter syntax; an And with two issuer children prints
   * '&(issuer=^a$)(issuer=^b$)'.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(myCompoundOperator());
    Enumeration e = myPatterns.elements();
    while (e.hasMoreElements()) {
      result.append("(" + ((CertificatePattern) e.nextElement()).toString() + ")");
    }
    return result.toString();
  }
}
