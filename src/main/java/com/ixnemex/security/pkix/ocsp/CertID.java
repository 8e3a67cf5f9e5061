package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Rfc1779;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/** CertID Object
**/
public class CertID extends AsnObject implements AsnArrayElem
{
  /**
   * Shared by every instance that does not choose another algorithm. With SHA-1, both stored
   * hashes are 20 bytes.
   */
  protected static AlgorithmId theDefaultHashAlgorithm =
      new AlgorithmId(Oid.getOid(
        "SHA-1"));
  protected AlgorithmId myHashAlgorithm = theDefaultHashAlgorithm;
  protected AsnOctetString myIssuerNameHash;
  protected AsnOctetString myIssuerKeyHash;
  protected AsnInteger mySerialNumber;

  /** Construct an empty CertID object.
   */
  public CertID() {
    super(Asn.theTagSequence);
  }

  /** Constructor that accepts an encoded value.
   * @param    value     The encoded representation of the object to read.
   */
  protected CertID(byte[] value) throws AsnException {
    this(new DerDecode(value));
  }

  /** Constructor which parses and decodes a CertID from the stream.
  ** @param   decoder   Contains the encoded representation to read.
  **/
  public CertID(DerDecode decoder) throws AsnException {
    this();
    decode(decoder);
  }

  /** Create a certificate ID from the supplied parts.
  ** @param   issuer         The name of the certificate issuer
  ** @param   issuerKey      The encoded public key info of the issuer.
  ** @param   subjectSerial  The certificate's reference number.
  ** @exception  AsnException Decoding exceptions.
  **/
  public CertID(String issuer, byte [] issuerKey, BigInteger subjectSerial)
      throws AsnException {
    // The issuer string is parsed as an RFC 1779 name, and the key bytes are hashed rather than
    // taken as a hash.
    this(Rfc1779.toDn(issuer), issuerKey, subjectSerial,
      theDefaultHashAlgorithm, false);
  }

  /** Create a CertID from a subject serial number and the issuer's certificate.
  ** Make it use the default hash technique.
  ** @param  issuer          The certificate of the signer of the
  **                         corresponding X509 certificate.
  ** @param  subjectSerial   The subject certificate's serial number.
  ** @exception AsnException if hashing or decoding fails
  **/
  public CertID(X509Certificate issuer, BigInteger subjectSerial)
      throws AsnException {
    this(issuer, subjectSerial, null);
  }

  /** Create a CertID from the supplied parts.
  ** @param issuer  The certificate of the corresponding issuer, from which we
  **                will extract the correct data.
  ** @param subjectSerial   The matching (sub)certificate's serial number.
  ** @param hashAlgorithm   The hash algorithm to use, or null for the default.
  ** @exception  AsnException   Decoding exceptions.
  **/
  public CertID(X509Certificate issuer, BigInteger subjectSerial,
      AlgorithmId hashAlgorithm) throws AsnException {
    this();
    MessageDigest md;
    try
    {
      // The algorithm must be fixed before any hashing, because both the name hash and the key
      // hash use it.
      if (hashAlgorithm != null)
        myHashAlgorithm = hashAlgorithm;
      md = MessageDigest.getInstance(myHashAlgorithm.toString());
      // Hashes the encoded subject name of the issuer certificate.
      myIssuerNameHash = new AsnOctetString(md.digest(
        issuer.getSubjectX500Principal().getEncoded()));
    } catch (NoSuchAlgorithmException e) {
      throw new AsnException(e.toString());
    }
    setIssuerKey(issuer.getPublicKey());
    setSubjectSerial(subjectSerial);
  }

  /** Derive a CertID from a "subordinate" or "end entity" certificate,
  ** using the default hash algorithm.
  ** @param issuer  The certificate of the issuer.  This must be the same
  **                certificate that was used to derive the signature of the
  **                subordinate certificate, which is found in the next parameter.
  ** @param subject The subordinate/end entity certificate, from which we
  **                take the serial number.
  ** @exception AsnException if hashing or decoding fails
  **/
  public CertID(X509Certificate issuer, X509Certificate subject) throws AsnException {
    this(issuer, subject.getSerialNumber());
  }

