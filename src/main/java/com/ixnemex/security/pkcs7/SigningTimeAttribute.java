package com.ixnemex.security.pkcs7;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.util.AsnUtcTime;
import com.ixnemex.security.x509.Attribute;

import java.util.Date;

/** SigningTimeAttribute Object.
**/
public class SigningTimeAttribute extends Attribute
{
  /** Create a new SigningTimeAttribute. */
  public SigningTimeAttribute() {
    super(Pkcs9.theSigningTime);
    // The time is taken when the object is built. Call setSignTime again if the object was made
    // well before signing.
    setSignTime();
  }

  /** Set the SigningTimeAttribute time value to now. */
  public void setSignTime() {
    setSingleValue(new AsnUtcTime(new Date()));
  }
}
