/*
 * A DER SEQUENCE OF ESSCertID entries. It can be built empty, from an array, from a decoder, or
 * from a certificate set, where each certificate yields one SHA-1 based ID in the set's index
 * order.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.pkcs7.Certificates;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

import java.security.cert.CertificateException;

public class ESSCertIDs extends AsnArray<ESSCertID> {
  public ESSCertIDs(){
    super(ESSCertID.class, Asn.theTagSequence);
  }

  public ESSCertIDs( ESSCertID[] myArray ) {
    super(ESSCertID.class, Asn.theTagSequence);
    // A null array gives an empty sequence; null entries inside the array are added as they are.
    if ( myArray != null )
      for ( ESSCertID id : myArray )
        addElement( id );
  }

  public ESSCertIDs( DerDecode decoder ) throws AsnException {
    super(ESSCertID.class, Asn.theTagSequence);
    this.decode( decoder );
  }

  public ESSCertIDs( Certificates certs ) throws AsnException, CertificateException {
    super(ESSCertID.class, Asn.theTagSequence);
    for ( int i = 0; i < certs.size(); i++ ) 
       addElement( new ESSCertID( certs.get( i ) ) );
  }
  
  /**
   * Appends with no checks, so duplicate and null entries are kept.
   */
  public void addElement( ESSCertID newESSCertID ) {
    myElems.add( newESSCertID );
  }
}
