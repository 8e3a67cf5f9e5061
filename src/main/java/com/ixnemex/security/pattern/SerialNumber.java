/*
 * Matches a certificate whose serial number equals one value, parsed as decimal or, if that fails,
 * as hexadecimal.
 */
package com.ixnemex.security.pattern;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class SerialNumber implements CertificatePattern {
  protected BigInteger mySerialNumber;
  
  public boolean equals(CertificatePattern aPattern)
  {
    return (aPattern instanceof SerialNumber) &&
      (((SerialNumber)aPattern).mySerialNumber.equals(mySerialNumber));      
  }

  public boolean match(X509Certificate aCertificate) {
    if (aCertificate.getSerialNumber() == null) 
      return false;
    return aCertificate.getSerialNumber().equals(mySerialNumber);
  }
  public void setSingleValue(String value) throws Exception
  {
    try {
      // Decimal is tried first, so '10' means ten even when hexadecimal was intended.
      mySerialNumber = new BigInteger(value);
    }
    catch (Exception e) {
      /* try to parse a hexadecimal long */
      if (value.startsWith("0x"))
        value = value.substring(2);
      try {
        // The hex fallback strips an optional '0x' and only accepts values that fit a signed long,
        // so '0x1f' gives 31. If this also fails, the original decimal parse error is rethrown.
        mySerialNumber = new BigInteger(String.valueOf(Long.parseLong(value, 16)));
      }
      catch (Exception e2) {
        throw e;
      }
    }
        
  }
  
  public String toString() {
    return "SerialNumber=" + mySerialNumber;
  }
}
