/*
 * Pairs an issuer, held as GeneralNames, with a serial number as a two-element DER SEQUENCE,
 * decoded and encoded in issuer-then-serial order. Both fields are encoded with no null check, so
 * both must be set before encoding. getIssuerDNbyteArray re-encodes the issuer and peels two
 * layers off it to reach the inner bytes, and toString prints the serial in hexadecimal.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.GeneralNames;

public class IssuerAndSerial
    extends AsnObject
{
  protected GeneralNames myIssuer;
  protected AsnInteger     mySerial;

  public IssuerAndSerial() {
    super(Asn.theTagSequence);
  }
  public IssuerAndSerial(DerDecode dd)
      throws AsnException
  {
    super(Asn.theTagSequence);
    decode(dd);
  }
  public IssuerAndSerial(GeneralNames issuer, AsnInteger serial)
  {
    super(Asn.theTagSequence);
    myIssuer = issuer;
    mySerial = serial;
  }
  public void decodeInner(DerDecode dd)
      throws AsnException
  {
    myIssuer = new GeneralNames(dd);
    mySerial = new AsnInteger(dd);
  }
  public int encodeInner(DerEncode de)
      throws AsnException
  {
    int l;
    l  = myIssuer.encode(de);
    l += mySerial.encode(de);
    return l;
  }

  public GeneralNames getIssuer() {
    return myIssuer;
  }

  /**
   * Unwraps the element tagged Asn.theTagSequence and then the one tagged 1342177284, and returns the inner
   * content. Returns null when the encoding is null or 4 bytes or shorter.
   */
  public byte[] getIssuerDNbyteArray()
      throws AsnException
  {
    byte [] answer = null;
    byte [] tmp    = myIssuer.toByteArray();
    if (tmp != null && tmp.length > 4) {
      // Each getValue call expects its tag next: the first unwraps the outer sequence, and the
      // second is applied to the bytes it returned.
      DerDecode dd = new DerDecode(tmp);
      answer   = dd.getValue(Asn.theTagSequence);
      DerDecode dd2 = new DerDecode(answer);
      answer = dd2.getValue(1342177284);
    }
    return answer;
  }

  public AsnInteger getSerial() {
    return mySerial;
  }

  public void setIssuer(GeneralNames issuer) {
    myIssuer = issuer;
  }

  public void setSerial(AsnInteger serial) {
    mySerial = serial;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    sb.append("issuer=").append(myIssuer)
      .append(", serial=");
    if (mySerial != null) {
      // Example: a serial of 16 prints as serial=0x10, while a null serial prints as serial=null.
      sb.append("0x").append(mySerial.toString(16));
    } else {
      sb.append(mySerial);
    }
    return new String(sb);
  }
}
