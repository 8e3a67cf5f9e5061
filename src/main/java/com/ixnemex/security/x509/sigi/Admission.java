/*
 * Models an admission as a DER SEQUENCE holding an optional admission authority name, followed by
 * a mandatory sequence of AdmissionInfo entries. Decoding and encoding walk the two parts in the
 * same order, so the optional authority must come first on the wire. The getters and setters swap
 * the held objects, and the array getter fills a new array.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.GeneralName;

public class Admission extends AsnObject {

  protected GeneralName myAdmissionAuthority;
  protected AsnArray<AdmissionInfo> myAdmissionInfos;

  public Admission() {
    super(Asn.theTagSequence);
  }

  public Admission(byte[] buf) throws AsnException {
    super(Asn.theTagSequence);
    decode(new DerDecode(buf));
  }

  public Admission(GeneralName admissionAuthority, AdmissionInfo[] admissionInfos) {
    super(Asn.theTagSequence);
    myAdmissionAuthority = admissionAuthority;
    myAdmissionInfos = new AsnArray<AdmissionInfo>(admissionInfos, Asn.theTagSequence);
  }

  /**
   * The authority is optional: any first element whose tag is not the sequence tag is taken as the
   * authority name, so a leading sequence is read as the info list instead.
   */
  public void decodeInner(DerDecode decoder) throws AsnException {
    if (!decoder.isTag(Asn.theTagSequence)) {
      myAdmissionAuthority = new GeneralName(decoder);
    }
    myAdmissionInfos = new AsnArray<AdmissionInfo>(decoder, AdmissionInfo.class, Asn.theTagSequence);
  }

  public int encodeInner(DerEncode encoder) throws AsnException {
    int l = 0;
    if (null != myAdmissionAuthority) {
      l += myAdmissionAuthority.encode(encoder);
    }
    // The info list is written with no null check, so it must have been set or decoded before
    // encoding; only the authority may be left null.
    l += myAdmissionInfos.encode(encoder);
    return l;
  }

  public GeneralName getAdmissionAuthority() {
    return myAdmissionAuthority;
  }

  /**
   * Returns null rather than an empty array when no infos are held, so callers must check for
   * null.
   */
  public AdmissionInfo[] getAdmissionInfos() {
    if (null == myAdmissionInfos || 0 == myAdmissionInfos.size()) {
      return null;
    }
    AdmissionInfo[] mi = new AdmissionInfo[myAdmissionInfos.size()];
    myAdmissionInfos.copyInto(mi);
    return mi;
  }

  public void setAdmissionAuthority(GeneralName admissionAuthority) {
    myAdmissionAuthority = admissionAuthority;
  }

  public void setAdmissionInfos(AdmissionInfo[] admissionInfos) {
    myAdmissionInfos = new AsnArray<AdmissionInfo>(admissionInfos, Asn.theTagSequence);
  }

  public String toString() {
    return "AdmissionAuthority=" + myAdmissionAuthority
        + ",\n AdmissionInfos=" + myAdmissionInfos;
  }
}
