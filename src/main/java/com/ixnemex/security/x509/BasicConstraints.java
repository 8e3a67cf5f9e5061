/*
 * Represents the basic constraints extension as a SEQUENCE of an optional cA boolean and an
 * optional path length. A non-CA setting is stored as a null myCa, which encodes as an empty
 * SEQUENCE. A path length is decoded only after a true cA flag and encoded only after a present
 * one.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class BasicConstraints extends AsnObject
{
  protected AsnBoolean myCa;
  protected AsnEnumInteger myPathLength;


  public BasicConstraints ()
  {
    super( Asn.theTagSequence );
  }


  public BasicConstraints (byte[] encoded) throws AsnException
  {
    super( Asn.theTagSequence );
    decode( new DerDecode( encoded ) );
  }


  public BasicConstraints (int constraintLength)
  {
    super( Asn.theTagSequence );
    setPathLength( constraintLength );
  }


  public BasicConstraints (boolean ca)
  {
    super( Asn.theTagSequence );
    setCa( ca );
  }



  public void decodeInner (DerDecode decoder) throws AsnException
  {
    // BOOLEAN cA, then an optional INTEGER pathLenConstraint
    if (decoder.isTag( 1 )) {
      myCa = new AsnBoolean( decoder );
      if (myCa.getBool() && decoder.isTag( 2 )) {
        myPathLength = new AsnEnumInteger( decoder );
      }
    }

  }



  public int encodeInner (DerEncode encoder) throws AsnException
  {
    int i = 0;
    if (null != myCa) {
      i += myCa.encode( encoder );
      if (null != myPathLength) {
        i += myPathLength.encode( encoder );
      }
    }
    return i;
  }


  public int getPathLength ()
  {
    // Returns -1 for a non-CA and Integer.MAX_VALUE for a CA with no limit; otherwise it returns
    // the stored value.
    if (!isCa()) return -1;
    return (null == myPathLength) ? Integer.MAX_VALUE : myPathLength.getInt();
  }


  public boolean isCa ()
  {
    return (null == myCa) ? false : myCa.getBool();
  }


  public void setCa (boolean ca)
  {
    myCa = ca ? new AsnBoolean( true ) : null;
  }


  public void setPathLength (int constraintLength)
  {
    // -1 clears the limit and leaves the CA flag as it was. Any other value, negatives included,
    // also forces the CA flag on.
    if (-1 == constraintLength) {
      myPathLength = null;
    }
    else {
      myCa = new AsnBoolean( true );
      myPathLength = new AsnEnumInteger( constraintLength );
    }
  }



  public String toString ()
  {
    if (!isCa()) return "CA=false";
    if (null == myPathLength) return "CA=true";
    return "CA=true,Path=" + myPathLength.getInt();
  }
}
