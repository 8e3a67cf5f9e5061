package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.util.Locale;

/**
 * Class representing parameters for a PBKDF2 Key Derivation Function.
 * 
 * The following ASN.1 representation is supported
 * <pre>
 * PBKDF2-params ::= SEQUENCE {
 *     salt OCTET STRING,
 *     iterationCount INTEGER (1..MAX),
 *     keyLength INTEGER (1..MAX)
 *         OPTIONAL,
 *     prf AlgorithmIdentifier {{PBKDF2-PRFs}} DEFAULT algid-hmacWithSHA1
 * }
 * </pre>
 * The otherSource salt choice is not supported.
 */
public class Pbkdf2Params extends AsnObject {
  private AsnOctetString salt;
  private AsnEnumInteger iterationCount;
  private AsnEnumInteger keyLength;
  private AlgorithmId prf;
  
  /**
   * Constructor
   */
  public Pbkdf2Params() {
    super(Asn.theTagSequence);
  }
  
  /**
   * Constructor
   * 
   * @param salt           OCTET STRING containing a random salt for deriving the key,
   * @param iterationCount Iteration count.
   * @param keyLength      Key length. Zero indicate key length determined from the algorithm.
   * @param prf            OID for the pseudorandom function. null is <code>Oid.theHmacSha1</code>.
   */
  public Pbkdf2Params(byte[] salt, int iterationCount, int keyLength, AsnObjectIdentifier prf) {
    // A keyLength of 0 and a null prf both leave their fields null, so neither is written when
    // encoding.
    super(Asn.theTagSequence);
    setSalt(salt);
    setIterationCount(iterationCount);
    setKeyLength(keyLength);
    setPrfOid(prf);
  }
  
  /**
   * Constructor using a byte array.
   * 
   * @param encoded               Byte array holding the DER encoded parameters for a PBKDF2 key derivation 
   *                              function.
   * @throws AsnException         If there is an error in the ASN.1 data.
   */
  public Pbkdf2Params(byte[] encoded) throws AsnException {
    super(Asn.theTagSequence);
    DerDecode asn = new DerDecode(encoded);
    decode(asn);
  }

  @Override
  public void decodeInner(DerDecode decoder) throws AsnException {
    // If the first element carries the same tag this class passes to super, it is the otherSource
    // choice and is rejected. A salt is accepted only as an OCTET STRING.
    if (decoder.isTag(Asn.theTagSequence)) {
      throw new AsnException("Not supported: " + "otherSource" + " AlgorithmIdentifier {{PBKDF2-SaltSources}}");
    }
    this.salt = new AsnOctetString(decoder);
    this.iterationCount = new AsnEnumInteger(decoder);
    // keyLength is taken only when the next element carries tag 2. Otherwise the next element, if
    // any, is treated as the prf.
    if (decoder.isTag(2)) {
      this.keyLength = new AsnEnumInteger(decoder);
    }
    if (decoder.isTag(Asn.theTagSequence)) {
      this.prf = new AlgorithmId(decoder);
    }
  }

  @Override
  public int encodeInner(DerEncode encoder) throws AsnException {
    int l = 0;
    l += this.salt.encode(encoder);
    l += this.iterationCount.encode(encoder);
    // keyLength 0 and an HMAC-SHA1 prf are omitted, since the schema makes keyLength optional and
    // HMAC-SHA1 the DEFAULT. An explicitly decoded HMAC-SHA1 prf is therefore dropped on
    // re-encoding, yet getPrfOid still reports the same OID.
    if (this.keyLength != null && this.keyLength.getInt() != 0) {
      l += this.keyLength.encode(encoder);
    }
    if (this.prf != null && !Oid.theHmacSha1.equals(this.prf.getOid())) {
      l += this.prf.encode(encoder);
    }
    return l;
  }

  /**
   * Returns the iteration count.
   * 
   * @return iteration count.
   */
  public int getIterationCount() {
    // Returns 0 when unset. The schema requires at least 1, so 0 means no count is held.
    return this.iterationCount != null ? this.iterationCount.getInt() : 0;
  }
  
  /**
   * Returns the key length.
   * 
   * @return key length > 0 if known or zero indicating that the key length is determined from the algorithm.
   */
  public int getKeyLength() {
    // Returns 0 when absent, which callers take as "length set by the algorithm".
    return this.keyLength != null ? this.keyLength.getInt() : 0;
  }

  /**
   * Returns the OID for the pseudorandom function.
   * 
   * @return PRF OID.
   */
  public AsnObjectIdentifier getPrfOid() {
    // An absent prf reports HMAC-SHA1, the schema DEFAULT.
    return this.prf != null ? this.prf.getOid() : Oid.theHmacSha1;
  }
  
  /**
   * Returns the salt.
   * 
   * @return salt.
   */
  public byte[] getSalt() {
    return this.salt != null ? this.salt.getValue() : null;
  }

  /**
   * Sets the iteration count.
   * 
   * @param iterationCount Iteration count.
   */
  public void setIterationCount(int iterationCount) {
    this. iterationCount = new AsnEnumInteger(iterationCount);
  }
  
  /**
   * Sets the key length.
   * 
   * @param keyLength Key length > 0 if known or zero indicating that the key length is determined from the algorithm.
   */
  public void setKeyLength(int keyLength) {
    // A value of 0 clears the field so the encoding omits it. Any other value, including a
    // negative one, is stored as given.
    this. keyLength = keyLength != 0 ? new AsnEnumInteger(keyLength) : null;
  }
  
  /**
   * Sets OID for the pseudorandom function.
   * 
   * @param prf PRF OID. null is theHmacSha1.
   */
  public void setPrfOid(AsnObjectIdentifier prf) {
    // null clears the prf; getPrfOid then reports HMAC-SHA1 and the encoding omits it.
    this.prf = prf != null ? new AlgorithmId(prf) : null;
  }
  
  /**
   * Sets the salt.
   * 
   * @param salt Salt.
   */
  public void setSalt(byte[] salt) {
    this.salt = new AsnOctetString(salt);
  }
  
  /**
   * Returns the object as a human readable string according to the following format:
   * 
   * <code>{salt=<i>s</i>,
   * iterationCount=<i>c</i>,
   * keyLength=<i>k</i>,
   * prf=<i>p</i>}</code>
   * 
   * @return the object as a human readable string.
   */
  @Override
  public String toString() {
    return String.format(Locale.ENGLISH, "{salt=%s,\r\n iterationCount=%s, keyLength=%s, prf=%s}", salt, iterationCount, keyLength, prf);
  }
}
