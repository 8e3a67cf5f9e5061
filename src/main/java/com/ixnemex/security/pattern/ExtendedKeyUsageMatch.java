/*
 * Matches certificates whose extended key usage extension lists one OID, given as a nickname or a
 * dotted string. setSingleValue resolves the OID once, and match then checks whether the
 * certificate's list contains that OID's string form.
 */
package com.ixnemex.security.pattern;

import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Pattern;

public class ExtendedKeyUsageMatch implements CertificatePattern {
  protected AsnObjectIdentifier myOid;

  public boolean equals(CertificatePattern aPattern)
  {
    return (aPattern instanceof ExtendedKeyUsageMatch) &&
      (((ExtendedKeyUsageMatch)aPattern).myOid.equals(myOid));  
  }
  public boolean match(X509Certificate aCertificate) {
    try {
      List<String> list = aCertificate.getExtendedKeyUsage();
      // A certificate without the extension yields null and does not match; an exception while
      // reading it also counts as no match.
      return (list==null?false:list.contains(myOid.getString()));
    }
    catch (Exception e) {
      return false;
    }
  }
  public void setSingleValue(String value) throws Exception 
  {
    myOid = Oid.getKnownOid(value);
    if (myOid == null) {
      // A nickname with the 'id-kp-' prefix is retried without those six characters.
      if (value.startsWith("id-kp-")) {
        // Strip the prefix
        myOid = Oid.getKnownOid(value.substring(6));
      }
    }
    if (myOid == null) {
      // Only text made of digits and dots reaches the OID constructor; anything else is rejected.
      if (!Pattern.matches("[1234567890\\.]*",value)) {
        throw new Exception("extendedKeyUsage: OID " + value + " is not a valid nickname or OID string");
      }
      myOid = new AsnObjectIdentifier(value);
    }
  }
  
  public String toString() {
    return "extendedKeyUsage=" + myOid;
  }
}
