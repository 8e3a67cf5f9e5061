/*
 * Parses a filter string in prefix notation into a tree of certificate patterns by recursive
 * descent over myString, with myPosition as the shared cursor. resolveCompoundPattern reads the
 * character at the cursor. '&' or '|' builds an And or Or and takes each following parenthesized
 * child, '!' wraps the next pattern in Not, '(' parses a group and requires its ')', and anything
 * else goes to resolveSimplePattern. That method reads one operand up to the next ')' and picks a
 * pattern class from its key. Since the cursor and isTopLevel are instance state, each factory
 * parses one string once.
 */
package com.ixnemex.security.pattern;

import com.ixnemex.text.RegularExpressionUtil;

import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * This class builds certificate patterns for an input string.
 * <p>
 * The string representation uses a prefix notation with parentheses, for example :
 * &amp;(keyusage=*encipherment*)(issuer=*ou=groups*)
 * !(subject=*o=example*)
 */
public class CertificatePatternFactory {
  protected String myString;
  /**
   * Each parse step advances this cursor past what it consumed, and the top-level call requires it
   * to reach the end of the string.
   */
  protected int myPosition;
  /**
   * True only until the first resolveCompoundPattern call, which uses it to run the end-of-input
   * check once rather than on every recursive call.
   */
  protected boolean isTopLevel;
  /**
   * Maps lowercase keys to simple pattern classes; subject and dn, and extendedkeyusage and eku,
   * are aliases. Keys missing here fall back to RdnMatch or SubjectMatch in resolveSimplePattern.
   */
  protected static Hashtable<String, Class<?>> mySimplePatterns = new Hashtable<String, Class<?>>();
  static { 
    mySimplePatterns.put("serialnumber", SerialNumber.class);
    mySimplePatterns.put("keyusage", KeyUsageMatch.class);
    mySimplePatterns.put("issuer", IssuerMatch.class);
    mySimplePatterns.put("subject", SubjectMatch.class);
    mySimplePatterns.put("dn", SubjectMatch.class);
    mySimplePatterns.put("extendedkeyusage", ExtendedKeyUsageMatch.class);
    mySimplePatterns.put("eku", ExtendedKeyUsageMatch.class);
  }
  /**
   * One-character operators that start a compound pattern, looked up by the single character at
   * myPosition.
   */
  protected static Hashtable<String, Class<?>> myCompoundPatterns = new Hashtable<String, Class<?>>();
  static {
    myCompoundPatterns.put("&", And.class);
    myCompoundPatterns.put("|", Or.class);
  }

  public CertificatePatternFactory(String aRFC1558String) {
    myString = aRFC1558String;
    myPosition = 0;
    isTopLevel = true;
  }

  /**
   * Create a pattern object from RFC1558 string
   * 
   * @param aRFC1558String the pattern string
   * @return a certificate pattern object
   */
  public static CertificatePattern getCertificatePattern(String aRFC1558String)
      throws CertificatePatternFactoryException {
    // A new factory per call, because the parsing state lives in instance fields.
    CertificatePatternFactory f = new CertificatePatternFactory(aRFC1558String);
    return f.resolveCompoundPattern();
  }

