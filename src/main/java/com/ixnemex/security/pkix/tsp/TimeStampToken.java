/*
 * Wraps a time-stamp token as a ContentInfo whose content is SignedData carrying a TSTInfo. The
 * TSTInfo constructor builds that structure. A sign call then adds one signer whose signed
 * attributes hold a single signing-certificate attribute made from the given certificate, and
 * SignedData.addSigner does the actual signing. The static block registers the three OIDs so that
 * decoding can map them back to their classes. getSignedData and getTSTInfo cast the stored
 * content, so they expect SignedData with a TSTInfo inside it.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.pkcs7.Certificates;
import com.ixnemex.security.pkcs7.ContentInfo;
import com.ixnemex.security.pkcs7.EncapsulatedContentInfo;
import com.ixnemex.security.pkcs7.Pkcs7;
import com.ixnemex.security.pkcs7.Pkcs7Exception;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.smime.ess.SigningCertificate;
import com.ixnemex.security.smime.ess.SigningCertificateV2;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attribute;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeStampToken extends ContentInfo {

  /**
   * Content type of the encapsulated TSTInfo, bound to TSTInfo.class for decoding.
   */
  public static final AsnObjectIdentifier theTSTInfo
                                              = new AsnObjectIdentifier( "1.2.840.113549.1.9.16.1.4", "theTSTInfo", TSTInfo.class);

  public final static AsnObjectIdentifier theSigningCertificate
                                              = new AsnObjectIdentifier( "1.2.840.113549.1.9.16.2.12", "theSigningCertificate", SigningCertificate.class);

  public final static AsnObjectIdentifier theSigningCertificateV2
                                              = new AsnObjectIdentifier( "1.2.840.113549.1.9.16.2.47", "theSigningCertificateV2", SigningCertificateV2.class);

  static {
    // Registers the OIDs declared in this class so they can be decoded.
    Oid.addAllOidsInClass( TimeStampToken.class );
  }

  private Logger logger = Logger.getLogger( getClass().getName() );
  
  public TimeStampToken() {
    super();
  }

  public TimeStampToken( DerDecode decoder ) throws AsnException {
    super( decoder );
  }

  /**
   * Wraps the TSTInfo as encapsulated content in a fresh SignedData, stores it as the content, and
   * marks the content type as signed data.
   */
  public TimeStampToken( TSTInfo tstinfo ) {
    super();
    SignedData sd = new SignedData();
    sd.setContentInfo(
      new EncapsulatedContentInfo( theTSTInfo, tstinfo )
    );
    setContent( sd );
    setContentType( Pkcs7.theSignedData ); 
  }

  /**
   * Throws ClassCastException if the stored content is not SignedData.
   */
  public SignedData getSignedData() {
    return (SignedData)getContent();
  }

  /**
   * Takes only the certificate-request flag from the request and passes it to the four-argument
   * overload, which always uses the SigningCertificate attribute.
   */
  @Deprecated
  public void sign( TimeStampReq tsq, PrivateKey key, X509Certificate certificate, String algorithm ) throws CertificateEncodingException, CertificateException, AsnException, InvalidKeyException, NoSuchAlgorithmException, Pkcs7Exception {
    boolean certReq = tsq.isCertReq();

    sign(key, certificate, algorithm, certReq);
  }

  @Deprecated
  public void sign( PrivateKey key, X509Certificate certificate, String algorithm, boolean certReq ) throws CertificateException, CertificateEncodingException, AsnException, Pkcs7Exception, NoSuchAlgorithmException, InvalidKeyException {

    Attribute[] auth = new Attribute[ 1 ];

    // Parses the certificate's encoding into the library's own certificate type, which both the
    // attribute and addSigner take.
    X509CertificateImpl c = new X509CertificateImpl( certificate.getEncoded() );
  
    // The attribute wraps a one-element certificate list, so exactly one signing certificate is
    // named.
    auth[ 0 ] = new Attribute( theSigningCertificate, new AsnObject[]{ new SigningCertificate( new Certificates( new X509CertificateImpl[]{ c } ) ) } );

    getSignedData().addSigner( key, c, auth, null, algorithm, null, certReq );

  }

  
  public void sign( PrivateKey key, X509Certificate certificate, String algorithm, boolean certReq, String certIDHashAlgorithm ) throws CertificateException, CertificateEncodingException, AsnException, Pkcs7Exception, NoSuchAlgorithmException, InvalidKeyException {

    Attribute[] auth = new Attribute[ 1 ];

    X509CertificateImpl c = new X509CertificateImpl( certificate.getEncoded() );
    
        
    // A null hash algorithm name selects the SigningCertificate attribute. Any other name is
    // resolved by AlgorithmId.getAlgorithmId and selects SigningCertificateV2 with that algorithm.
    if ( certIDHashAlgorithm == null ){
      logger.log( Level.FINE, "Using SigningCertificate with algorithmic identity {0}.", certIDHashAlgorithm );
      auth[ 0 ] = new Attribute( theSigningCertificate, new AsnObject[]{ new SigningCertificate( new Certificates( new X509CertificateImpl[]{ c } ) ) } );
    } else {
      try {
      AlgorithmId algId = AlgorithmId.getAlgorithmId( certIDHashAlgorithm );
      logger.log( Level.FINE, "Using SigningCertificateV2 with algorithmic identity {0}.", certIDHashAlgorithm );
      auth[ 0 ] = new Attribute( theSigningCertificateV2, new AsnObject[]{ new SigningCertificateV2( new Certificates( new X509CertificateImpl[]{ c } ), algId ) } );
      } catch (AsnException e) {
        logger.log( Level.WARNING, "CertIDHashAlgorithm {0} not supported.", certIDHashAlgorithm );
        throw e;
      }
    }

    // The one-element attribute array built above becomes the signer's signed attributes.
    getSignedData().addSigner( key, c, auth, null, algorithm, null, certReq );

  }
  
  /**
   * Casts twice, so it throws ClassCastException unless the content is SignedData and its
   * encapsulated content is a TSTInfo.
   */
  @Deprecated
  public TSTInfo getTSTInfo() throws AsnException {
    return (TSTInfo)getSignedData().getContentInfo().getContent();
  }

}
