/*
 * Models the version 2 ESS certificate identifier: a hash algorithm, a certificate hash made with
 * that algorithm, and an optional issuer-and-serial reference. Every constructor sets a hash
 * algorithm first, SHA-256 by default, because encodeInner reads it without a null check. The
 * certificate constructors hash the certificate's DER encoding with the chosen algorithm and build
 * the issuer-serial from that certificate. decodeInner and encodeInner share the field order
 * algorithm, hash, issuer-serial. The algorithm is written only when it is not the parameterless
 * default, so a default ID round-trips with that field omitted.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class ESSCertIDv2 extends AsnObject {

  /**
   * The DEFAULT algorithm; encodeInner compares against it to decide whether to omit the field.
   */
  private static final AsnObjectIdentifier defaultHashAlgorithmOid = Oid.theSha256; 

  private AlgorithmId hashAlgorithm;

  private IssuerSerial essIssuerSerial;
  private AsnOctetString certHash; 

  public ESSCertIDv2() {
    super( Asn.theTagSequence );    
    // Default hash algorithm
    this.setHashAlgorithm( new AlgorithmId( defaultHashAlgorithmOid ) );
  }

  /**
   * decodeInner overwrites this default when the input carries an algorithm.
   */
  public ESSCertIDv2( DerDecode decoder ) throws AsnException {
    super( Asn.theTagSequence );
    // Default hash algorithm
    this.setHashAlgorithm( new AlgorithmId( defaultHashAlgorithmOid ) );
    decode( decoder );
  }

  public ESSCertIDv2( X509Certificate certificate, AlgorithmId hashAlgorithm ) throws CertificateEncodingException, AsnException, NoSuchAlgorithmException {
    super( Asn.theTagSequence );
    // The algorithm's identity name is passed to MessageDigest.getInstance, and
    // NoSuchAlgorithmException propagates when no provider knows it, so no half-built ID is
    // returned.
    String hashId = hashAlgorithm.getIdentity();
    this.setHashAlgorithm( hashAlgorithm );
    this.setCertHash( MessageDigest.getInstance( hashId ).digest( certificate.getEncoded() ) );
    essIssuerSerial = new IssuerSerial( certificate );
  }

  /**
   * Uses a new AlgorithmId for the default OID, so the hash is made with SHA-256 and the algorithm
   * field is omitted when encoding.
   */
  public ESSCertIDv2( X509Certificate certificate ) throws CertificateEncodingException, AsnException, NoSuchAlgorithmException {
    // Default hash algorithm
    this( certificate, new AlgorithmId( defaultHashAlgorithmOid ) );
  }

  public void setHashAlgorithm( AlgorithmId bei ) {
    hashAlgorithm = bei;
  }

  public AlgorithmId getHashAlgorithm() {
    return hashAlgorithm;
  }

  public void setESSIssuerSerial( IssuerSerial id2sn ) {
        essIssuerSerial = id2sn;
  }

  public IssuerSerial getESSIssuerSerial() {
    return essIssuerSerial;
  }

  public void setCertHash( byte[] hash ) {
    if ( null == hash )
      throw new IllegalArgumentException( "Cert hash must not be null." );

    certHash = new AsnOctetString( hash );
  }

  public AsnOctetString getCertHash() {
    return certHash;
  }

  /**
   * hashAlgorithm, when present, replaces the default. Field order matches encodeInner.
   */
  public void decodeInner( DerDecode decoder ) throws AsnException {

    // Both the algorithm and the issuer-serial start with a SEQUENCE tag, so only position tells
    // them apart: a SEQUENCE before the OCTET STRING is the algorithm, and one after it is the
    // issuer-serial.
    if ( decoder.isTag( Asn.theTagSequence ) )
      hashAlgorithm = new AlgorithmId( decoder );
    certHash = new AsnOctetString( decoder );
    // An absent issuer-serial is stored as null, which encodeInner then leaves out.
    essIssuerSerial = decoder.isTag( Asn.theTagSequence ) ? new IssuerSerial( decoder ) : null;

  }

  public int encodeInner( DerEncode encoder ) throws AsnException {
    int l = 0;

    // hashAlgorithm is left out when it is the DEFAULT sha256 without parameters.
    if ( !defaultHashAlgorithmOid.equals( hashAlgorithm.getOid() ) || null != hashAlgorithm.getParameter() )
      l += hashAlgorithm.encode( encoder );
    // For example, an ID built with the default algorithm encodes only the hash and the
    // issuer-serial, while one built with any other OID, or with parameters, also writes the
    // algorithm first.
    l += certHash.encode( encoder );

    if ( null != essIssuerSerial )
      l += essIssuerSerial.encode( encoder );

    return l;
  }

  /**
   * Parts are joined with a leading comma, and each is printed only when set.
   */
  public String toString() {
    StringBuffer stringbuffer = new StringBuffer();

    if ( hashAlgorithm instanceof AlgorithmId )
      stringbuffer.append( "HashAlgorithm: " + hashAlgorithm.toString() );

    if ( certHash instanceof AsnOctetString )
      stringbuffer.append( ", CertHash: " + certHash.toString() );

    if ( essIssuerSerial instanceof IssuerSerial ) 
      stringbuffer.append( ", IssuerSerial: " + essIssuerSerial.toString() );

    stringbuffer.append( "\n" );

    return stringbuffer.toString();
  }

} // ESSCertIDv2
