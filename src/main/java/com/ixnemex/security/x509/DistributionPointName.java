/*
 * Models a two-way choice for a distribution point name: a full name held as GeneralNames, or a
 * name relative to the CRL issuer held as a RelativeDistinguishedName. myType records which of the
 * two myValue holds. decode picks the value class from the current tag and takes the type from
 * that tag's low byte. encode rebuilds the tag from the type and refuses any type other than the
 * two known ones.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class DistributionPointName extends AsnObject
{
  /**
   * Holds 0 or 1 for the two known kinds; after decoding an unrecognised tag it holds that tag's
   * low byte instead.
   */
  private int       myType;
  private AsnObject myValue;
  
  public final static int     theFullname                      = 0;
  public final static int     theNameRelativeToCrlIssuer       = 1;

  public final static String[] theNames =
  {
    "FullName", "NameRelativeToCrlIssuer"
  };

  public DistributionPointName()
  {
    super(0);  // CHOICE
  }
  
  public DistributionPointName(byte[] b) throws AsnException
  {
    super(0);  // CHOICE

    decode(new DerDecode(b));
  }
  
  public DistributionPointName(int type, AsnObject value)
  {
    super(0);
    myType  = type;
    myValue = value;
  }
  
  public DistributionPointName(GeneralNames fullName)
  {
    super(0);

    myType  = theFullname;
    myValue = fullName;
  }
  
  public DistributionPointName(RelativeDistinguishedName nameRelativeToCrlIssuer)
  {
    super(0);

    myType  = theNameRelativeToCrlIssuer;
    myValue = nameRelativeToCrlIssuer;
  }


  @Override
  public void decode(DerDecode ddec) throws AsnException
  {
    // already know the DerDecode is pointing to the appropriate tag value
    int tag = ddec.tag();
    
    switch (tag)
    {
      case 1342177280:
        myValue = new GeneralNames();
        break;
        
      case 1342177281:
        myValue = new RelativeDistinguishedName();
        break;
            
      default:
        myValue = new AsnAny();
    }
    // For 1342177280 the low byte is 0 and for 1342177281 it is 1, matching theFullname and
    // theNameRelativeToCrlIssuer, so encode's 1342177280+myType reproduces the decoded tag.
    myType = (tag & 0xff);
    
    myValue.decodeEx(ddec, tag);
  }

  @Override
  public int encode(DerEncode denc) throws AsnException
  {
    int l = 0;
    
    // A value decoded as AsnAny under some other tag keeps a type outside 0 and 1. It can still be
    // read and printed, but encoding it throws.
    switch (myType)
    {
      case theFullname:
      case theNameRelativeToCrlIssuer:
        l = myValue.encodeEx(denc, 1342177280+myType);
        break;
        
      default:
        throw new AsnException(" Invalid type ("+myType+") in DistributionPointName");
    }
    return l;
  }
  
  public int getType()
  {
    return myType;
  }
  
  public AsnObject getValueObject()
  {
    return myValue;
  }
  
  public void setFullName(GeneralNames fullName)
  {
    myType = theFullname;
    myValue = fullName;
  }
  
  public void setNameRelativeToCrlIssuer(RelativeDistinguishedName nameRelativeToCrlIssuer)
  {
    myType = theNameRelativeToCrlIssuer;
    myValue = nameRelativeToCrlIssuer;
  }
  
  
  @Override
  public String toString()
  {
    switch (myType)
    {
      case theFullname:
      case theNameRelativeToCrlIssuer:
        return theNames[myType]+"="+myValue;

      default:
        return "["+myType+"]="+myValue;
    }
  }
}
