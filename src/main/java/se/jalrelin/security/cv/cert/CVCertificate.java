/*
 * Defines the shared base for card-verifiable certificates and the factory methods that pick a
 * concrete subclass from an encoding or a body. Parsing goes through the nested CvcAsn. It decodes
 * either a body followed by a signature, or a signature, a non-recoverable part and an optional
 * CAR with no body before them. A null body selects CVCertificateG0G1; otherwise the body's CPI
 * chooses the class. Static maps, filled once at class load, link each Brainpool curve to the
 * signature algorithm of each profile and back, and helpers here convert signatures between raw
 * and DER forms for the subclasses.
 */
package se.jalrelin.security.cv.cert;

import com.ixnemex.security.interfaces.CommonCertificate;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.DSASignature;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Abstract class for representing CVC */
public abstract class CVCertificate extends CommonCertificate {

  /** ECDSA with SHA-256 signature algorithm, CPI = 0x70 CVCert */
  public static final AsnObjectIdentifier theCPI70EccWithSha256 = new AsnObjectIdentifier(
      "1.3.36.3.5.3.1", "ecc-with-sha256");

  /** ECDSA with SHA-384 signature algorithm, CPI = 0x70 CVCert */
  public static final AsnObjectIdentifier theCPI70EccWithSha384 = new AsnObjectIdentifier(
      "1.3.36.3.5.3.2", "ecc-with-sha384");

  /** ECDSA with SHA-512 signature algorithm, CPI = 0x70 CVCert */
  public static final AsnObjectIdentifier theCPI70EccWithSha512 = new AsnObjectIdentifier(
      "1.3.36.3.5.3.3", "ecc-with-sha512");

  /** ECDSA with SHA-256 signature algorithm, CPI = 0 CVCert */
  public static final AsnObjectIdentifier theIdTaEcdsaWithSha256 = new AsnObjectIdentifier(
      "0.4.0.127.0.7.2.2.2.2.3", "id_TA_ECDSA_SHA_256");

  /** ECDSA with SHA-384 signature algorithm, CPI = 0 CVCert */
  public static final AsnObjectIdentifier theIdTaEcdsaWithSha384 = new AsnObjectIdentifier(
      "0.4.0.127.0.7.2.2.2.2.4", "id_TA_ECDSA_SHA_384");

  /** ECDSA with SHA-512 signature algorithm, CPI = 0 CVCert */
  public static final AsnObjectIdentifier theIdTaEcdsaWithSha512 = new AsnObjectIdentifier(
      "0.4.0.127.0.7.2.2.2.2.5", "id_TA_ECDSA_SHA_512");

  /**
   * Maps each curve OID to the ECDSA algorithm OID used with that curve for CA keys; filled in the
   * static block below.
   */
  protected static final Map<AsnObjectIdentifier, AsnObjectIdentifier> theCaPublicKeyOids = new HashMap<AsnObjectIdentifier, AsnObjectIdentifier>();

  /**
   * Curve OID to the signature algorithm OID written for keys in CPI 0x70 certificates.
   */
  protected static final Map<AsnObjectIdentifier, AsnObjectIdentifier> theCPI70AuthPublicKeyOids = new HashMap<AsnObjectIdentifier, AsnObjectIdentifier>();

  /**
   * Curve OID to the id_TA signature algorithm OID for keys in CPI 0 certificates;
   * CVCertificateCPI00.setPublicKey rejects any curve missing from this map.
   */
  protected static final Map<AsnObjectIdentifier, AsnObjectIdentifier> theCPI00AuthPublicKeyOids = new HashMap<AsnObjectIdentifier, AsnObjectIdentifier>();

  /**
   * Reverse lookup from any signature algorithm OID in the three maps above to its curve, built by
   * the loops in the static block.
   */
  protected static final Map<AsnObjectIdentifier, AsnObjectIdentifier> thePublicKeyCurves = new HashMap<AsnObjectIdentifier, AsnObjectIdentifier>();

