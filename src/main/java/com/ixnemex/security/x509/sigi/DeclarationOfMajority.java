/*
 * Models a CHOICE among three forms of age declaration, where the element's own tag selects the
 * alternative, so decode and encode replace the usual inner methods and write no enclosing
 * wrapper. myType holds the alternative index and myValue the matching ASN.1 object; every setter
 * changes both together, and the typed getters return null or 0 when a different alternative is
 * held. encode computes the tag from myType, and decode takes myType from the low byte of the tag,
 * so these two mappings must stay in step.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.Date;

public class DeclarationOfMajority
    extends AsnObject
{
  protected int myType;
  protected AsnObject myValue;

  /**
   * These indices also form the low byte of the tag, and they index theNames for toString.
   */
  public final static int theNotYoungerThan  = 0;
  public final static int theFullAgeAtCountry = 1;
  public final static int theDateOfBirth     = 2;

  public static final String [] theNames =
  {"NotYoungerThan", "FullAgeAtCountry", "DateOfBirth"};

  public DeclarationOfMajority()
  {
    super(0);
  }
  public DeclarationOfMajority(byte[] buf) throws AsnException
  {
    super(0);
    decode(new DerDecode(buf));
  }
  public DeclarationOfMajority(int notYoungerThan) {
    super(0);
    setNotYoungerThan(notYoungerThan);
  }
  public DeclarationOfMajority(FullAgeAtCountry fullAgeAtCountry)
  {
    super(0);
    myType  = theFullAgeAtCountry;
    myValue = fullAgeAtCountry;
  }
  public DeclarationOfMajority(Date dateOfBirth)
  {
    super(0);
    setDateOfBirth(dateOfBirth);
  }

  public void decode(DerDecode dd)
      throws AsnException
  {
    // this is an replacement for decodeInner, since the tag is already the choice
    myTag           = dd.tag();
    // The low byte gives the alternative index; for example, a tag of 1342177281 yields 1, which
    // is theFullAgeAtCountry.
    myType          = myTag & 0xff;
    switch (myTag) {
      case 1073741824:
        myValue = new AsnEnumInteger();
        break;
      case 1073741826:
        myValue = new AsnGeneralizedTime();
        break;
      case 1342177281:
        myValue = new FullAgeAtCountry();
        break;
      default:
        // An unrecognised tag is kept as a raw AsnAny, so decoding still succeeds, and encode
        // throws only when the tag's low byte falls outside 0 to 2.
        myValue = new AsnAny();
    }
    myValue.decodeEx(dd, myTag);
  }

  public int encode(DerEncode de)
      throws AsnException
  {
    // this is an replacement for encodeInner, since the tag is already the choice
    // allow implicit coding
    int constructed = 0;
    switch (myType) {
      case theFullAgeAtCountry:
        constructed = 268435456;
        // fall through
      case theNotYoungerThan:
        // fall through
      case theDateOfBirth:
        // no action
        break;
      default:
        throw new AsnException("Invalid type (" + myType + ") in DeclarationOfMajority");
    }
    // Worked example: theFullAgeAtCountry gives 1073741824 + 268435456 + 1 = 1342177281 and
    // theDateOfBirth gives 1073741824 + 2 = 1073741826, the same values that decode switches on.
    return myValue.encodeEx(de, 1073741824 + constructed + myType);
  }

  public Date getDateOfBirth()
  {
    Date d = null;
    if (myType == theDateOfBirth) {
      d = ((AsnTime)myValue).getTime();
    }
    return d;
  }

  public FullAgeAtCountry getFullAgeAtCountry()
  {
    FullAgeAtCountry fa = null;
    if (myType == theFullAgeAtCountry) {
      fa = (FullAgeAtCountry)myValue;
    }
    return fa;
  }

  public int getNotYoungerThan()
  {
    int notYoungerThan = 0;
    if (myType == theNotYoungerThan) {
      notYoungerThan = ((AsnEnumInteger)myValue).getInt();
    }
    return notYoungerThan;
  }

  public int getType() {
    return myType;
  }

  public AsnObject getValueObject() {
    return myValue;
  }

  public void setDateOfBirth(Date dateOfBirth) {
    myType          = theDateOfBirth;
    AsnGeneralizedTime dob = new AsnGeneralizedTime();
    dob.setPrecision(14);
    dob.setTime(dateOfBirth);
    myValue = dob;
  }

  public void setFullAgeAtCountry(FullAgeAtCountry fullAgeAtCountry) {
    myType          = theFullAgeAtCountry;
    myValue         = fullAgeAtCountry;
  }

  public void setNotYoungerThan(int notYoungerThan) {
    myType       = theNotYoungerThan;
    myValue      = new AsnEnumInteger(notYoungerThan);
  }

  public String toString() {
    String s;
    if (myType < theNames.length) {
      s = theNames[myType] + "=" + myValue;
    } else {
      s = "[" + myType + "]=" + myValue;
    }
    return s;
  }
}
