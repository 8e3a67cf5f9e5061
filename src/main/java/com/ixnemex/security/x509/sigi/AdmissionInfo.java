/*
 * Models one admission entry as a DER SEQUENCE with two optional, explicitly tagged parts, an
 * admission authority name and a naming authority, followed by a mandatory sequence of
 * ProfessionInfo entries. decodeInner and encodeInner use the same tag constant for each optional
 * part, so the two must be changed together or round trips break. An optional part is written only
 * when its field is non-null, and the profession info getter copies the held list into a new
 * array.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.GeneralName;

public class AdmissionInfo
    extends AsnObject
{
  protected GeneralName      myAdmissionAuthority;
  protected NamingAuthority  myNamingAuthority;
  protected AsnArray<ProfessionInfo> myProfessionInfos;

  public AdmissionInfo() {
    super(Asn.theTagSequence);
  }
  public AdmissionInfo(DerDecode dd) throws AsnException {
    super(Asn.theTagSequence);
    decode(dd);
  }
  public AdmissionInfo(GeneralName admissionAuthority,
                       NamingAuthority namingAuthority,
                       ProfessionInfo[] professionInfos)
  {
    super(Asn.theTagSequence);
    myAdmissionAuthority    = admissionAuthority;
    myNamingAuthority       = namingAuthority;
    myProfessionInfos       = new AsnArray<ProfessionInfo>(professionInfos, Asn.theTagSequence);
  }

  public void decodeInner(DerDecode dd)
      throws AsnException
  {
    // Each optional part is read only when the next element carries its tag, and the order
    // matters: the authority tag is tried before the naming authority tag, matching the order
    // encodeInner writes them.
    if (dd.isTag(1342177280)) {
      myAdmissionAuthority = new GeneralName();
      myAdmissionAuthority.decodeExplicit(dd, 1342177280);
    }
    if (dd.isTag(1342177281)) {
      myNamingAuthority = new NamingAuthority();
      myNamingAuthority.decodeExplicit(dd, 1342177281);
    }
    // The profession infos are mandatory and are read last, after both optional parts have been
    // consumed or skipped.
    myProfessionInfos       = new AsnArray<ProfessionInfo>(dd, ProfessionInfo.class, Asn.theTagSequence);
  }
  public int encodeInner(DerEncode de)
      throws AsnException
  {
    int l = 0;
    if (null != myAdmissionAuthority) {
      l += myAdmissionAuthority.encodeExplicit(de, 1342177280);
    }
    if (null != myNamingAuthority ) {
      l += myNamingAuthority.encodeExplicit(de, 1342177281);
    }
    l += myProfessionInfos.encode(de);
    return l;
  }

  public GeneralName getAdmissionAuthority() {
    return myAdmissionAuthority;
  }
  public NamingAuthority getNamingAuthority() {
    return myNamingAuthority;
  }
  /**
   * An unset or empty list yields null, not a zero-length array.
   */
  public ProfessionInfo[] getProfessionInfos() {
    if (null == myProfessionInfos || 0 == myProfessionInfos.size()) {
      return null;
    }
    ProfessionInfo[] pi = new ProfessionInfo[myProfessionInfos.size()];
    myProfessionInfos.copyInto(pi);
    return pi;
  }
  public void setAdmissionAuthority(GeneralName gn) {
    myAdmissionAuthority = gn;
  }
  public void setNamingAuthority(NamingAuthority na) {
    myNamingAuthority = na;
  }
  public void setProfessionInfos(ProfessionInfo[] professionInfos) {
    myProfessionInfos = new AsnArray<ProfessionInfo>(professionInfos, Asn.theTagSequence);
  }
  public String toString() {
    return "AdmissionAuthority=" + myAdmissionAuthority + ",\n"
           + "  NamingAuthority=" + myNamingAuthority + ",\n"
           + "  ProfessionInfos=" + myProfessionInfos;
  }
}