  /** Derive a CertID from a "subordinate" or "end entity" certificate.
  ** @param issuer  The certificate of the issuer.  This must be the same
  **                certificate that was used to derive the signature of the
  **                subordinate certificate, which is found in the next parameter.
  ** @param subject The subordinate/end entity certificate, from which we
  **                take the serial number.
  ** @param hashAlgorithm the hash algorithm of choice, or null for the default.
  **/
  public CertID(X509Certificate issuer, X509Certificate subject,
      AlgorithmId hashAlgorithm) throws AsnException {
    this(issuer, subject.getSerialNumber(), hashAlgorithm);
  }

  /** Create a certificate ID from the supplied parts.
  ** @param   issuerName  The Principal of the signer of the
  **                      corresponding X509 certificate.
  ** @param   issuerKey      The encoded public key info of the issuer.
  ** @param   subjectSerial  The certificate's reference number.
  ** @exception  AsnException Decoding exceptions.
  **/
  public CertID(Principal issuerName, byte [] issuerKey, BigInteger subjectSerial)
      throws AsnException {
    // Keeps the default hash algorithm, which the setters below hash with.
    super(Asn.theTagSequence);
    setIssuerName(issuerName);
    setIssuerKey(issuerKey); // ends up being the bitString value of the pubkeyinfo
    setSubjectSerial(subjectSerial);
  }

  /** Create a certificate ID with the given hash algorithm.
  ** @param issuerKeyIsHash   If true, then issuerKeyOrHash holds
  **                          the hash of the issuer key.
  **/
  public CertID(Principal issuerName, byte[] issuerKeyOrHash, BigInteger subjectSerial,
      AlgorithmId algorithm, boolean issuerKeyIsHash) throws AsnException {
    super(Asn.theTagSequence);
    // Set before the setters because they hash with this algorithm.
    myHashAlgorithm = algorithm;
    setIssuerName(issuerName);
    if (issuerKeyIsHash) {
      // The bytes are stored as given, with no check that their length matches the algorithm.
      myIssuerKeyHash = new AsnOctetString(issuerKeyOrHash);
    } else {
      setIssuerKey(issuerKeyOrHash); // ends up being the bitString value of the pubkeyinfo
    }
    setSubjectSerial(subjectSerial);
  }

  /** Create a certificate ID from the supplied parts.
  ** @param   issuerName  The Principal of the signer of the
  **                      corresponding X509 certificate.
  ** @param   issuerPublicKey      the PublicKey of the issuer.
  ** @param   subjectSerial  The certificate's reference number.
  ** @exception  AsnException Decoding exceptions.
  **/
  public CertID(Principal issuerName, PublicKey issuerPublicKey, BigInteger subjectSerial)
      throws AsnException {
    // A null key leaves the key hash unset, and it is later encoded as an empty octet string.
    this(issuerName, (issuerPublicKey == null) ? null : issuerPublicKey.getEncoded(),
     subjectSerial);
  }

  /** Decode the fields of a CertID.
  ** @param   decoder   Contains the encoded representation to read.
  **/
  @Override
  public void decodeInner(DerDecode decoder) throws AsnException {
    myHashAlgorithm = new AlgorithmId(decoder);
    myIssuerNameHash = new AsnOctetString(decoder);
    myIssuerKeyHash = new AsnOctetString(decoder);
    mySerialNumber = new AsnInteger(decoder);
  }

  /** Encode the fields of a CertID.
  ** @param   encoder   The DerEncode object to use to write this object.
  **/
  @Override
  public int encodeInner(DerEncode encoder) throws AsnException {
    int l = 0;
    l += myHashAlgorithm.encode(encoder);
    l += myIssuerNameHash.encode(encoder);
    // An unset key hash is written as a zero-length octet string. Encoding also stores that empty
    // value in the field, so getIssuerKeyHash no longer returns null afterwards.
    if (myIssuerKeyHash == null)
      myIssuerKeyHash = new AsnOctetString(new byte[0]);
    l += myIssuerKeyHash.encode(encoder);
    l += mySerialNumber.encode(encoder);
    return l;
  }

