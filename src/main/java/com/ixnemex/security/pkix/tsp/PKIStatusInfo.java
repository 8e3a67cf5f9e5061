/*
 * Groups a PKIStatus with an optional free-text explanation and an optional PKIFailureInfo bit
 * string, and encodes them as a DER sequence in that order.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.pkix.cmp.PKIFreeText;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class PKIStatusInfo extends AsnObject {
  
	private PKIStatus status;
	private	PKIFreeText statusString;
	private PKIFailureInfo failureInfo;
	
  public PKIStatusInfo() {
	  super(Asn.theTagSequence);
  }

  public PKIStatusInfo(DerDecode decoder) throws AsnException {
  	this();
  	decode(decoder);
  }

  public void setPKIStatus(PKIStatus status) {
    this.status = status;
  }

  public PKIStatus getPKIStatus() {
	  return (status);
  }

  public void setPKIFreeText(PKIFreeText freeText) {
	  this.statusString = freeText;
  }

  public PKIFreeText getPKIFreeText() {
	  return (statusString);
  }
  
  public void setPKIFailureInfo(PKIFailureInfo failureInfo) {
	  this.failureInfo = failureInfo;
  }

  public PKIFailureInfo getPKIFailureInfo() {
	  return (failureInfo);
  }

  public void decodeInner(DerDecode decoder) throws AsnException {
	  status = new PKIStatus(decoder);
	  // The status is read unconditionally; the two optional parts are recognized only by their
	  // universal tags (sequence for the text, bit string for the failure info), so they are only
	  // picked up in this order.
	  if (decoder.isTag(Asn.theTagSequence)) {
		  statusString = new PKIFreeText(decoder);
	  }
	  if (decoder.isTag(Asn.theTagBitString)) {
		  failureInfo = new PKIFailureInfo(decoder);
	  }
  }

  public int encodeInner(DerEncode encoder) throws AsnException {
    int length = 0;

    // status has no null check, so it must be set before encoding, and before toString as well.
    length += status.encode(encoder);
    if (null != statusString) {
      length += statusString.encode(encoder);      
    }
    if (null != failureInfo) {
        length += failureInfo.encode(encoder);      
      }
    return length;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("PKIStatusInfo: ");

    sb.append(status.toString());
    // The instanceof test here serves as a null check.
    if (statusString instanceof PKIFreeText) {
      sb.append(statusString.toString());
    }
    if (failureInfo instanceof PKIFailureInfo) {
        sb.append(failureInfo.toString());
      }
    sb.append("\n");
    return sb.toString();
  }

}
