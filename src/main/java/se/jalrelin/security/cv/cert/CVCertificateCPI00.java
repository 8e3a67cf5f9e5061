/*
 * Implements certificates with CPI 0, where the encoded body itself is the data to sign.
 * Signatures are kept raw as r then s: sign and setSignature convert DER input through
 * decodeDsaSignature, and verify converts back with encodeDsaSignature before passing it to a JCA
 * Signature. Public keys must be EC keys on a curve listed in theCPI00AuthPublicKeyOids, whose
 * id_TA algorithm OID is written into the body. Validity comes from the body's CED and CXD
 * strings, parsed as yyMMdd in UTC.
 */
package se.jalrelin.security.cv.cert;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.EcParameters;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509Signed;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CVCertificateCPI00 extends CVCertificate {
  private static final long serialVersionUID = -1;

  /* Logical name of CVCertificateCPI00 */
  private static final String cpi00Name = "CardVerifiable_CPI00";

  /* CPI value for CVCertificateCPI00 */
  private static final byte cpi = 0;

  /**
   * Parses a full encoding; setEncoded fills both body and signature.
   */
  CVCertificateCPI00(byte[] encoded) throws CertificateException {
    super(cpi00Name, cpi);
    setEncoded(encoded);
  }

  /**
   * Wraps the given body as is; no signature exists until sign or setSignature runs.
   */
  CVCertificateCPI00(CVCertificateBody certBody) {
    super(cpi00Name, cpi);
    myCertificateBody = certBody;
  }

  CVCertificateCPI00(byte[] encoded, byte[] encodedCertificateBody, PublicKey pubkey)
      throws CertificateException {
    super(cpi00Name, cpi);
    setEncoded(encoded);
    // The body parsed from encodedCertificateBody replaces the one set by setEncoded, so the key
    // is set on the body this certificate keeps.
    myCertificateBody = new CVCertificateBody(encodedCertificateBody);
    setPublicKey(pubkey);
  }

  @Override
  public byte[] getEncoded() throws CertificateEncodingException {
    try {
      // Rebuilds the encoding from the current body and signature on each call, so changes made
      // through getCertificateBody show up here; any failure is wrapped in
      // CertificateEncodingException.
      CvcAsn myAsnObj = new CvcAsn();
      myAsnObj.setSignature(mySignature);
      myAsnObj.setCertificateBody(myCertificateBody);
      return myAsnObj.toByteArray();
    } catch (Exception e) {
      throw new CertificateEncodingException("Encoding of CVC failed: " + e.getMessage(), e);
    }
  }

  /**
   * The CA flag is ignored; CPI 0 keys get the same algorithm mapping either way.
   */
  @Override
  public void setPublicKey(boolean isCaKey, PublicKey publicKey) throws CVCertificateException {
    setPublicKey(publicKey);
  }

  /**
   * Stores the key on the body, then derives the CV key form. The key must encode as an EC public
   * key with named-curve parameters, and the curve picks the id_TA algorithm: a Brainpool P-256
   * key gives id_TA_ECDSA_SHA_256. Unlisted curves and other key types raise
   * CVCertificateException.
   */
  private void setPublicKey(PublicKey publicKey)
      throws CVCertificateException {
    myCertificateBody.setPublicKey(publicKey);
    try {
      PublicKeyInfo pki = new PublicKeyInfo(publicKey.getEncoded());
      AlgorithmId algId = pki.getAlgorithmId();
      AsnObjectIdentifier oid = algId.getOid();
      if (!Oid.theEcPublicKey.equals(oid)) {
        throw new CVCertificateException("Invalid public key type, oid: " + oid);
      }
      AsnObjectIdentifier namedCurve = ((EcParameters) algId.getParameter())
          .getNamedCurve();
      AsnObjectIdentifier keyOid = theCPI00AuthPublicKeyOids.get(namedCurve);
      if (keyOid == null) {
        throw new CVCertificateException("Invalid EC domain parameter, curve: " + namedCurve);
      }
      // The CV key holds the algorithm OID and the raw key bits taken from the public key info.
      myCertificateBody.setCvPublicKey(new CVCertificateBody.CvPublicKey(
          keyOid, pki.getKey().getValue()));
    } catch (AsnException e) {
      throw new CVCertificateException(e.getMessage(), e);
    }
  }

  @Override
  public void validateRequiredFields(boolean ca) throws CVCertificateException {
    myCertificateBody.validateCPI00Fields(ca);
  }

  @Override
  public Date getNotBefore() {
    // CED is read as two digits each for year, month and day, at midnight UTC; SimpleDateFormat
    // places the two-digit year within a window around the current date. Unparsable text raises
    // IllegalArgumentException instead of a checked exception.
    String ced = myCertificateBody.getCed();
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return sdf.parse(ced);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Could not parse CED");
    }
  }

  @Override
  public Date getNotAfter() {
    // Same parsing for CXD, so the result is the start of that day in UTC, not its end.
    String cxd = myCertificateBody.getCxd();
    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return sdf.parse(cxd);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Could not parse CXD");
    }
  }

  @Override
  public byte[] getToBeSigned() throws CVCertificateException {
    return getEncodedCertificateBody();
  }

  @Override
  public void verify(PublicKey cakey) throws CertificateException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
    verify(cakey, (String) null);
  }

  @Override
  public void verify(PublicKey cakey, String sigProvider) throws SignatureException,
      NoSuchAlgorithmException {
    // Rebuilds DER from the stored raw signature, looks up the algorithm named in the body and
    // verifies over the encoded body. A false result and any failure other than the two rethrown
    // types become SignatureException.
    try {
      byte[] tbs = getToBeSigned();
      byte[] signature = encodeDsaSignature(mySignature);

      AsnObjectIdentifier algid = getSignatureAlgorithm();
      AlgorithmId alg = new AlgorithmId(algid);

      Signature s = X509Signed.getVerifyInstance(alg, cakey, sigProvider);
      s.initVerify(cakey);
      s.update(tbs);
      boolean ok = s.verify(signature);
      if (!ok) {
        throw new SignatureException("Bad signature");
      }
    } catch (SignatureException e) {
      throw e;
    } catch (NoSuchAlgorithmException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  private void setSignature(byte[] signature) {
    // Lengths divisible by 32 are taken as raw r then s and kept: 64, 96 or 128 bytes for the
    // three curves. Any other length, such as a 70 to 72 byte DER signature for P-256, is
    // converted to raw.
    int sigLength = signature.length;
    if (sigLength % 32 != 0) {
      signature = decodeDsaSignature(signature);
    }
    mySignature = signature;
  }

  @Override
  public void setSignature(byte[] signature, Key key) {
    setSignature(signature);
  }

  @Override
  public void sign(PrivateKey key, String sigProvider, SecureRandom secRandom)
      throws CVCertificateException, InvalidKeyException, NoSuchAlgorithmException {
    // Signs the encoded body with the algorithm named by the body's signature OID, from the named
    // provider when one is given. The result passes through setSignature, so the stored form is
    // raw. A key that is not an ECPrivateKey is rejected before a Signature is created.
    try {
      byte[] tbs = getToBeSigned();
      if (!(key instanceof ECPrivateKey)) {
        throw new InvalidKeyException("Expected an EC private key, got: "
            + key.getAlgorithm());
      }
      AsnObjectIdentifier algid = getSignatureAlgorithm();
      String alg = (algid != null) ? algid.getName() : null;
      Signature s;
      if (sigProvider != null) {
        s = Signature.getInstance(alg, sigProvider);
      } else {
        s = Signature.getInstance(alg);
      }
      s.initSign(key, secRandom);
      s.update(tbs);
      setSignature(s.sign());
    } catch (CVCertificateException e) {
      throw e;
    } catch (InvalidKeyException e) {
      throw e;
    } catch (NoSuchAlgorithmException e) {
      throw e;
    } catch (Exception e) {
      throw new CVCertificateException(e.getMessage(), e);
    }
  }

  @Override
  public Validity getValidity() {
    // Throws IllegalArgumentException when either date fails to parse.
    return new Validity(getNotBefore(), getNotAfter());
  }

  @Override
  public byte[] getAsnArrayEncoded() throws CertificateEncodingException {
    // Builds a one-element SEQUENCE holding the full encoding as a bit string, the single-element
    // form parseAsnArrayToCVCertificate accepts.
    List<AsnBitString> certAndBody = Collections.singletonList(
        new AsnBitString(getEncoded()));
    AsnArray<AsnBitString> asn1Wrapper = new AsnArray<AsnBitString>(certAndBody, Asn.theTagSequence);
    try {
      return asn1Wrapper.toByteArray();
    } catch (AsnException e) {
      throw new CertificateEncodingException(e);
    }
  }
}
