/*
 * Parse error raised by the pattern factory; the two-argument form appends the cursor, giving for
 * example 'parse error : ) expected, position 7'.
 */
package com.ixnemex.security.pattern;

public class CertificatePatternFactoryException extends Exception {
  public CertificatePatternFactoryException() {
    super();
  }

  public CertificatePatternFactoryException(String aMessage) {
    super(aMessage);
  }

  public CertificatePatternFactoryException(String aMessage, int aPosition) {
    super(aMessage + ", position " + aPosition);
  }
}
