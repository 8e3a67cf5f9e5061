package com.ixnemex.security.pkix.cmp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnUtf8String;
import com.ixnemex.security.util.DerDecode;

/**
* PKIFreeText Object.
**/
public class PKIFreeText extends AsnArray<AsnUtf8String>
{
  /** Create a PKIFreeText, with an empty internal representation. */
  public PKIFreeText() {
    super(AsnUtf8String.class, Asn.theTagSequence);
  }

  /** Construct using the supplied decoder. */
  public PKIFreeText(DerDecode decoder) throws AsnException {
    // Runs the no-argument constructor first, so the element class and tag are in place before
    // decoding.
    this();
    decode(decoder);
  }

  /** Add another string.
   * @param string  A string value to encode into the array.
   */
  public void addString(String string) {
    // Each call appends one UTF-8 string element.
    addElement(new AsnUtf8String(string));
  }

  /** Return the ith string from this array.
   * @param i The index into the array (0-based).
   * @return The string value of the i'th element of this array.
   */
  public String stringAt(int i) {
    return this.elementAt(i).getString();
  }
}
