/*
 * Holds a country code and an age flag as a DER SEQUENCE in which the flag is written only when it
 * is false; a true flag is represented by leaving the field null. setFullAge and encodeInner keep
 * this rule, and getFullAge reports true whenever no flag object is held.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class FullAgeAtCountry extends AsnObject {

  protected AsnBoolean myFullAge;
  protected AsnPrintableString myCountry;

  public FullAgeAtCountry() {
    super(Asn.theTagSequence);
  }

  public FullAgeAtCountry(DerDecode decoder) throws AsnException {
    super(Asn.theTagSequence);
    decode(decoder);
  }

  public FullAgeAtCountry(boolean fullAge, String country) {
    super(Asn.theTagSequence);
    setFullAge(fullAge);
    setCountry(country);
  }

  public void decodeInner(DerDecode decoder) throws AsnException {
    // The flag is optional on the wire and is read only when the next tag is 1, while the country
    // is always read.
    if (decoder.isTag(1)) {
      myFullAge = new AsnBoolean(decoder);
    }
    myCountry = new com.ixnemex.security.util.AsnPrintableString(decoder);
  }

  public int encodeInner(DerEncode encoder) throws AsnException {
    int l = 0;
    // A decoded true flag is also skipped here, so re-encoding drops it.
    if (null != myFullAge && !myFullAge.getBool()) {
      l += myFullAge.encode(encoder);
    }
    l += myCountry.encode(encoder);
    return l;
  }

  public String getCountry() {
    return null != myCountry ? myCountry.getString() : null ;
  }

  public boolean getFullAge() {
    return null != myFullAge ? myFullAge.getBool() : true;
  }

  public void setCountry(String country) {
    myCountry = new AsnPrintableString(country);
  }

  public void setFullAge(boolean fullAge) {
    myFullAge = fullAge ? null : new AsnBoolean(false);
  }

  public String toString() {
    return "FullAge=" + getFullAge()
        + ", Country=" + myCountry;
  }
}
