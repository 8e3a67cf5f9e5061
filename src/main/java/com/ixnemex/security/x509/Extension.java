/*
 * Models one certificate extension as a SEQUENCE of an OID, an optional critical flag and an OCTET
 * STRING holding the value. Decoding swaps the OID it reads for the one Oid.getOid returns. When
 * that OID has a syntax class, toString uses it to decode and print the value instead of hex. The
 * Unmodifiable subclass, made through the static factories, sets its fields once and throws
 * UnsupportedOperationException from decode and every setter.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.AttrTypeValue;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.util.Oid;

public class Extension extends AsnObject implements AttrTypeValue
{
  // OID, CRITICAL, OCTET_STRING

  protected AsnObjectIdentifier myOid;     // ASN indicated OID
  protected AsnBoolean          myCritical; // null is Optional (false default)
  protected AsnOctetString      myValue;

  static
  {
    // Gives this OID a syntax class, so toString decodes such an extension's value as a printable
    // string. It runs once, when the class is first initialised.
    Oid.theSeisPeCardNumber.setSyntaxClass(AsnPrintableString.class);
  }

  public Extension()
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
  }

  public Extension(AsnObjectIdentifier oid, byte[] value)
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed

    myOid = oid;
    myValue = new AsnOctetString(value);
  }

  public Extension(AsnObjectIdentifier oid, AsnOctetString value)
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed

    myOid = oid;
    myValue = value;
  }

  public Extension(DerDecode ddec) throws AsnException
  {
    super(Asn.theTagSequence);  // SEQUENCE, universal, constructed
    decode(ddec);
  }

  static class Unmodifiable extends Extension
  {
    /**
     * The Extension constructors assign fields directly, so the throwing setter overrides are
     * never reached while building.
     */
    Unmodifiable(AsnObjectIdentifier oid, byte[] value)
    {
      super(oid, value);
    }

    Unmodifiable(AsnObjectIdentifier oid, AsnOctetString value)
    {
      super(oid, value);
    }

    @Override
    public void decode(DerDecode ddec) throws AsnException
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setCritical()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setData(byte[] value)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setData(AsnOctetString value)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setOid(AsnObjectIdentifier oid)
    {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public void decodeInner(DerDecode ddec) throws AsnException
  {
    myOid      = new AsnObjectIdentifier(ddec);
    // Replaces the freshly decoded OID with whatever Oid.getOid returns for it; toString later
    // reads the name and syntax class from that object.
    myOid      = Oid.getOid(myOid);

    // Reset first, so a reused object does not keep an earlier flag when the critical field is
    // absent. The flag is read only when the next tag is 1.
    myCritical = null;

    if (ddec.isTag(1))
      myCritical = new AsnBoolean(ddec);

    myValue = new AsnOctetString(ddec);
  }

  @Override
  public int encodeInner(DerEncode denc) throws AsnException
  {
    int i = myOid.encode(denc);

    // An absent or false flag is left out of the output, so decoding an explicit false and
    // re-encoding drops it.
    if (null != myCritical && myCritical.getBool())
      i += myCritical.encode(denc);

    i += myValue.encode(denc);

    return i;
  }

  @Override
  public boolean equals(Object aObject)
  {
    if (this == aObject)
      return true;

    if(!(aObject instanceof Extension))
      return false;

    Extension other = (Extension)aObject;

    // Each field matches when both sides are the same reference, including both null, or are equal
    // by equals. An explicit false critical flag and an absent one therefore differ here, though
    // isCritical treats them alike.
    if (this.myOid != other.myOid && (this.myOid == null || !this.myOid.equals(other.myOid)))
      return false;
    if (this.myCritical != other.myCritical && (this.myCritical == null || !this.myCritical.equals(other.myCritical)))
      return false;
    if (this.myValue != other.myValue && (this.myValue == null || !this.myValue.equals(other.myValue)))
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int h = 0;

    if (myOid != null)
      h = myOid.hashCode();

    if (myValue != null)
      h = (h * 31) + myValue.hashCode();

    if (myCritical != null)
      h = (h * 3) + 1 + myCritical.hashCode();

    return h;
  }

  @Override
  public AttrTypeValue getAttribute(AsnObjectIdentifier oid)
  {
    return oid.equals(myOid)? this : null;
  }

  @Override
  public AsnObject getAttributeValue(AsnObjectIdentifier oid)
  {
    return oid.equals(myOid)? myValue : null;
  }

  public AsnOctetString getData()
  {
    return myValue;
  }

  public AsnObjectIdentifier getOid()
  {
    return myOid;
  }

  public boolean isCritical()
  {
    return null == myCritical? false : myCritical.getBool();
  }

  public void setCritical()
  {
    myCritical = new AsnBoolean(true);
  }

  public void setData(byte[]value)
  {
    myValue = new AsnOctetString(value);
  }

  public void setData(AsnOctetString value)
  {
    myValue = value;
  }

  public void setOid(AsnObjectIdentifier oid)
  {
    myOid = oid;
  }

  // ------------

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    AsnObject decoded;

    String name = myOid != null ? myOid.getName() : "";

    try
    {
      decoded = null;
      byte[] value = myValue != null ? myValue.getValue() : null;

      // A syntax class is consulted only when both the value and the OID exist. Its instance is
      // created by newInstance and decoded from the octet string content.
      if (value != null && myOid != null)
      {
        Class<? extends AsnObject> extClass = myOid.getSyntaxClass();

        if (null != extClass)
        {
          decoded = extClass.newInstance();
          decoded.decode(new DerDecode(value));
        }
      }
      sb.append(name);

      if(isCritical())
        sb.append(" critical");

      sb.append(": ");

      if (decoded != null)
        sb.append(decoded);
      else
      if(value != null)
        sb.append(HexConv.toHexString(value));
    }
    catch(Exception e)
    {
      // Any failure while creating, decoding or printing the value lands here, and this text is
      // appended after whatever was already written.
      sb.append(name);
      sb.append(": Exception ");
      sb.append(e);
    }
    return sb.toString();
  }

  // --------

  public static Extension unmodifiable(AsnObjectIdentifier oid, byte[] value)
  {
    // Returns an instance whose setters and decode throw, so its OID, flag and value reference
    // stay as given.
    return new Unmodifiable(oid, value);
  }

  public static Extension unmodifiable(AsnObjectIdentifier oid, AsnOctetString value)
  {
    return new Unmodifiable(oid, value);
  }
}
