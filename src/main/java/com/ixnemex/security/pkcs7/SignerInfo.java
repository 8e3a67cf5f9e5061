package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attributes;

/** SignerInfo Object.
**/
public class SignerInfo extends AsnObject
{
  /**
   * Starts as version 1 with neither identifier set. The identifier setters overwrite the version,
   * so a setVersion call must come after them to last.
   */
  protected AsnEnumInteger mySiVersion = new AsnEnumInteger(1);
  protected IssuerAndSerialNumber myIssuerAndSerialNumber;
  protected AsnOctetString mySubjectKeyIdentifier;
  protected AlgorithmId myDigestAlgorithm;
  protected Attributes mySignedAttributes;
  protected AlgorithmId mySignatureAlgorithm;
  protected AsnOctetString mySignature;
  protected Attributes myUnsignedAttributes;

  /** Create a new SignerInfo.
  **/
  public SignerInfo()
  {
    super(Asn.theTagSequence);
  }

  /** Decode the fields of this SignerInfo.
  ** @param   decoder   Contains the encoded representation to read.
  **/
  @Override
  public void decodeInner(DerDecode decoder) throws AsnException
  {
    mySiVersion = new AsnEnumInteger(decoder);
    // The tagged key identifier and IssuerAndSerialNumber are alternatives, and only one of them
    // is read from the encoding.
    if (decoder.isTag(1073741824)) {
      mySubjectKeyIdentifier = new AsnOctetString();
      mySubjectKeyIdentifier.decodeEx(decoder, 1073741824);
    } else {
      myIssuerAndSerialNumber = new IssuerAndSerialNumber(decoder);
    }
    myDigestAlgorithm = new AlgorithmId(decoder);
    // Cleared first so that, on a reused instance, a missing optional set does not leave
    // attributes from an earlier decode.
    mySignedAttributes = null;
    if (decoder.isTag(1342177280)) {
      mySignedAttributes = new Attributes();
      mySignedAttributes.decodeEx(decoder, 1342177280);
    }
    mySignatureAlgorithm = new AlgorithmId(decoder);
    // Fields are read in the same order encodeInner writes them. The optional sets are found only
    // by peeking at the next tag, so the order cannot change.
    mySignature = new AsnOctetString(decoder);
    myUnsignedAttributes = null;
    if (decoder.isTag(1342177281)) {
      myUnsignedAttributes = new Attributes();
      myUnsignedAttributes.decodeEx(decoder, 1342177281);
    }
  }

  /** Encode the fields of this SignerInfo.
  ** @param   encoder   Receives the encoded representation.
  **/
  @Override
  public int encodeInner(DerEncode encoder) throws AsnException
  {
    int l = 0;
    l += mySiVersion.encode(encoder);
    // The key identifier wins whenever it is non-null. Otherwise IssuerAndSerialNumber must be
    // set, or this call fails with a NullPointerException.
    if (mySubjectKeyIdentifier != null) {
      l += mySubjectKeyIdentifier.encodeEx(encoder, 1073741824);
    } else {
      l += myIssuerAndSerialNumber.encode(encoder);
    }
    l += myDigestAlgorithm.encode(encoder);
    // Empty attribute sets are left out of the encoding.
    if (null != mySignedAttributes && 0 != mySignedAttributes.size()) {
      l += mySignedAttributes.encodeEx(encoder, 1342177280);
    }
    // The signature algorithm and signature have no null check, so both must be set before
    // encoding.
    l += mySignatureAlgorithm.encode(encoder);
    l += mySignature.encode(encoder);
    if (null != myUnsignedAttributes
				&& 0 != myUnsignedAttributes.size())
		{
			l += myUnsignedAttributes.encodeEx(encoder, 
        1342177281);
    }
    // Sum of the values returned by each field's encode call.
    return l;
  }

  /** Get the sequence of signed attributes.
  ** @return The signed attributes, or null.
  **/
  public Attributes getSignedAttributes()
  {
    return mySignedAttributes;
  }

  /** Get the Digest Algorithm.
  ** @return The user provided object.
  **/
  public AlgorithmId getDigestAlgorithm()
  {
    return myDigestAlgorithm;
  }

  /** Get the Signature algorithm.
  ** @return The user given object, or null.
  **/
  public AlgorithmId getSignatureAlgorithm()
  {
    return mySignatureAlgorithm;
  }

