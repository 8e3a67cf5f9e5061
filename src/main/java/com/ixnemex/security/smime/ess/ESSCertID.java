/*
 * Models an ESS certificate identifier: a SHA-1 hash of a certificate's DER encoding plus an
 * optional issuer-and-serial reference. The certificate constructor fills both fields. decodeInner
 * reads the hash, and then the issuer-serial only when a SEQUENCE follows. encodeInner writes the
 * fields back in that order and drops the issuer-serial when it is null. ESSCertIDs collects these
 * identifiers into a sequence.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class ESSCertID extends AsnObject {

  private IssuerSerial essIssuerSerial;
  private AsnOctetString certHash; 

  public ESSCertID() {
    super( Asn.theTagSequence );    
  }

  public ESSCertID( DerDecode decoder ) throws AsnException {
    super( Asn.theTagSequence );    
    decode( decoder );
  }

  public ESSCertID( X509Certificate certificate ) throws CertificateEncodingException, AsnException {
    super( Asn.theTagSequence );    
 
    try {
      // ESSCertID always hashes with SHA-1; without a provider the hash stays unset.
      certHash = new AsnOctetString( MessageDigest.getInstance( "SHA-1" ).digest( certificate.getEncoded() ) );
    } catch ( NoSuchAlgorithmException e ) { }

    // The issuer-serial is built from the certificate whether or not the hash was computed.
    essIssuerSerial =new IssuerSerial( certificate );

  }

  public void setESSIssuerSerial( IssuerSerial id2sn ) {
        essIssuerSerial = id2sn;
  }

  public IssuerSerial getESSIssuerSerial() {
    return essIssuerSerial;
  }

  /**
   * Rejects null, so once this setter is used encodeInner has a hash to write; the bytes are
   * wrapped as given, with no length check.
   */
  public void setCertHash( byte[] hash ) {
    if ( null == hash )
      throw new IllegalArgumentException( "Cert hash must not be null." );

    certHash = new AsnOctetString( hash );
  }

  public AsnOctetString getCertHash() {
    return certHash;
  }

  public void decodeInner( DerDecode decoder ) throws AsnException {

    certHash = new AsnOctetString( decoder );
    // An absent issuer-serial is stored as null, which encodeInner then leaves out.
    essIssuerSerial = decoder.isTag( Asn.theTagSequence ) ? new IssuerSerial( decoder ) : null;

  }

  public int encodeInner( DerEncode encoder ) throws AsnException {
    int l = 0;

    // certHash has no null check, so it must be set, by the certificate constructor, the setter or
    // decoding, before encoding.
    l += certHash.encode( encoder );

    if ( null != essIssuerSerial )
      l += essIssuerSerial.encode( encoder );

    return l;
  }

  /**
   * Each part is printed only when set, so a decoded ID without an issuer-serial prints only its
   * hash.
   */
  public String toString() {
    StringBuffer stringbuffer = new StringBuffer();

    if ( certHash instanceof AsnOctetString )
      stringbuffer.append( "CertHash: " + certHash.toString() );

    if ( essIssuerSerial instanceof IssuerSerial ) 
      stringbuffer.append( ", IssuerSerial: " + essIssuerSerial.toString() );

    stringbuffer.append( "\n" );

    return stringbuffer.toString();
  }

} // ESSCertID
