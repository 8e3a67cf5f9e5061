/*
 * Holds a string value, either decoded from DER bytes or built from Java text; the text
 * constructor stores it with tag 12, so it encodes as a UTF8String.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;

public class AdditionalInformation extends AsnString {

  public AdditionalInformation() {
  }

  public AdditionalInformation(byte[] buf) throws AsnException {
    super(new DerDecode(buf));
  }

  public AdditionalInformation(String text) {
    // 12: UTF8String
    super(12, text);
  }
}
