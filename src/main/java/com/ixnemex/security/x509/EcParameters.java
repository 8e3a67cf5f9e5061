/*
 * Holds the parameters of an EC public key algorithm identifier in one of three forms: a named
 * curve OID, a specified curve kept undecoded as AsnAny, or a null object for an implicit curve.
 * decode peeks at the next tag to choose the form, then lets that object consume the element.
 * encode writes only the held object, adding nothing around it.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnNullObject;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class EcParameters extends AsnObject
{
  protected AsnObject  myValueObject;  // either an AsnOid, AsnAny* or AsnNullObject

  public EcParameters()
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal
  }

  public EcParameters(AsnObjectIdentifier namedCurve)
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed

    myValueObject = namedCurve;
  }

  public EcParameters(DerDecode ddec) throws AsnException
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal
    
    decode(ddec);
  }

  @Override
  public void decode(DerDecode ddec) throws AsnException
  {
    AsnObject valueObj;
    // Tag 5 maps to AsnNullObject, tag 6 to AsnObjectIdentifier and a SEQUENCE to AsnAny. Any
    // other tag throws before the element is consumed.
    int tag = ddec.tag(); // not consumed
    
    switch(tag)
    {
      case 5:
        valueObj = new AsnNullObject();
        break;
        
      case 6:
        valueObj = new AsnObjectIdentifier();
        break;

      case Asn.theTagSequence:
        valueObj = new AsnAny();   // specifiedCurve
        break;
        
      default:
        throw new AsnException("EcParameters: invalid parameter for id-ecPublicKey, "+Asn.tagToString(tag));
    }

    myValueObject = valueObj;
    valueObj.decode(ddec);
  }
  
  @Override
  public int encode(DerEncode denc) throws AsnException
  {
    return myValueObject.encode(denc);
  }

  @Override
  public boolean equals(Object thatObj)
  {
    if (this == thatObj)
      return true;
    
    // An instance holding no value never equals another instance, even one that is also empty.
    if ((!(thatObj instanceof EcParameters)) || myValueObject == null)
      return false;
    
    return myValueObject.equals(((EcParameters)thatObj).myValueObject);
  }
  
  /**
   * Each of the three accessors answers only for its own form, so at most one of them returns
   * non-null or true.
   */
  public AsnObjectIdentifier getNamedCurve()
  {
    return (myValueObject instanceof AsnObjectIdentifier? (AsnObjectIdentifier)myValueObject : null);
  }
  
  public AsnObject getSpecifiedCurve()
  {
    return (myValueObject instanceof AsnAny? myValueObject : null);
  }

  public boolean isImplicitCurve()
  {
    return (myValueObject instanceof AsnNullObject);
  }
  
  @Override
  public String toString()
  {
    if(myValueObject instanceof AsnObjectIdentifier)
      return "{namedCurve="+myValueObject+"}";
    else
    if(myValueObject instanceof AsnNullObject)
      return "{implicitCurve}";
    else
    if(myValueObject instanceof AsnAny)
      return "{specifiedCurve="+myValueObject+"}";

    return "";
  }
}
