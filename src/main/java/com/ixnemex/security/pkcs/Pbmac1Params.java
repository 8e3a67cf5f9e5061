package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;

import java.util.Locale;

/**
 * PBMAC1 Parameters.
 * 
 * The following ASN.1 representation is supported
 * <pre>
 * PBMAC1-params ::= SEQUENCE {
 *         keyDerivationFunc AlgorithmIdentifier {{PBMAC1-KDFs}}, 
 *         messageAuthScheme AlgorithmIdentifier {{PBMAC1-MACs}}
 * }
 * </pre>
 */
public class Pbmac1Params extends AsnObject {
  /**
   * Unlike Pbes2Params, neither field has a default. Both must be set before encoding.
   */
  private AlgorithmId keyDerivationFunc;
  private AlgorithmId messageAuthScheme;
  
  /**
   * Constructor
   */
  public Pbmac1Params() {
    // Both fields stay null until set or decoded.
    super(Asn.theTagSequence);
  }
  
  /**
   * Constructor
   * 
   * @param keyDerivationFunc An AlgorithmId object holding the key derivation function to use for the PBMAC1 key.
   * @param messageAuthScheme An AlgorithmId object holding the message authentication scheme.
   */
  public Pbmac1Params(AlgorithmId keyDerivationFunc, AlgorithmId messageAuthScheme) {
    super(Asn.theTagSequence);
    this.keyDerivationFunc = keyDerivationFunc;
    this.messageAuthScheme = messageAuthScheme;
  }
  
  /**
   * Constructor using a byte array.
   * 
   * @param encoded               Byte array holding the DER encoded PBMAC1 parameters.
   * @throws AsnException         If there is an error in the ASN.1 data.
   */
  public Pbmac1Params(byte[] encoded) throws AsnException {
    super(Asn.theTagSequence);
    DerDecode asn = new DerDecode(encoded);
    decode(asn);
  }

  @Override
  public void decodeInner(DerDecode decoder) throws AsnException {
    // Both algorithm identifiers are required, read in schema order: KDF first, then MAC.
    this.keyDerivationFunc = new AlgorithmId(decoder);
    this.messageAuthScheme = new AlgorithmId(decoder);
  }

  @Override
  public int encodeInner(DerEncode encoder) throws AsnException {
    int l = 0;
    // A null field throws NullPointerException here; nothing is filled in.
    l += this.keyDerivationFunc.encode(encoder);
    l += this.messageAuthScheme.encode(encoder);
    return l;
  }

  /**
   * Returns the keyDerivationFunc as an AlgorithmId.
   * 
   * There is no default KDF for PBMAC1.
   * 
   * @return the keyDerivationFunc as an AlgorithmId object.
   */
  public AlgorithmId getKeyDerivationFunc() {
    // Returns null when unset; no default is applied.
    return this.keyDerivationFunc;
  }

  /**
   * Returns the messageAuthScheme as an AlgorithmId.
   * 
   * There is no default MAC for PBMAC1.
   * 
   * @return the messageAuthScheme as an AlgorithmId object.
   */
  public AlgorithmId getMessageAuthScheme() {
    // Returns null when unset; no default is applied.
    return this.messageAuthScheme;
  }

  /**
   * Sets the keyDerivationFunc as an AlgorithmId.
   * 
   * @param keyDerivationFunc the keyDerivationFunc as an AlgorithmId.
   */
  public void setKeyDerivationFunc(AlgorithmId keyDerivationFunc) {
    this.keyDerivationFunc = keyDerivationFunc;
  }
  
  /**
   * Sets the messageAuthScheme as an AlgorithmId.
   * 
   * @param messageAuthScheme the messageAuthScheme as an AlgorithmId.
   */
  public void setMessageAuthScheme(AlgorithmId messageAuthScheme) {
    this.messageAuthScheme = messageAuthScheme;
  }
  
  /**
   * Returns the object as a human readable string according to the following format:
   * 
   * <code>{keyDerivationFunc=<i>f</i>,
   * messageAuthScheme=<i>m</i>}</code>
   * 
   * @return the object as a human readable string.
   */
  @Override
  public String toString() {
    // Unset fields print as "null".
    return String.format(Locale.ENGLISH, "{keyDerivationFunc=%s,\r\n messageAuthScheme=%s}", keyDerivationFunc, messageAuthScheme);
  }
}
