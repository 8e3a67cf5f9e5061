/*
 * Keeps a SET of Attribute elements and looks them up by type OID with a linear scan that returns
 * the first match.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

public class Attributes extends AsnArray<Attribute>
{
  public Attributes ()
  {
    super( Attribute.class, Asn.theTagSet );
  }


  public Attributes (Attribute... values)
  {
    super( values, Asn.theTagSet );
  }


  public Attributes (DerDecode decoder) throws AsnException
  {
    super( decoder, Attribute.class, Asn.theTagSet );
  }


  public void addAttribute (Attribute attribute)
  {
    addElement( attribute );
  }


  /**
   * Matches on type only, so an attribute with the same OID but different values still counts as
   * contained.
   */
  public boolean contains (Attribute element)
  {
    if (findAttribute( element.getType() ) == null)
      return false;

    return true;
  }


  public Attribute findAttribute (AsnObjectIdentifier oid)
  {
    Attribute currentAttribute = null;
    for (int i = 0, size = size(); i < size; i++) {
      currentAttribute = elementAt( i );
      if (currentAttribute.getType().equals( oid )) {
        return currentAttribute;
      }
    }
    return null;
  }

  public AsnObject findAttributeValue (AsnObjectIdentifier oid)
  {
    Attribute attribute = findAttribute( oid );
    // Goes through getSingleValue, so a set with exactly one value also yields that value, while a
    // set with several values gives null.
    return (attribute != null) ? attribute.getSingleValue() : null;
  }
}
