/*
 * Pairs a hash algorithm identifier with the hash value it produced and encodes the two as a DER
 * sequence, algorithm first.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.x509.AlgorithmId;

public class MessageImprint extends AsnObject {	

  AlgorithmId hashAlgorithm;
  AsnOctetString hashedMessage;

  public MessageImprint() {
	  super(Asn.theTagSequence);
  }

  public MessageImprint(DerDecode decoder) throws AsnException {
	  this();
	  decode(decoder);
  }

  public void setHashAlgorithm(AlgorithmId hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }

  public AlgorithmId getHashAlgorithm() {
    return (hashAlgorithm);
  }

  public void setHashedMessage(byte[] value) {
    hashedMessage = new AsnOctetString(value);
  }

  /**
   * Throws a NullPointerException until setHashedMessage or decoding has filled hashedMessage.
   */
  public byte[] getHashedMessage() {
    return hashedMessage.getValue();
  }

  public void decodeInner(DerDecode decoder) throws AsnException {
	  // Both fields are mandatory and read in sequence order, algorithm first, so no tag check is
	  // made before either.
	  hashAlgorithm = new AlgorithmId(decoder);
	  hashedMessage = new AsnOctetString(decoder);
  }

  public int encodeInner(DerEncode encoder) throws AsnException {
    int length = 0;

    // Neither field is null-checked, so both must be set before encoding; toString has the same
    // need.
    length += hashAlgorithm.encode(encoder);  
    length += hashedMessage.encode(encoder);
    return length;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Message Imprint: ");

    sb.append("DigestAlgorithm: " + hashAlgorithm.toString());
    sb.append(", Hashed Message: " + HexConv.toHexString(getHashedMessage()));
    sb.append("\n");
    return sb.toString();
  }

}
