package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509Signed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/** BasicOCSPResponse Object
**/
public class BasicOCSPResponse extends AsnObject
{
  AsnObject myTbs;
  AsnBitString mySignature;
  java.security.Signature mySigner;
  protected static final String theSignatureAlgorithm = "SHA256WithRSA";
  /**
   * This default is used until a decode or setSignatureAlgorithm replaces it.
   */
  AlgorithmId mySignatureAlgorithm = new AlgorithmId(
    Oid.getOid(theSignatureAlgorithm));
  AsnArray<X509CertificateImpl> myCerts;
  /**
   * The exact bytes of the decoded to-be-signed part, written back unchanged by encodeInner. Any
   * call to ensureTbs drops them.
   */
  protected byte[] myOriginalTbs = null;

  /** Create some space for a BasicOCSPResponse. */
  public BasicOCSPResponse() {
    super(Asn.theTagSequence);
  }

  /** Create a new BasicOCSPResponse by reading an encoding. */
  public BasicOCSPResponse(DerDecode decoder) throws AsnException {
    this();
    decode(decoder);
  }

  /** Add an extension to the tbs section of this object.
  ** @see ResponseData#addExtension
  **/
  public void addExtension(Extension ext) {
    ensureTbs();
    ((ResponseData)myTbs).addExtension(ext);
  }
          
  /** Add a single response to this object.
  ** @see ResponseData#addResponse
  **/
  public void addResponse(SingleResponse srs) {
    ensureTbs();
    ((ResponseData)myTbs).addResponse(srs);
  }

  /** Decode into an instance of this object.
  ** @param   d   Contains the encoded representation to read.
  **/
  @Override
  public void decodeInner(DerDecode d) throws AsnException {
    // Must come first, matching the order encodeInner writes.
    myTbs = decodeTbs(d);
    mySignatureAlgorithm = new AlgorithmId(d);
    mySignature = new AsnBitString(d);
    // The certificates are optional and are read only when their tag comes next.
    if (d.isTag(1342177280)) {
      myCerts = new AsnArray<X509CertificateImpl>(X509CertificateImpl.class, 0);
      myCerts.decodeExplicit(d, 1342177280);
    }
  }

  /** Decode the to-be-signed part, keeping its original encoding.
  **/
  public AsnObject decodeTbs(DerDecode d) throws AsnException {
    // The bytes are kept and then parsed by a separate decoder, so the stored copy stays exactly
    // as received.
    myOriginalTbs = d.getEncoded();
      
    return new ResponseData(new DerDecode(myOriginalTbs));
  }

  /** Encode the fields of this object.
  ** @param   e   The DerEncode object to use to write this object.
  **/
  @Override
  public int encodeInner(DerEncode e) throws AsnException {
    int l = 0;

    // A response with no to-be-signed part cannot be encoded.
    if (myTbs == null)
      throw new AsnException("No to-be-signed!");
    // Writing the stored bytes keeps the output identical to what was decoded, rather than a
    // re-encoding of it.
    if (myOriginalTbs != null) {
      l += e.putEncoded(myOriginalTbs, 0, myOriginalTbs.length);
    } else {
      l += myTbs.encode(e);
    }
		l += mySignatureAlgorithm.encode(e);
		// Must have been set by a decode or by signing with a non-null key, or this throws a
		// NullPointerException.
		l += mySignature.encode(e);
    if (myCerts != null) {
      l += myCerts.encodeExplicit(e,
            1342177280);
    }
    return l;
  }

  /** Create, if necessary, the tbs field, and zero out the original tbs.
  **/
  protected void ensureTbs() {
    // Every mutator calls this before changing the to-be-signed part, so stale original bytes are
    // never written out alongside new content.
    myOriginalTbs = null; // tbs changed, so zero out any original value
    if (myTbs == null)
      myTbs = new ResponseData();
  }

  /** Get the extensions stored in the tbs field.
  **/
  public Enumeration<Extension> extensions() {
    // The getters do not call ensureTbs. Before a decode or a setter, myTbs is null and they throw
    // a NullPointerException.
    return ((ResponseData)myTbs).extensions();
  }

  /** Return the certificate chain that was passed in, if any.
  ** @see #setCertificateChain
  **/
  public X509Certificate[] getCertificates() {
    return (myCerts != null) ? myCerts.getElements() : null;
  }

  /** Return whatever was passed in as a nonce. */
  public byte[] getNonce() {
    return ((ResponseData)myTbs).getNonce();
  }

  /** Get the production time of this response.
  **/
  public Date getProducedAt() {
    return ((ResponseData)myTbs).getProducedAt();
  }

  /** Get the value of the ResponderId field.
  ** @see ResponseData#getResponderId
  **/
  public ResponderId getResponderId() {
    return ((ResponseData)myTbs).getResponderId();
  }

  /** Get the set of responses.
  ** @see ResponseData#getResponses
  **/
  public List<SingleResponse> getResponses() {
    return ((ResponseData)myTbs).getResponses();
  }

