/*
 * Pairs an attribute type OID with a string value and encodes them as a two-element DER SEQUENCE.
 * On decode the OID is read, normalised through Oid.getOid, and then used to pick the concrete
 * string class through AsnString.getInstance. When a plain String is set, the same factory is used
 * together with the default encoding. Country-name values are forced to upper case when stored.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.AttrTypeValue;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.util.Locale;
import java.util.regex.Pattern;

public class AttributeTypeValue extends AsnObject implements AttrTypeValue
{

  private AsnObjectIdentifier myOid;
  private AsnString myString;
  /**
   * This encoding is passed to AsnString.getInstance by setString(String) and affects only values
   * set after it. The String constructor runs before it can be set.
   */
  private String myDefaultEncoding;

  /** Pattern for uppercase letters */
  private final static Pattern UPPERCASE = Pattern.compile( "[A-Z]*" );


  public AttributeTypeValue ()
  {
    super( Asn.theTagSequence );
  }


  public AttributeTypeValue (AsnObjectIdentifier oid, AsnString str)
  {
    super( Asn.theTagSequence );
    myOid = oid;
    setString( str );
  }


  public AttributeTypeValue (AsnObjectIdentifier oid, String str)
  {
    super( Asn.theTagSequence );
    myOid = oid;
    setString( str );
  }


  public void decodeInner (DerDecode decoder) throws AsnException
  {
    myOid = new AsnObjectIdentifier( decoder );

    // we need to patch old oids and set preferred oid
    myOid = Oid.getOid( myOid );

    try {
      // Decoding always asks the factory with a null encoding, so myDefaultEncoding plays no part
      // here. A failure is rethrown with the attribute OID appended to the message.
      myString = AsnString.getInstance( myOid, null );
      myString.decode( decoder );         // throws
    }
    catch (AsnException e) {
      throw new AsnException( e.getMessage() + ", in attribute: " +
                              myOid, e );
    }
  }



  public int encodeInner (DerEncode encoder) throws AsnException
  {
    int i = myOid.encode( encoder );
    i += myString.encode( encoder );
    return i;
  }


  /**
   * Checks if this defines the specified type of attribute, and returns a
   * referance to itself if it does.
   */
  public AttrTypeValue getAttribute (AsnObjectIdentifier type)
  {
    // The argument must be non-null because equals is called on it. A mismatch yields null rather
    // than an exception.
    if (!type.equals( myOid )) return null;
    return this;
  }


  /**
   * Checks if this defines the specified type of attribute, and returns a
   * referance to its value if it does.
   */
  public AsnObject getAttributeValue (AsnObjectIdentifier type)
  {
    if (!type.equals( myOid )) return null;
    return myString;
  }


  public AsnString getAttrValue ()
  {
    return myString;
  }


  public AsnObjectIdentifier getOid ()
  {
    return myOid;
  }


  public String getString ()
  {
    if (null != myString) {
      return myString.toString();

    }
    return null;
  }


  public void setOid (AsnObjectIdentifier oid)
  {
    myOid = oid;
  }


  public final void setString (AsnString value)
  {
    // For the country name OID, any value not made only of A-Z is upper-cased in place using
    // English rules, so "ab" is stored as "AB". The passed object itself is changed. An empty
    // string matches the pattern and is left alone.
    if (value != null && X509.theCountryName.equals( myOid )) {
      String s = value.getString();
      if (!UPPERCASE.matcher( s ).matches()) {
        value.setString( s.toUpperCase( Locale.ENGLISH ) );
      }
    }
    myString = value;
  }


  public final void setString (String value)
  {
    if (value == null) {
      myString = null;
    }
    else {
      // myOid must already be set because it selects the string class. The result then goes
      // through the object setter so the country-name rule applies.
      AsnString string = AsnString.getInstance( myOid, myDefaultEncoding );
      string.setString( value );
      setString( string );
    }
  }


  public void setDefaultEncoding (String encoding)
  {
    myDefaultEncoding = encoding;
  }


  public String toString ()
  {
    if (null == myOid) return "";
    return myOid.getName() + "=" + myString;
  }
}