  /**
   * Display names keyed by the dotted OID string rather than by the OID object.
   */
  protected static final Map<String, String> theOidNames = new HashMap<String, String>();

  static {
    Oid.addAllOidsInClass(CVCertificate.class);

    theOidNames.put(Oid.theEcdsaWithSha256.getString(), "ecdsa-with-SHA256");
    theOidNames.put(Oid.theEcdsaWithSha384.getString(), "ecdsa-with-SHA384");
    theOidNames.put(Oid.theEcdsaWithSha512.getString(), "ecdsa-with-SHA512");

    theCaPublicKeyOids.put(Oid.theBrainpoolP256r1, Oid.theEcdsaWithSha256);
    theCaPublicKeyOids.put(Oid.theBrainpoolP384r1, Oid.theEcdsaWithSha384);
    theCaPublicKeyOids.put(Oid.theBrainpoolP512r1, Oid.theEcdsaWithSha512);

    theCPI70AuthPublicKeyOids.put(Oid.theBrainpoolP256r1, theCPI70EccWithSha256);
    theCPI70AuthPublicKeyOids.put(Oid.theBrainpoolP384r1, theCPI70EccWithSha384);
    theCPI70AuthPublicKeyOids.put(Oid.theBrainpoolP512r1, theCPI70EccWithSha512);

    theCPI00AuthPublicKeyOids.put(Oid.theBrainpoolP256r1, theIdTaEcdsaWithSha256);
    theCPI00AuthPublicKeyOids.put(Oid.theBrainpoolP384r1, theIdTaEcdsaWithSha384);
    theCPI00AuthPublicKeyOids.put(Oid.theBrainpoolP512r1, theIdTaEcdsaWithSha512);

    // These loops invert the three maps. Every map pairs each hash size with the same curve, so an
    // algorithm OID shared by two maps gets the same curve whichever loop writes it last.
    for (AsnObjectIdentifier oid : theCaPublicKeyOids.keySet()) {
      thePublicKeyCurves.put(theCaPublicKeyOids.get(oid), oid);
    }
    for (AsnObjectIdentifier oid : theCPI70AuthPublicKeyOids.keySet()) {
      thePublicKeyCurves.put(theCPI70AuthPublicKeyOids.get(oid), oid);
    }
    for (Map.Entry<AsnObjectIdentifier, AsnObjectIdentifier> e : theCPI00AuthPublicKeyOids.entrySet()) {
      thePublicKeyCurves.put(e.getValue(), e.getKey());
    }
  }

  /**
   * Platform line separator placed between the lines built by toString.
   */
  protected static final String lineSeparator = System.getProperty("line.separator");

  /**
   * Holds the CPI and the fields the getters below read; set by the constructor and replaced by
   * setEncoded, which leaves it null for encodings that carry no body.
   */
  protected CVCertificateBody myCertificateBody;

  /**
   * Signature bytes as stored by the subclass; the CPI 0 subclass keeps them as raw r followed by
   * s, not DER.
   */
  protected byte[] mySignature;

  /**
   * Package-private, so instances come from the factory methods or subclass constructors; starts
   * with a fresh body carrying only the given CPI.
   */
  CVCertificate(String primaryName, byte cpi) {
    super(primaryName);
    myCertificateBody = new CVCertificateBody(cpi);
  }

  public abstract void setPublicKey(boolean caKey, PublicKey pk) throws CVCertificateException;

  /**
   * Get the data to be signed for this certificate.
   * 
   * @return Data to be signed
   * @throws CVCertificateException
   */
  public abstract byte[] getToBeSigned() throws CVCertificateException;

  /**
   * Delegates to the body, so the result is the body's own encoding, which the CPI 0 subclass also
   * uses as the data to sign.
   */
  public byte[] getEncodedCertificateBody() throws CVCertificateException {
    return myCertificateBody.getEncoded();
  }

  /**
   * Get the certificate body
   * 
   * @return Certificate body
   */
  public CVCertificateBody getCertificateBody() {
    return myCertificateBody;
  }