  /** @see ResponseData#getVersion **/
  public int getVersion() {
    return ((ResponseData)myTbs).getVersion();
  }

  /**
  ** @return the user-supplied object, or a default value.
  **/
  public AlgorithmId getSignatureAlgorithm() {
    return mySignatureAlgorithm;
  }

  /** Set the chain of certification to return in the response.
  ** @see #getCertificates
  **/
  public void setCertificateChain(X509Certificate[] chain)
    throws CertificateException, CertificateEncodingException
  {
    myCerts = new AsnArray<X509CertificateImpl>(X509CertificateImpl.class, 0);
    // A null chain throws. Each certificate is re-parsed from its own encoding, and an empty chain
    // still produces an empty array that gets encoded.
    for (int i = 0; i < chain.length; ++i)
      myCerts.addElement(new X509CertificateImpl(chain[i].getEncoded()));
  }

  /** Set the requested nonce for a request, or response. */
  public void setNonce(byte[] nonce) {
    ensureTbs();
    ((ResponseData)myTbs).setNonce(nonce);
  }

  /** Set the production time.
  ** @see ResponseData
  **/
  public void setProducedAt(Date d) {
    ensureTbs();
    ((ResponseData)myTbs).setProducedAt(d);
  }

  /** @see ResponseData */
  public void setResponderId(byte[] hash) {
    ensureTbs();
    ((ResponseData)myTbs).setResponderId(hash);
  }

  /** @see ResponseData */
  public void setResponderId(Name n) {
    ensureTbs();
    ((ResponseData)myTbs).setResponderId(n);
  }

  /** Sign the to-be-signed data.
  */
  public void sign(PrivateKey key) throws InvalidKeyException,
    NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
    AsnException
  {
    ensureTbs();

    // Signs the current encoding of the to-be-signed part. Because ensureTbs dropped the original
    // bytes, a later encode writes the same bytes that were signed.
    sign(key, myTbs.toByteArray());
  }

	/** Verify with the given key.
	** @return true, if the signature is verified, false otherwise.
	**/
	public boolean verify(PublicKey key) throws
    InvalidKeyException, SignatureException,
    NoSuchProviderException, NoSuchAlgorithmException, AsnException
  {
    // Decoded original bytes are checked exactly as received; otherwise the check runs over the
    // current encoding of the to-be-signed part.
    if (myOriginalTbs != null)
      return verify(key, myOriginalTbs);
    ensureTbs();

		return verify(key, myTbs.toByteArray());
	}

  /** Set the algorithm used to sign and verify this response.
  */
  public void setSignatureAlgorithm(AlgorithmId algorithm) {
    mySignatureAlgorithm = algorithm;
  }

  /** Get the value from the OCSP response to text.
  */
  @Override
  public String toString() {
    String s = "";
    s += "\ntbsResponse: " + myTbs;
    s += "\nsignatureAlgorithm: " + mySignatureAlgorithm;
    s += "\nsignature: " + mySignature;
    s += "\ncerts: " + myCerts;
    return s;
  }

  protected void sign(PrivateKey key, byte[] tbs) throws
    AsnException, NoSuchAlgorithmException, NoSuchProviderException, 
    InvalidKeyException, SignatureException
  {
    sign(key, tbs, null);
  }

  /** Sign the given data with the key, using the named provider if given.
  ** Does nothing when the key is null.
  **/
  protected void sign(PrivateKey key, byte[] tbs, String provider)
    throws AsnException, NoSuchAlgorithmException, NoSuchProviderException,
      InvalidKeyException, SignatureException
  {
    // A null key returns without error and leaves any existing signature untouched.
    if (key == null)
      return;
    if (mySignature == null)
      mySignature = new AsnBitString();
    // The signer comes from the current signature algorithm, so set the algorithm before signing.
    mySigner = X509Signed.getSignInstance(mySignatureAlgorithm, key, provider);
    mySigner.initSign(key);
    mySigner.update(tbs);
    byte [] signed = mySigner.sign();
    mySignature.setValue(signed);
	}

  protected boolean verify(PublicKey k, byte[] tbs)
    throws AsnException, InvalidKeyException, SignatureException,
    NoSuchProviderException, NoSuchAlgorithmException
  {
    return verify(k, tbs, null);
  }

  protected boolean verify(PublicKey key, byte[] tbs, String provider)
    throws AsnException, InvalidKeyException, SignatureException,
    NoSuchProviderException, NoSuchAlgorithmException
  {
    // A missing signature or a missing key gives false, not an exception.
    if (mySignature == null)
      return false;
    if (key == null)
      return false;
    mySigner = X509Signed.getVerifyInstance(mySignatureAlgorithm, key,
                                                              provider);
    mySigner.initVerify(key);
    mySigner.update(tbs);
    return mySigner.verify(mySignature.getValue());
  }
}