  /** Get the AlgorithmId associated with this certificate ID.
  ** @return The user provided object, or the default value.
  **/
  public AlgorithmId getHashAlgorithm() {
    return myHashAlgorithm;
  }

  /** Get the hash of the issuer key.
   * @return The value, if available. null otherwise.
   */
  public byte[] getIssuerKeyHash() {
    return (myIssuerKeyHash != null)? myIssuerKeyHash.getValue() : null;
  }
  /** Get the hash of the issuer name.
   * @return The value.
   */
  public byte[] getIssuerNameHash() {
    // Throws a NullPointerException if no issuer name hash has been set or decoded.
    return myIssuerNameHash.getValue();
  }

  /** Get the serial number.
   */
  public BigInteger getSerialNumber() {
    return mySerialNumber.getInt();
  }

  /** Calculate the hash of the key bits of a public key.
    */
  public static byte[] getIssuerKeyHash(PublicKey issuerKey, MessageDigest md)
      throws AsnException{
    // Only the key bits from PublicKeyInfo are hashed, not the full encoding with its algorithm
    // identifier.
    DerDecode decoder = new DerDecode(issuerKey.getEncoded());
    PublicKeyInfo key = new PublicKeyInfo(decoder);
    return md.digest(key.getEncodedKey());
  }

  /** Store the hash of the issuer's public key.
   * @param   issuerKey The encoded public key of the certificate issuer.
   * @exception AsnException if the hash algorithm is unavailable or decoding fails
  **/
  protected void setIssuerKey(byte[] issuerKey) throws AsnException {
    // A null key clears the stored hash instead of failing.
    if (issuerKey == null) {
      myIssuerKeyHash = null;
      return;
    }
    MessageDigest md;
    try {
      md = MessageDigest.getInstance(myHashAlgorithm.toString());
      DerDecode decoder = new DerDecode(issuerKey);
      PublicKeyInfo key = new PublicKeyInfo(decoder);
      myIssuerKeyHash = new AsnOctetString(md.digest(key.getEncodedKey()));
    } catch (NoSuchAlgorithmException e) {
      throw new AsnException(e.toString());
    }
    return;
  }
  /** Store the hash of the issuer's public key.
   * @param   issuerPublicKey The public key of the certificate issuer.
   * @exception AsnException if the hash algorithm is unavailable or decoding fails
  **/
  protected void setIssuerKey(PublicKey issuerPublicKey) throws AsnException {
    setIssuerKey((issuerPublicKey == null) ? null : issuerPublicKey.getEncoded());
  }

  /** Store the hash of the issuer's name.
  ** @exception AsnException if the hash algorithm is unavailable
  **/
  protected void setIssuerName(String issuer) throws AsnException {
    setIssuerName(Rfc1779.toDn(issuer));
  }

  protected void setIssuerName(Principal issuer) throws AsnException {
    // Only a Name is hashed directly, over its encoded form. Other principals are converted
    // through their string name first.
    if (!(issuer instanceof Name)) {
      setIssuerName(issuer.getName());
      return;
    }

    MessageDigest md;
    try
    {
      md = MessageDigest.getInstance(myHashAlgorithm.toString());
      myIssuerNameHash = new AsnOctetString(md.digest(((Name)issuer).toByteArray()));
    } catch (NoSuchAlgorithmException e) {
      throw new AsnException(e.toString());
    }
  }

  /** Store the subject certificate's serial number.
  **/
  protected void setSubjectSerial(BigInteger serial) throws AsnException {
    mySerialNumber = new AsnInteger(serial);
  }

  /** Get the value from the certificate ID to text.
   * @return A String representation of this object.
  */
  @Override
  public String toString() {
    return ("\nhashAlgorithm: " + myHashAlgorithm +
      "\nissuerNameHash: " + myIssuerNameHash +
      "\nissuerKeyHash: " + myIssuerKeyHash +
      "\nserialNumber: " + mySerialNumber);
  }
}