  /**
   * Reads the string from the current position and calls itself recursively
   * for nested patterns until it reaches a simple match, which is instanciated,
   * and returns the resulting pattern
   */
  protected CertificatePattern resolveCompoundPattern()
      throws CertificatePatternFactoryException {
    if (isTopLevel) {
      isTopLevel = false;
      CertificatePattern certificatePattern = resolveCompoundPattern();
      // Trailing text is rejected: for '(subject=x)x' the group ends at position 11 while the
      // length is 12.
      if (myPosition != myString.length()) {
        throw new CertificatePatternFactoryException("Could not parse the whole pattern", myPosition);
      }
      return certificatePattern;
    }
    else {
      CertificatePattern certificatePattern = null;
      // Needs myPosition inside the string; an empty input is reported as a parse error.
      if (myPosition >= myString.length()) {
        throw new CertificatePatternFactoryException("parse error : unexpected end of pattern", myPosition);
      }
      // A null lookup result means the character is not '&' or '|', so parsing falls through to
      // '!', '(' or a simple match.
      Class<?> c = (Class<?>) myCompoundPatterns.get(myString.substring(myPosition, myPosition+1));
      if (c != null) {
        try {
          CompoundPattern compoundPattern = (CompoundPattern) c.newInstance();
          myPosition += 1;
          // Children are taken only while the next character is '('. For example, '&(a=1)(b=2)'
          // adds two children, and an operator followed by no '(' yields a compound with no
          // children.
          while ((myPosition < myString.length()) && (myString.charAt(myPosition) == '(')) {
            compoundPattern.addCompound(resolveCompoundPattern());
          }
          certificatePattern = compoundPattern;
        }
        catch (CertificatePatternFactoryException e) {
          throw e;
        }
        catch (Exception e) {
          throw new CertificatePatternFactoryException("Unexpected error when instanciating pattern class", myPosition);
        }
      }
      else {
        char firstChar = myString.charAt(myPosition);
        switch (firstChar) {
        case '!':
          myPosition++;
          // '!' takes exactly one following pattern, which may be a group, an operator or a bare
          // simple match.
          certificatePattern = new Not(resolveCompoundPattern());
          break;
        case '(':
          myPosition++;
          certificatePattern = resolveCompoundPattern();
          if (myPosition < myString.length() && myString.charAt(myPosition) == ')') {
            myPosition++;
            break;
          }
          else {
            throw new CertificatePatternFactoryException("parse error : ) expected", myPosition);
          }
        default:
          certificatePattern = resolveSimplePattern();
        }
      }
      return certificatePattern;
    }
  }

  protected CertificatePattern resolveSimplePattern()
      throws CertificatePatternFactoryException {
    // Lowercases the rest of the input, so keys and values are handled in lower case, and cuts it
    // at the first ')' unless that ')' is the very first character.
    String sub = myString.substring(myPosition).toLowerCase();
    if (sub.indexOf(')')>0) {
      sub = sub.substring(0,sub.indexOf(')'));
    }
    CertificatePattern pattern = null;
    try {
      String value = sub;
      Class<?> c;
      // Text without '=' is treated as a subject DN pattern over the whole operand.
      if (!Pattern.matches(".*=.*", sub)) {
        c = SubjectMatch.class;
      } 
      else {
        int equalPos = sub.indexOf('=');
        String key = sub.substring(0, equalPos);
        value = sub.substring(equalPos + 1);
        // A key not in mySimplePatterns gives null here, as for 'cn=bob' or 'o=x,ou=y'.
        c = (Class<?>) mySimplePatterns.get(key);
      }
      if (c == null) {
        c = RdnMatch.class;
        // If not an attribute type descriptor, we could have
        //  a subjectdn comprising several distinguishedname
        if (!Pattern.matches("^[a-zA-Z0-9_\\-\\.]*=[^,]*$",sub)) {
          int i = sub.indexOf(',');
          while (i != -1) {
            if (sub.charAt(i-1)!='\\') {
              /* this , is not escaped --> cannot be an RdnMatch */
              c = SubjectMatch.class;
              i=-1;
            }
            else {
              i = sub.indexOf(',',i+1);
            }
          }
        }
        // The fallback classes get the full 'key=value' text, since RdnMatch splits the key
        // itself.
        value = sub;
      }
      pattern = (CertificatePattern) c.newInstance();
      // Only MatchPattern subclasses (issuer, keyusage, subject) get their value turned into an
      // anchored regex here; the other classes receive the raw text.
      if (pattern instanceof MatchPattern) {
        /* turn the simple pattern into an anchored regular expression */
        Pattern p = RegularExpressionUtil.compilePatternFromSimplePattern(value);
        value = p.pattern();
        // Anchors at the start unless the regex already begins with '.*' or '^', and likewise at
        // the end with '$'.
        if (!(value.startsWith(".*") || value.startsWith("^"))) {
          value = "^" + value;
        }
        if (!(value.endsWith(".*") || value.endsWith("$"))) {
          value = value + "$";
        }
        // Collapses each doubled backslash in the regex text to a single one by dropping its first
        // character.
        int i = value.indexOf("\\\\");
        while (i != -1) {
          value = value.substring(0, i) + value.substring(i + 1);
          i = value.indexOf("\\\\", i + 1);
        }
      }
      pattern.setSingleValue(value);
    }
    catch (Exception e) {
      // Any failure, such as an unusable class or a bad value, is reported at the position where
      // this operand starts, since the cursor has not moved yet.
      throw new CertificatePatternFactoryException(e.getMessage(),myPosition);
    }
    // Advances past the operand only; the closing ')' is consumed by the caller.
    myPosition += sub.length();
    return pattern;
  }
}