  public abstract void sign(PrivateKey key, String sigProvider, SecureRandom secRandom)
      throws CVCertificateException, InvalidKeyException, NoSuchAlgorithmException;

  @Override
  public PublicKey getPublicKey() {
    return myCertificateBody.getPublicKey();
  }

  public abstract void setSignature(byte signature[], Key key);

  public abstract void validateRequiredFields(boolean ca) throws CVCertificateException;

  /**
   * Parse an ASN.1 array holding a CV certificate, optionally followed by its certificate body
   * and public key.
   * 
   * @param encodedAsnArray ASN.1 encoded array
   * @return Parsed CV certificate
   */
  public static CVCertificate parseAsnArrayToCVCertificate(byte[] encodedAsnArray)
      throws CertificateException {
    // Expects a DER SEQUENCE whose elements are all read as bit strings.
    try {
      AsnArray<AsnBitString> array = new AsnArray<AsnBitString>(new DerDecode(encodedAsnArray),
          AsnBitString.class, Asn.theTagSequence);
      // One element is a full certificate encoding, the form that getAsnArrayEncoded in the CPI 0
      // subclass writes.
      if (array.size() == 1) {
        return parseBytesToCVCertificate(array.get(0).getValue());
      }
      // Otherwise exactly three elements are required: certificate, body and public key info; two
      // or four elements are rejected.
      if (array.size() != 3) {
        throw new CertificateEncodingException("Invalid number of asn array elements");
      }
      // The third element is decoded by PublicKeyInfo into a key object that is handed to the
      // chosen subclass.
      PublicKey publicKey = new PublicKeyInfo(array.get(2).getValue()).getKeyInstance();
      return parseBytesToCVCertificate(array.get(0).getValue(), array.get(1).getValue(), publicKey);
    } catch (AsnException e) {
      throw new CertificateEncodingException(e);
    }
  }

  /**
   * Parse byte array to specialized subclass of CVCertificate. Detects what specialized class of
   * certificate should be created.
   * 
   * @param encoded ASN.1 encoded array
   * @return Resulting sub-class of CVCertificate
   */
  public static CVCertificate parseBytesToCVCertificate(byte[] encoded)
      throws CertificateException {
    // Decodes only to learn the layout and CPI; the chosen subclass constructor decodes the same
    // bytes again.
    CvcAsn cvcAsn = new CvcAsn(encoded);
    // A null body means the encoding began with the signature tag, the layout handled by
    // CVCertificateG0G1.
    if (cvcAsn.getCertificateBody() == null) {
      return new CVCertificateG0G1(encoded);
    }
    if (cvcAsn.getCertificateBody().getCpi() == (byte) 0x70) {
      return new CVCertificateCPI70(encoded);
    }
    if (cvcAsn.getCertificateBody().getCpi() == 0) {
      return new CVCertificateCPI00(encoded);
    }
    // A body with any CPI other than 0x70 or 0 is rejected here.
    throw new CertificateException("Wrong encoding of CV Certificate");
  }

  public static CVCertificate parseBytesToCVCertificate(byte[] encoded,
      byte[] encodedCertificate, PublicKey pubkey) throws CertificateException {
    // Here the body arrives as separate bytes and its CPI alone picks the class; CPI values 3, 4,
    // 33 and 34 go to CVCertificateG0G1.
    CVCertificateBody c = new CVCertificateBody(encodedCertificate);
    c.setPublicKey(pubkey);
    if (c.getCpi() == 3 ||
        c.getCpi() == 4 ||
        c.getCpi() == 33 ||
        c.getCpi() == 34) {
      return new CVCertificateG0G1(encoded, encodedCertificate, pubkey);
    }
    if (c.getCpi() == (byte) 0x70) {
      return new CVCertificateCPI70(encoded, encodedCertificate, pubkey);
    }
    if (c.getCpi() == 0) {
      return new CVCertificateCPI00(encoded, encodedCertificate, pubkey);
    }
    throw new CertificateException("Wrong encoding of CV Certificate");
  }

