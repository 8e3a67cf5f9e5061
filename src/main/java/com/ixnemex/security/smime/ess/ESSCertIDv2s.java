/*
 * A DER SEQUENCE OF ESSCertIDv2 entries. Besides being built empty, from an array or from a
 * decoder, it can be built from a certificate set. In that case each certificate is hashed either
 * with the default SHA-256 or with one given algorithm shared by all entries, and the entries keep
 * the set's index order.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.pkcs7.Certificates;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

public class ESSCertIDv2s extends AsnArray<ESSCertIDv2>{
  public ESSCertIDv2s(){
    super(ESSCertIDv2.class, Asn.theTagSequence);
  }

  public ESSCertIDv2s( ESSCertIDv2[] myArray ) {
    super(ESSCertIDv2.class, Asn.theTagSequence);
    // A null array gives an empty sequence; null entries inside the array are added as they are.
    if ( myArray != null )
      for ( ESSCertIDv2 id : myArray )
        addElement( id );
  }

  public ESSCertIDv2s( DerDecode decoder ) throws AsnException {
    super(ESSCertIDv2.class, Asn.theTagSequence);
    this.decode( decoder );
  }

  public ESSCertIDv2s( Certificates certs ) throws AsnException, CertificateException, NoSuchAlgorithmException {
    super(ESSCertIDv2.class, Asn.theTagSequence);
    for ( int i = 0; i < certs.size(); i++ ) 
      addElement( new ESSCertIDv2( certs.get( i ) ) );
  }

  /**
   * If hashing any certificate fails, for example because the algorithm has no provider, the
   * exception leaves the constructor and no object is returned.
   */
  public ESSCertIDv2s( Certificates certs, AlgorithmId certIDHashAlgorithm ) throws CertificateEncodingException, NoSuchAlgorithmException, AsnException {
    super(ESSCertIDv2.class, Asn.theTagSequence);
    for ( int i = 0; i < certs.size(); i++ ) 
      addElement( new ESSCertIDv2( certs.get( i ), certIDHashAlgorithm ) );
  }

  /**
   * Appends with no checks, so duplicate and null entries are kept.
   */
  public void addElement( ESSCertIDv2 newESSCertIDv2 ) {
    myElems.add( newESSCertIDv2 );
  }
}
