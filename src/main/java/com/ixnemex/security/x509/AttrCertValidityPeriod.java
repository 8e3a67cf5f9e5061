/*
 * Models an attribute certificate validity period as a DER SEQUENCE of two GeneralizedTime values:
 * the start, then the end. The Date constructor and the setters wrap each value in a new
 * AsnGeneralizedTime. The decoder constructor fills both fields through decode. encodeInner and
 * decodeInner walk the fields in the same from-then-to order, so output and input stay symmetric.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.Date;

public class AttrCertValidityPeriod extends AsnObject
{
  protected AsnGeneralizedTime myTo;
  protected AsnGeneralizedTime myFrom;


  public AttrCertValidityPeriod ()
  {
    super( Asn.theTagSequence );
  }


  public AttrCertValidityPeriod (Date from, Date to)
  {
    super( Asn.theTagSequence );
    setFrom( from );
    setTo( to );
  }


  public AttrCertValidityPeriod (DerDecode decoder) throws AsnException
  {
    super( Asn.theTagSequence );
    decode( decoder );
  }



  /**
   * Both times must be set before encoding. The return value is the sum of the two encoded
   * lengths.
   */
  public int encodeInner (DerEncode encoder) throws AsnException
  {
    int l = 0;
    l += myFrom.encode( encoder );
    l += myTo.encode( encoder );
    return l;
  }



  public void decodeInner (DerDecode decoder) throws AsnException
  {
    myFrom = new AsnGeneralizedTime( decoder );
    myTo = new AsnGeneralizedTime( decoder );
  }

  public AsnGeneralizedTime getFrom ()
  {
    return myFrom;
  }


  public void setFrom (Date from)
  {
    myFrom = new AsnGeneralizedTime( from );
  }


  public AsnGeneralizedTime getTo ()
  {
    return myTo;
  }


  public void setTo (Date to)
  {
    myTo = new AsnGeneralizedTime( to );
  }


  public String toString ()
  {
    return "From=" + myFrom +
      ", To=" + myTo;
  }
}
