/*
 * Matches one attribute of the certificate subject name against a regex. setSingleValue splits
 * 'key=value' text, turns the value into an anchored case-insensitive regex and maps the key to an
 * OID. match looks that attribute up in the subject Name and tests its lowercased text. Equality
 * compares only the original text.
 */
package com.ixnemex.security.pattern;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.Rfc1779;
import com.ixnemex.text.RegularExpressionUtil;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

/**
 * A Pattern which match against a particular RDN
 */
public class RdnMatch implements CertificatePattern {
  protected Pattern myRegExp; 
  protected String myRegExpString;
  protected AsnObjectIdentifier myOid;
  
  public boolean equals(CertificatePattern aPattern)
  {
    if (aPattern instanceof RdnMatch) {
      return myRegExpString.equals(((RdnMatch)aPattern).myRegExpString);
    }
    else {
      return false;
    }
  }
  public boolean match(X509Certificate aCertificate) {
    Name name = null;
    // The subject is reused when it is already a Name; otherwise its string form is parsed, and a
    // parse failure means no match.
    Principal subject = aCertificate.getSubjectDN();
    if (subject instanceof Name) {
      name = (Name)subject;
    }
    else {
      try {
        name = new Name(subject.getName());
      }
      catch (AsnException e) {
        return false;
      }
    }
    AsnObject rdn = name.getAttributeValue(myOid);
    // now look if the requested attribute exists, with value matching
    if (rdn == null) {
      return false;
    }
    return myRegExp.matcher(rdn.toString().toLowerCase()).matches();
  }
  public void setSingleValue(String aRegExp) throws Exception 
  {
    int equalpos,j;
    
    myRegExpString = aRegExp;
    // Expects an '=' in the text; the factory builds this class only from text that contains one.
    equalpos = aRegExp.indexOf('=');
    String key = aRegExp.substring(0, equalpos);
    String value = aRegExp.substring(equalpos + 1);
    // Applies the same conversion the factory applies to MatchPattern values. It turns the simple
    // pattern into a regex, adds anchors unless '.*' or '^' already starts it and '.*' or '$'
    // already ends it, then collapses doubled backslashes.
    Pattern p=RegularExpressionUtil.compilePatternFromSimplePattern(value);
    value = p.pattern();
    if (!(value.startsWith(".*") || value.startsWith("^"))) {
      value="^"+value;
    }
    if (!(value.endsWith(".*") || value.endsWith("$"))) {
      value = value+"$";
    }
    int i = value.indexOf("\\\\");
    while (i!=-1) {
      value = value.substring(0,i) + value.substring(i+1);
      i = value.indexOf("\\\\",i+1);
    }
    myRegExp = Pattern.compile(value,Pattern.CASE_INSENSITIVE);
    
    // Removes the backslash from each escaped dot in the key before the OID lookup, so 'a\.b'
    // becomes 'a.b'.
    j = key.indexOf("\\.");
    while (j >= 0) {
      key = key.substring(0,j) + key.substring(j+1);
      j = key.indexOf("\\.");
    }
    // A key not known to Rfc1779 is taken as a dotted OID string.
    myOid = Rfc1779.getOid(key);
    if (myOid == null) {
      myOid = new AsnObjectIdentifier(key);
    }
    if (myOid == null) {
      throw new Exception("Cannot map " + key + " to OID for name match");
    }
  }
  public String toString() {
    return myRegExpString;
  }
}