  /** Get the encrypted digest.
  ** @return The byte array, or null.
  **/
  public byte[] getSignature()
  {
    // Null when no signature has been set or decoded.
    return (mySignature != null)? mySignature.getValue() : null;
  }

  /** Get the IssuerAndSerialNumber, if known.
  **/
  public IssuerAndSerialNumber getIssuerAndSerialNumber()
  {
    return myIssuerAndSerialNumber;
  }

  /** Get the SubjectKeyIdentifier, if known.
    */
  public AsnOctetString getSubjectKeyIdentifier() {
    return mySubjectKeyIdentifier;
  }

  /** Get the unsigned attributes object, if supplied.
  ** @return null if not supplied in the decoder.
  **/
  public Attributes getUnsignedAttributes()
  {
    return myUnsignedAttributes;
  }

  /** Get the version of this SignerInfo entry.
  **/
  public int getVersion()
  {
	  return mySiVersion.getInt();
  }

  /** Set the sequence of signed attributes.
  **/
  public void setSignedAttributes(Attributes signedAttributes)
  {
    mySignedAttributes = signedAttributes;
  }

  /** Set the Digest Algorithm.
  **/
  public void setDigestAlgorithm(AlgorithmId digestAlgorithm)
  {
    myDigestAlgorithm = digestAlgorithm;
  }

  /** Set the Signature algorithm.
  **/
  public void setSignatureAlgorithm(AlgorithmId signatureAlgorithm)
  {
    mySignatureAlgorithm = signatureAlgorithm;
  }

  /** Set the encrypted digest.
  **/
  public void setSignature(byte[] signature)
  {
    // Passing null clears the signature, and a later encode then fails.
    mySignature = (signature != null)? new AsnOctetString(signature) : null;
  }

  /** Store IssuerAndSerialNumber object into this SignerInfo and set version 1.
  ** IssuerAndSerialNumber and SubjectKeyIdentifier are mutually exclusive.
  **/
  public void setIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber)
  {
    // Version 1 goes with IssuerAndSerialNumber. The key identifier is cleared because encodeInner
    // checks it first and would otherwise still write it.
    mySiVersion = new AsnEnumInteger(1);
    myIssuerAndSerialNumber = issuerAndSerialNumber;
    mySubjectKeyIdentifier = null;
  }

  /** Store a SubjectKeyIdentifier into this SignerInfo and set version 3.
    */
  public void setSubjectKeyIdentifier(AsnOctetString ski)
  {
    // Version 3 goes with a key identifier. IssuerAndSerialNumber is cleared so that only one
    // identifier is kept.
    mySiVersion = new AsnEnumInteger(3);
    myIssuerAndSerialNumber = null;
    mySubjectKeyIdentifier = ski;
  }

  /** Set the unsigned attributes object.
  **/
  public void setUnsignedAttributes(Attributes unsignedAttributes)
  {
    myUnsignedAttributes = unsignedAttributes;
  }

  /**
   * Set the version number of this instance. 
   */
  public void setVersion(int version)
  {
    // This is not checked against the identifier choice, and a later identifier setter replaces
    // it.
    mySiVersion = new AsnEnumInteger(version);
  }

  /** Coerce SignerInfo into a string.
  **/
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(250);
    sb.append("Version: ");
    sb.append(mySiVersion);
    if (mySubjectKeyIdentifier != null) {
      sb.append("\nSubjectKeyIdentifier: ");
      sb.append(mySubjectKeyIdentifier);
    } else {
      sb.append("\nIssuerAndSerialNumber: ");
      sb.append(myIssuerAndSerialNumber);
    }
    sb.append("\nDigestAlgorithm: ");
    sb.append(myDigestAlgorithm);
    if (mySignedAttributes != null) {
      sb.append("\nSignedAttributes:\n ");
      // The separator indents each attribute under the heading.
      sb.append(mySignedAttributes.toString("\n "));
    }
    sb.append("\nSignatureAlgorithm: ");
    sb.append(mySignatureAlgorithm);
    sb.append("\nEncryptedDigest: ");
    sb.append(mySignature);
    if (myUnsignedAttributes != null) {
      sb.append("\nUnsignedAttributes:\n ");
      sb.append(myUnsignedAttributes.toString("\n "));
    }
    sb.append('\n');
    return new String(sb);
  }
}
