package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.EcParameters;

/**
 * Class representing a ECPrivateKey structure. 
 * 
 * An Eliptic Curve private key is using the following format:
 * <pre>
 * ECPrivateKey ::= SEQUENCE {
 *        version        INTEGER { ecPrivkeyVer1(1) } (ecPrivkeyVer1),
 *        privateKey     OCTET STRING,
 *        parameters [0] ECParameters OPTIONAL,
 *        publicKey  [1] BIT STRING OPTIONAL
 *      }
 * </pre>
 */
public class EcPrivateKey extends AsnObject {
  private AsnEnumInteger version;
  private AsnOctetString privateKey;
  private EcParameters ecParameters;
  private AsnBitString publicKey;

  private static final int ecPrivkeyVer1 = 1;

  /**
   * Constructor
   * 
   * @param privateKey  Value of the private key as an OCTET STRING.
   * @param parameters  Parameters for the curve.
   * @param publicKey   Value of the public key as a BIT STRING.
   */
  public EcPrivateKey(AsnOctetString privateKey, EcParameters parameters, AsnBitString publicKey){
    // The version is left null here and becomes ecPrivkeyVer1 (1) when the key is first encoded.
    super(Asn.theTagSequence);
    this.privateKey = privateKey;
    this.ecParameters = parameters;
    this.publicKey = publicKey;
  }
  
  /**
   * Constructor using a byte array.
   * 
   * @param encoded               Byte array holding the DER encoded EC private key.
   * @throws AsnException         If there is an error in the ASN.1 data.
   */
  public EcPrivateKey(byte[] encoded) throws AsnException {
    super(Asn.theTagSequence);
    DerDecode asn = new DerDecode(encoded);
    decode(asn);
  }

  @Override
  public void decodeInner(DerDecode decoder) throws AsnException {
    // The decoded version is kept as read and re-encoded unchanged, because encodeInner fills in
    // the default only when the field is null.
    this.version = new AsnEnumInteger(decoder);
    this.privateKey = new AsnOctetString(decoder);
    
    // Each optional element is recognised by its explicit tag. Parameters must be checked before
    // the public key because they come first in the sequence.
    if (decoder.isTag(1342177280)) {
      this.ecParameters = new EcParameters();
      this.ecParameters.decodeExplicit(decoder, 1342177280);
    }
    
    if (decoder.isTag(1342177281)) {
      this.publicKey = new AsnBitString();
      this.publicKey.decodeExplicit(decoder, 1342177281);
    }
  }

  @Override
  public int encodeInner(DerEncode encoder) throws AsnException {
    // The private key must be set. Optional parameters and public key are written only when
    // non-null, mirroring decodeInner, so a decoded key re-encodes with the same elements.
    int l = 0;
    if (this.version == null) {
      this.version = new AsnEnumInteger(ecPrivkeyVer1);
    }
    l += this.version.encode(encoder);
    l += this.privateKey.encode(encoder);
    if (this.ecParameters != null) {
      l += this.ecParameters.encodeExplicit(encoder, 1342177280);
    }
    if (this.publicKey != null) {
      l += this.publicKey.encodeExplicit(encoder, 1342177281);
    }
    return l;
  }
  
  /**
   * Returns the ECParameters included in the object.
   * 
   * @return the parameters as an EcParameters object. Null if the parameters object is not included.
   */
  public EcParameters getParameters() { 
    return ecParameters; 
  }
  
  /**
   * Returns the private key value as an OCTET STRING
   * 
   * @return the private key as an AsnOctecString object.
   */
  public AsnOctetString getPrivateKey() { 
    return this.privateKey; 
  }
  
  /**
   * Returns the public key value as a BIT STRING
   * 
   * @return the public key as an AsnBitString object. Null if the public key object is not included.
   */
  public AsnBitString getPublicKey() { 
    return publicKey; 
  }
  
  /**
   * Sets the parameters object.
   * 
   * @param parameters parameters as an EcParameters object.
   */
  public void setParameters(EcParameters parameters) { 
    this.ecParameters = parameters; 
  }
  
  /**
   * Sets the private key value as an OCTET STRING.
   * 
   * @param privateKey private key as an AsnOctetString object.
   */
  public void setPrivateKey(AsnOctetString privateKey) { 
    this.privateKey = privateKey; 
  }
  
  /**
   * Sets the public key value as a BIT STRING.
   * 
   * @param publicKey public key as an AsnBitString object.
   */
  public void setPublicKey(AsnBitString publicKey) { 
    this.publicKey = publicKey; 
  }
  
  /**
   * Returns the object as a human readable string according to the following format:
   * 
   * <code>{version=<i>v</i>,
   * privateKey=<i>k</i>,
   * parameters=<i>p</i>,
   * publicKey=<i>h</i>}</code>
   * 
   * @return the object as a human readable string.
   */
  @Override
  public String toString() {
    // Fields that are absent print as "null", because string concatenation converts null
    // references that way.
    return "{version=" + this.version + ",\r\n"
        + " privateKey=" + this.privateKey + ",\r\n"
        + " parameters=" + this.ecParameters + ",\r\n"
        + " publicKey=" + this.publicKey + "}";
  }
}
