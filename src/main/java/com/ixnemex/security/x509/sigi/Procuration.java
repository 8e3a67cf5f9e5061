/*
 * Models a procuration as a DER SEQUENCE of two optional, explicitly tagged strings, a country and
 * a type of substitution, followed by a mandatory, explicitly tagged SigningFor. Decoding opens
 * each wrapper with getConstructed and closes it with endOfConstructed, while encoding uses
 * encodeExplicit with the same tag constants, so the two sides must be changed together. Passing
 * null to a string setter clears that optional part.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class Procuration
    extends AsnObject
{
  protected AsnPrintableString myCountry;
  protected AsnString          myTypeOfSubstitution;
  protected SigningFor         mySigningFor;

  public Procuration() {
    super(Asn.theTagSequence);
  }
  public Procuration(DerDecode dd)
      throws AsnException
  {
    super(Asn.theTagSequence);
    decode(dd);
  }
  public Procuration(String country, String typeOfSubstitution,
                     SigningFor signingFor)
  {
    super(Asn.theTagSequence);
    setCountry(country);
    setTypeOfSubstitution(typeOfSubstitution);
    mySigningFor = signingFor;
  }

  public void decodeInner(DerDecode dd)
      throws AsnException
  {
    // Each optional wrapper is entered only when its tag is next, and every getConstructed is
    // matched by endOfConstructed before the next element is read.
    if (dd.isTag(1342177281)) {
      dd.getConstructed(1342177281);
      myCountry = new AsnPrintableString(dd);
      dd.endOfConstructed();
    }
    if (dd.isTag(1342177282)) {
      dd.getConstructed(1342177282);
      myTypeOfSubstitution = new AsnString(dd);
      dd.endOfConstructed();
    }

    // The SigningFor wrapper is mandatory, so no tag check precedes it.
    dd.getConstructed(1342177283);
    mySigningFor = new SigningFor(dd);
    dd.endOfConstructed();
}

  public int encodeInner(DerEncode de)
      throws AsnException
  {
    int l = 0;
    if (null != myCountry) {
      l += myCountry.encodeExplicit(de, 1342177281);
    }
    if (null != myTypeOfSubstitution) {
      l += myTypeOfSubstitution.encodeExplicit(de, 1342177282);
    }
    // SigningFor is written with no null check, so it must be set before encoding.
    l += mySigningFor.encodeExplicit(de, 1342177283);
    return l;
  }

  public String getCountry() {
    return null != myCountry ? myCountry.getString() : null;
  }

  public SigningFor getSigningFor() {
    return mySigningFor;
  }

  public String getTypeOfSubstitution() {
    return null != myTypeOfSubstitution ? myTypeOfSubstitution.getString() : null;
  }

  public void setCountry(String country) {
    myCountry = null != country ? new AsnPrintableString(country) : null;
  }

  public void setSigningFor(SigningFor signingFor) {
    mySigningFor = signingFor;
  }

  public void setTypeOfSubstitution(String typeOfSubstitution) {
    // The type of substitution is always stored with tag 12, so it encodes as a UTF8String.
    myTypeOfSubstitution = null != typeOfSubstitution ? new AsnString(12, typeOfSubstitution) : null;
  }

  public String toString()
  {
    return "country=" + myCountry + ", typeOfSubstitution=" + myTypeOfSubstitution + ", signingFor=" + mySigningFor;
  }
}
