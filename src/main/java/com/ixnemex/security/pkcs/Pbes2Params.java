package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class representing parameters for a PBES2 encryption scheme.
 * 
 * The following ASN.1 representation is supported
 * <pre>
 * PBES2-params ::= SEQUENCE {
 *     keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
 *     encryptionScheme AlgorithmIdentifier {{PBES2-Encs}}
 * }
 * </pre>
 */
public class Pbes2Params extends AsnObject {
  // Maps the supported cipher OIDs to the cipher part of the PBE algorithm name.
  private static final Map<AsnObjectIdentifier, String> theCipherAlgNames;
  
  static {
    // Create the static map
    theCipherAlgNames = new HashMap<AsnObjectIdentifier, String>();
    // Only these three ciphers are mapped. getPbeAlgorithmName throws for any other encryption
    // scheme OID, so a new cipher needs an entry here.
    theCipherAlgNames.put(Oid.theAes128_CBC_PAD, "AES_128");
    theCipherAlgNames.put(Oid.theAes192_CBC_PAD, "AES_192");
    theCipherAlgNames.put(Oid.theAes256_CBC_PAD, "AES_256");
  }
  
  private AlgorithmId keyDerivationFunc;
  private AlgorithmId encryptionScheme;
  
  /**
   * Constructor
   */
  public Pbes2Params() {
    super(Asn.theTagSequence);
  }
  
  /**
   * Constructor
   * 
   * @param keyDerivationFunc An AlgorithmId object holding the key derivation function to use for the PBE key.
   * @param encryptionScheme  An AlgorithmId object holding the encryption scheme OID and its parameters.
   */
  public Pbes2Params(AlgorithmId keyDerivationFunc, AlgorithmId encryptionScheme) {
    super(Asn.theTagSequence);
    this.keyDerivationFunc = keyDerivationFunc;
    this.encryptionScheme = encryptionScheme;
  }
  
  /**
   * Constructor using a byte array.
   * 
   * @param encoded               Byte array holding the DER encoded parameters for a PBES2 encryption scheme.
   * @throws AsnException         If there is an error in the ASN.1 data.
   */
  public Pbes2Params(byte[] encoded) throws AsnException {
    super(Asn.theTagSequence);
    DerDecode asn = new DerDecode(encoded);
    decode(asn);
  }

  @Override
  public void decodeInner(DerDecode decoder) throws AsnException {
    this.keyDerivationFunc = new AlgorithmId(decoder);
    this.encryptionScheme = new AlgorithmId(decoder);
  }

  @Override
  public int encodeInner(DerEncode encoder) throws AsnException {
    int l = 0;
    // No defaults are applied here, so both fields must be set. The getters store their defaults
    // into the fields, so calling them before encoding makes those defaults part of the output.
    l += this.keyDerivationFunc.encode(encoder);
    l += this.encryptionScheme.encode(encoder);
    return l;
  }

  /**
   * Returns the encryptionScheme as an AlgorithmId.
   * 
   * If encryptionScheme is not set, then AES-128-CBC is assumed.
   * 
   * @return the encryptionScheme as an AlgorithmId object.
   */
  public AlgorithmId getEncryptionScheme() {
    // The default is stored, not just returned. After this call, encodeInner writes AES-128-CBC.
    if (this.encryptionScheme == null) {
      this.encryptionScheme = new AlgorithmId(Oid.theAes128_CBC_PAD);
    }
    return this.encryptionScheme;
  }

  /**
   * Returns the keyDerivationFunc as an AlgorithmId.
   * 
   * If keyDerivationFunc is not set, then PBKDF2 is assumed.
   * 
   * @return the keyDerivationFunc as an AlgorithmId object.
   */
  public AlgorithmId getKeyDerivationFunc() {
    // As with the encryption scheme, the PBKDF2 default is stored and will be encoded.
    if (this.keyDerivationFunc == null) {
      this.keyDerivationFunc = new AlgorithmId(Oid.thePBKDF2);
    }
    return this.keyDerivationFunc;
  }
  
  /**
   * Returns the PBE algorithm name for the keyDerivationFunc and encryptionScheme params of PBES2.
   * 
   * The name is built from the name of the PBKDF2 pseudorandom function and the cipher of the encryption scheme,
   * which may be AES-128, AES-192 or AES-256 in CBC mode.
   * 
   * @return the PBE algorithm name in the form "PBEWith&lt;prf&gt;And&lt;cipher&gt;".
   *
   * @throws NoSuchAlgorithmException if <code>keyDerivationFunc</code> is not PBKDF2 or the encryptionScheme is 
   * invalid.
   */
  public String getPbeAlgorithmName() throws NoSuchAlgorithmException {
    // The raw field is checked rather than the getter, so an unset KDF is rejected here instead of
    // defaulting to PBKDF2.
    if (this.keyDerivationFunc == null || !Oid.thePBKDF2.equals(this.keyDerivationFunc.getOid())) {
      throw new NoSuchAlgorithmException(String.format(Locale.ENGLISH, "Invalid keyDerivationFunc: %s", keyDerivationFunc));
    }
    // An unset encryption scheme or an unmapped OID both yield null and are rejected. This method
    // does not apply the AES-128 default.
    String esName = (this.encryptionScheme != null) ? theCipherAlgNames.get(this.encryptionScheme.getOid()) : null;
    if (esName == null) {
      throw new NoSuchAlgorithmException(String.format(Locale.ENGLISH, "Invalid encryptionScheme: %s", encryptionScheme));
    }
    // Assumes the KDF parameter is a Pbkdf2Params. Another type throws ClassCastException, and a
    // null parameter fails at getPrfOid.
    Pbkdf2Params pbkdf2ps = (Pbkdf2Params)this.keyDerivationFunc.getParameter();
    AsnObjectIdentifier prf = pbkdf2ps.getPrfOid();
    // Example: if prf.getName() returns HmacSHA256 and the scheme is AES-256-CBC, the result is
    // PBEWithHmacSHA256AndAES_256. An absent PRF reads as HMAC-SHA1 through getPrfOid.
    return String.format(Locale.ENGLISH, "PBEWith%sAnd%s", prf.getName(), esName);
  }

  /**
   * Sets the encryptionScheme as an AlgorithmId.
   * 
   * @param encryptionScheme the encryptionScheme as an AlgorithmId.
   */
  public void setEncryptionScheme(AlgorithmId encryptionScheme) {
    this.encryptionScheme = encryptionScheme;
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
   * Returns the object as a human readable string according to the following format:
   * 
   * <code>{keyDerivationFunc=<i>f</i>,
   * encryptionScheme=<i>e</i>}</code>
   * 
   * @return the object as a human readable string.
   */
  @Override
  public String toString() {
    return String.format(Locale.ENGLISH, "{keyDerivationFunc=%s,\r\n encryptionScheme=%s}", keyDerivationFunc, encryptionScheme);
  }
}
