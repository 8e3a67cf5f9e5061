/*
 * Contract for every certificate pattern: match an X.509 certificate, compare structurally with
 * another pattern, take its parsed value, and print itself.
 */
package com.ixnemex.security.pattern;

import java.security.cert.X509Certificate;

public interface CertificatePattern {
  public boolean equals(CertificatePattern aPattern);

  public boolean match(X509Certificate aCertificate);

  public void setSingleValue(String aValue) throws Exception;
  
  public String toString();
}