  /**
   * Get a specialized class of CV certificate depending on the CPI value.
   * 
   * @param c CV certificate body
   * @return CVCertificate which corresponds to supplied CV certificate body
   */
  public static CVCertificate getCVCertFromCertificateBody(CVCertificateBody c)
      throws CVCertificateException {
    // Same CPI-to-class mapping as the three-argument parser, used to build a certificate around a
    // prepared body; an unknown CPI is reported in hex.
    byte cpi = c.getCpi();
    switch (cpi) {
      case (byte) 0x70:
        return new CVCertificateCPI70(c);
      case 0:
        return new CVCertificateCPI00(c);
      case 3:
      case 4:
      case 33:
      case 34:
        return new CVCertificateG0G1(c);
      default:
        throw new CVCertificateException("Illegal CPI value, cpi = " + HexConv.toHexString(cpi));
    }
  }

  /**
   * Turns a DER SEQUENCE of r and s into fixed-width r followed by s. The width is the length of r
   * plus 7, rounded down to a multiple of 16: a 32 or 33 byte r gives 39 or 40 / 16 * 16 = 32, and
   * a 49 byte r gives 48. This drops a leading DER sign byte or pads a short value, and s is
   * forced to the same width.
   */
  static byte[] decodeDsaSignature(byte[] signature) {
    try {
      DSASignature dsaSig = new DSASignature(signature);
      byte[] r = dsaSig.getR();
      byte[] s = dsaSig.getS();
      int nLen = (r.length + 7) / 16 * 16;
      byte[] conc = new byte[nLen * 2];
      copyDsaSignParts(r, conc, 0, nLen);
      copyDsaSignParts(s, conc, nLen, nLen);
      return conc;
    } catch (AsnException e) {
      return signature;
    }
  }

  /**
   * Inverse of decodeDsaSignature. The first half is r and the second half is s, so a 64 byte
   * input gives two 32 byte integers wrapped as a DER SEQUENCE; an odd length puts the extra byte
   * into s.
   */
  static byte[] encodeDsaSignature(byte[] signature) throws SignatureException {
    int nLen = signature.length / 2;
    byte r[] = Arrays.copyOfRange(signature, 0, nLen);
    byte s[] = Arrays.copyOfRange(signature, nLen, signature.length);
    try {
      DSASignature dsa = new DSASignature(r, s);
      return dsa.toByteArray();
    } catch (AsnException e) {
      throw new SignatureException("Failed to encode DSA signature: "
          + e.getMessage(), e.getCause());
    }
  }

  /**
   * Right-aligns part into length bytes of result at offset. When part is shorter, start is
   * negative and the loop writes one zero per missing byte: a 31 byte part in 32 writes one zero,
   * then copies 31 bytes. When part is longer, start is positive and its leading bytes are
   * skipped: 33 into 32 copies from index 1.
   */
  private static void copyDsaSignParts(byte[] part, byte[] result, int offset, int length) {
    int start;
    for (start = part.length - length; start < 0; ++start, ++offset, --length) {
      result[offset] = 0;
    }
    System.arraycopy(part, start, result, offset, length);
  }

  @Override
  public String toString() {
    StringBuilder sb;
    // Concatenation yields the text null when there is no body, and that text is returned as is.
    String s = myCertificateBody + "";
    if (myCertificateBody != null && myCertificateBody.getPublicKeyOid() != null) {
      sb = new StringBuilder(s);
      sb.append(lineSeparator);
      sb.append("Public key OID = ");
      sb.append(CVCertificateBody.oidToString(myCertificateBody.getPublicKeyOid().getString()));
      PublicKey pubKey = getPublicKey();
      if (pubKey != null) {
        try {
          sb.append(lineSeparator);
          sb.append(lineSeparator);
          // The fingerprint is SHA-256 over the key's encoded form, in hex, split into two lines
          // at the middle of the hex string. If SHA-256 is unavailable, the two blank lines stay
          // but no fingerprint follows.
          MessageDigest md = MessageDigest.getInstance(Oid.theSha256.getName());
          byte[] fingerprint = md.digest(pubKey.getEncoded());
          StringBuilder fingerprintSb = new StringBuilder(HexConv.toHexString(fingerprint));
          fingerprintSb.insert(fingerprintSb.length() / 2, lineSeparator);
          sb.append("Public key fingerprint:");
          sb.append(lineSeparator);
          sb.append(fingerprintSb.toString());
        } catch (NoSuchAlgorithmException e) {
        }
      }
      s = sb.toString();
    }
    return s;
  }

