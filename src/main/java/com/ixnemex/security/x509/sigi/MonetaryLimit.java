/*
 * Holds a monetary limit as a three-element DER SEQUENCE of currency string, amount and exponent,
 * decoded and encoded in that fixed order with no optional parts. The constructor and the int
 * setters wrap values in AsnEnumInteger. For fields that were never set or decoded, the int
 * getters fall back to 0 and getCurrency to null.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class MonetaryLimit extends AsnObject {

  protected AsnPrintableString myCurrency;
  protected AsnEnumInteger myAmount;
  protected AsnEnumInteger myExponent;

  public MonetaryLimit() {
    super(Asn.theTagSequence);
  }

  public MonetaryLimit(byte[] buf) throws AsnException {
    super(Asn.theTagSequence);
    decode(new DerDecode(buf));
  }

  public MonetaryLimit(String currency, int amount, int exponent) {
    super(Asn.theTagSequence);
    setCurrency(currency);
    setAmount(amount);
    setExponent(exponent);
  }

  public void decodeInner(DerDecode decoder) throws AsnException {
    // Each element is read without a tag check, so all three must be present and in this order.
    myCurrency = new AsnPrintableString(decoder);
    myAmount = new AsnEnumInteger(decoder);
    myExponent = new AsnEnumInteger(decoder);
  }

  public int encodeInner(DerEncode encoder) throws AsnException {
    // All three fields must be set before encoding, and the no-argument constructor leaves them
    // null.
    int l = myCurrency.encode(encoder);
    l += myAmount.encode(encoder);
    l += myExponent.encode(encoder);
    return l;
  }

  public int getAmount() {
    return null != myAmount ? myAmount.getInt() : 0;
  }

  public String getCurrency() {
    return null != myCurrency ? myCurrency.getString() : null;
  }

  public int getExponent() {
    return null != myExponent ? myExponent.getInt() : 0;
  }

  public void setAmount(int amount) {
    myAmount = new AsnEnumInteger(amount);
  }

  public void setCurrency(String currency) {
    myCurrency = new AsnPrintableString(currency);
  }

  public void setExponent(int exponent) {
    myExponent = new AsnEnumInteger(exponent);
  }

  public String toString() {
    return "currency=" + myCurrency +
        ", amount=" + myAmount +
        ", exponent=" + myExponent;
  }
}
