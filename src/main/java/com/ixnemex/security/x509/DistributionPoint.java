/*
 * Holds one CRL distribution point as a SEQUENCE of three optional parts: a distribution point
 * name, reason flags and a CRL issuer name set. decodeInner reads the parts in that fixed order,
 * and reads each one only when the decoder's current tag matches that part's tag value.
 * encodeInner writes the non-null parts back in the same order, with the same tag values. Any of
 * the three fields may be null, and the getters and setters reach them directly.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class DistributionPoint extends AsnObject
{
  private DistributionPointName  myDistributionPointName;
  private ReasonFlags            myReasons;
  private GeneralNames           myCrlIssuer;
  
  public DistributionPoint()
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
  }
  
  public DistributionPoint(DerDecode ddec) throws AsnException
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
    decode(ddec);
  }
  
  public DistributionPoint(DistributionPointName distributionPoint,
                           ReasonFlags           reasons, 
                           GeneralNames          crlIssuer)
  {
    super(Asn.theTagSequence);

    myDistributionPointName = distributionPoint;
    myReasons               = reasons;
    myCrlIssuer             = crlIssuer;
  }
  
  @Override
  public void decodeInner(DerDecode ddec) throws AsnException
  {
    // These checks must stay in the encoding order, because each isTag test looks only at the next
    // element. A part whose tag is not next is left untouched, so on a new object it stays null.
    if (ddec.isTag(1342177280))
    {
      myDistributionPointName = new DistributionPointName();
      myDistributionPointName.decodeExplicit(ddec,1342177280);
    }
    
    if (ddec.isTag(1073741825))
    {
      myReasons = new ReasonFlags();
      myReasons.decodeEx(ddec,1073741825);
    }
    
    if (ddec.isTag(1342177282))
    {
      myCrlIssuer = new GeneralNames();
      myCrlIssuer.decodeEx(ddec,1342177282);
    }
  }

  @Override
  public int encodeInner(DerEncode denc) throws AsnException
  {
    int l = 0;

    // Returns the sum of the lengths reported by the parts it writes. With all three fields null
    // it writes nothing and returns 0.
    if (myDistributionPointName != null)
      l += myDistributionPointName.encodeExplicit(denc,1342177280);

    if (myReasons != null)
      l += myReasons.encodeEx(denc,1073741825);

    if (myCrlIssuer != null)
      l += myCrlIssuer.encodeEx(denc,1342177282);
    
    return l;
  }

  public GeneralNames getCrlIssuer()
  {
    return myCrlIssuer;
  }

  public DistributionPointName getDistributionPointName()
  {
    return myDistributionPointName;
  }

  public ReasonFlags getReasonFlags()
  {
    return myReasons;
  }
  
  public void setCrlIssuer(GeneralNames crlIssuer)
  {
    myCrlIssuer = crlIssuer;
  }

  public void setDistributionPointName(DistributionPointName distPtName)
  {
    myDistributionPointName = distPtName;
  }
  
  public void setReasonFlags(ReasonFlags reasons)
  {
    myReasons = reasons;
  }
  
  @Override
  public String toString()
  {
    return "DistributionPoint="+myDistributionPointName+", Reasons="+myReasons+", CrlIssuer="+myCrlIssuer;
  }

}