  /**
   * Certificate ASN1 encoding.
   * 
   * @param encoded Certificate encoded with ASN.1 DER encoder.
   * @exception CertificateEncodingException if the Certificate is invalid
   */
  public void setEncoded(byte[] encoded) throws CertificateEncodingException {
    // Replaces both body and signature from the encoding; for the layout without a body, the body
    // becomes null.
    CvcAsn asnObj = new CvcAsn(encoded);
    myCertificateBody = asnObj.getCertificateBody();
    mySignature = asnObj.getSignature();
  }

  /**
   * Read from the body; null when there is no body.
   */
  public AsnObjectIdentifier getSignatureAlgorithm() {
    return myCertificateBody != null ? myCertificateBody.getSignatureAlgorithm() : null;
  }

  @Override
  public Principal getSubjectDN() {
    try {
      CVCertificateBody body = getCertificateBody();
      // Uses the CHR CA name when present, otherwise the ISSSN bytes in hex, wrapped as a single
      // cn attribute with Locale.ENGLISH formatting; a name that fails ASN.1 handling gives an
      // empty Name.
      String subjectDN = body.getChrCaName();
      if (subjectDN == null) {
        subjectDN = HexConv.toHexString(body.getISSSN());
      }
      return new Name(String.format(Locale.ENGLISH, "cn=%s", subjectDN));
    } catch (AsnException e) {
      return new Name();
    }
  }

  @Override
  public Principal getIssuerDN() {
    try {
      // The issuer is the body's CA name as a cn attribute; an ASN.1 failure gives an empty Name.
      return new Name(String.format(Locale.ENGLISH, "cn=%s", getCertificateBody()
          .getCaName()));
    } catch (AsnException e) {
      return new Name();
    }
  }

  @Override
  public BigInteger getSerialNumber() {
    // Always null; callers get no serial number from these certificates.
    return null;
  }

  @Override
  public boolean equals(Object cert) {
    // Equal means the bodies encode identically, checked only when this one has a body, and the
    // full encodings match; any encoding failure counts as not equal.
    if (this == cert) {
      return true;
    }
    if (!(cert instanceof CVCertificate)) {
      return false;
    }
    try {
      CVCertificateBody body = getCertificateBody();
      if (body != null) {
        CVCertificateBody otherBody = ((CVCertificate) cert).getCertificateBody();
        if (otherBody == null) {
          return false;
        }
        if (!Arrays.equals(body.getEncoded(), otherBody.getEncoded())) {
          return false;
        }
      }
      return Arrays.equals(getEncoded(), ((CVCertificate) cert).getEncoded());
    } catch (CertificateException e) {
      return false;
    }
  }

  /**
   * Get the ASN.1 encoded array of certificate content.
   * 
   * @return ASN.1 encoded array of certificate content
   */
  public abstract byte[] getAsnArrayEncoded() throws CertificateEncodingException, CVCertificateException;

  /* ASN.1 object. */
  static class CvcAsn extends AsnObject {
    /**
     * Tag values used to recognise and write each element; CvcAsn itself is tagged with
     * theCvCertificate.
     */
    private static final int theCvCertificate = 805306401;

    private static final int theCvSignature = 536870967;

    static final int theCvCertificateBody = 805306446;

    private static final int theCvNonRecoverablePart = 536870968;

