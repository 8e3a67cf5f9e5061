/*
 * Boolean flag that appears in an encoding only when set: a false flag encodes to zero bytes and
 * an empty array, and decoding leaves the current value untouched when no element tagged 1 comes
 * next.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class LiabilityLimitationFlag extends AsnBoolean {

  public LiabilityLimitationFlag() {
  }

  public LiabilityLimitationFlag(byte[] buf) throws AsnException {
    super(new DerDecode(buf));
  }

  public LiabilityLimitationFlag(boolean flag) {
    super(flag);
  }

  public void decode(DerDecode decoder) throws AsnException {
    // decode only if there is something
    if (decoder.isTag(1)) {
      super.decode(decoder);
    }
  }

  public int encode(DerEncode encoder) throws AsnException {
    // The false case returns 0, so callers adding up lengths count nothing for it.
    if (getFlag()) {
      return super.encode(encoder);
    }
    // nothing to encode
    return 0;
  }

  public boolean getFlag() {
    return getBool();
  }

  public void setFlag(boolean flag) {
    setBool(flag);
  }

  public byte[] toByteArray() throws AsnException {
    if (getBool()) {
      // returning the encoded values
      return super.toByteArray();
    }
    // nothing to encode, return an empty byte array
    return new byte[0];
  }
}
