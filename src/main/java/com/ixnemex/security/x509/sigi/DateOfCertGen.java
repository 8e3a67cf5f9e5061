/*
 * Holds a single generalized time, either decoded from DER bytes or built from a Java Date,
 * leaving all encoding to AsnGeneralizedTime.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.DerDecode;

import java.util.Date;

public class DateOfCertGen extends AsnGeneralizedTime {

  public DateOfCertGen() {
  }

  public DateOfCertGen(byte[] buf) throws AsnException {
    super(new DerDecode(buf));
  }

  public DateOfCertGen(Date time) {
    super(time);
  }
}