    /**
     * Null when the encoding starts with the signature; myPartM2 and, optionally, myCar then carry
     * the rest.
     */
    private CVCertificateBody myCertificateBody;

    private AsnOctetString mySignature;

    private AsnOctetString myPartM2;

    private AsnOctetString myCar;

    /**
     * Constructs new ASN.1 object.
     */
    CvcAsn() {
      super(theCvCertificate);
    }

    /**
     * Constructs new ASN.1 object from encoded form.
     * 
     * @param encoded ASN.1 encoded CVCertificate
     */
    CvcAsn(byte[] encoded) throws CertificateEncodingException {
      super(theCvCertificate);
      try {
        decode(new DerDecode(encoded));
      } catch (AsnException e) {
        throw new CertificateEncodingException(e.getMessage(), e);
      }
    }

    /**
     * Decodes inner contents.
     * 
     * @param decoder Decoder
     */
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
      // A fresh signature object is created on each decode, so no value from an earlier decode
      // survives.
      mySignature = new AsnOctetString();

      // Whether the signature tag comes first decides which layout is read.
      if (!decoder.isTag(theCvSignature)) {
        // The body is captured as a raw element and re-parsed by CVCertificateBody; its errors are
        // rethrown as AsnException.
        AsnAny myCertBody = new AsnAny();
        myCertBody.decode(decoder);
        try {
          this.myCertificateBody = new CVCertificateBody(myCertBody.toByteArray());
        } catch (CVCertificateException e) {
          throw new AsnException(e.getMessage(), e);
        }
        mySignature.decodeEx(decoder, theCvSignature);
        myPartM2 = null;
        myCar = null;
      } else {
        myCertificateBody = null;
        mySignature.decodeEx(decoder, theCvSignature);

        myPartM2 = new AsnOctetString();
        myPartM2.decodeEx(decoder, theCvNonRecoverablePart);
        myCar = null;
        // The CAR is optional and read only when its tag comes next.
        if (decoder.isTag(CVCertificateBody.theCvCar)) {
          myCar = new AsnOctetString();
          myCar.decodeEx(decoder, CVCertificateBody.theCvCar);
        }
      }
    }

    /**
     * Encodes inner contents.
     * 
     * @param encoder Encoder
     */
    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
      // Writes elements in the same order decodeInner reads them and returns the total bytes
      // written; the branch without a body needs myPartM2 to be set.
      int length = 0;
      if (myCertificateBody != null) {
        try {
          byte[] encodedCertBody = myCertificateBody.getEncoded();
          length += encoder.putEncoded(encodedCertBody, 0, encodedCertBody.length);
        } catch (CVCertificateException e) {
          throw new AsnException(e.getMessage());
        }
        length += mySignature.encodeEx(encoder, theCvSignature);
      } else {
        length += mySignature.encodeEx(encoder, theCvSignature);
        length += myPartM2.encodeEx(encoder, theCvNonRecoverablePart);
        if (myCar != null) {
          length += myCar.encodeEx(encoder, CVCertificateBody.theCvCar);
        }
      }
      return length;
    }

    /**
     * Sets signature value.
     * 
     * @param signature Signature
     */
    public void setSignature(byte[] signature) {
      mySignature = new AsnOctetString(signature);
    }

    /**
     * Gets signature value.
     * 
     * @return Signature
     */
    public byte[] getSignature() {
      if (mySignature != null) {
        return mySignature.getValue();
      }
      return null;
    }

    public void setCertificateBody(CVCertificateBody content) {
      myCertificateBody = content;
    }

    /**
     * Get certificate content.
     * 
     * @return Certificate content.
     */
    public CVCertificateBody getCertificateBody() {
      return myCertificateBody;
    }

    public void setPartM2(byte[] partM2) {
      myPartM2 = new AsnOctetString(partM2);
    }

    public AsnOctetString getPartM2() {
      return myPartM2;
    }

    public void setCar(byte[] car) {
      myCar = new AsnOctetString(car);
    }

    public AsnOctetString getCar() {
      return myCar;
    }
  }

}
