/*
 * Models a reference to a certificate by its issuer name and serial number. The certificate
 * constructor wraps the issuer's encoded X.500 name as a single GeneralName and copies the serial.
 * decodeInner and encodeInner use the order issuer then serial. The issuer is optional, and
 * decodeInner detects it by its SEQUENCE tag.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.GeneralNames;
import com.ixnemex.security.x509.Name;

import java.security.cert.X509Certificate;

public class IssuerSerial extends AsnObject {

  private AsnInteger serial;
  private GeneralNames issuer;
  
  public IssuerSerial() {
    super( Asn.theTagSequence );
  }

  public IssuerSerial( DerDecode decoder ) throws AsnException {
    super( Asn.theTagSequence );
    decode( decoder );
  }

  public IssuerSerial( X509Certificate certificate ) {
    super( Asn.theTagSequence );

    try {
      GeneralName[] generalName = new GeneralName[1];
      // Parses the issuer principal's DER encoding into the library's Name; a failure is rethrown
      // as RuntimeException, so this constructor declares no checked exception.
      generalName[0] =  new GeneralName( new Name( certificate.getIssuerX500Principal().getEncoded() ));
      issuer = new GeneralNames( generalName );
      serial = new AsnInteger( certificate.getSerialNumber() );
    } catch ( AsnException e ) {
      throw new RuntimeException( e );
    }
  }

  public void setSerial( AsnInteger serial ) {
        this.serial = serial;
  }

  public AsnInteger getSerialNumber() {
    return serial;
  }

  public void setIssuer( GeneralNames issuer ) {
        this.issuer = issuer;
  }

  public GeneralNames getIssuer() {
    return issuer;
  }

  public void decodeInner( DerDecode decoder ) throws AsnException {

    // With no leading SEQUENCE the issuer stays as it was, which is null for an object built by
    // the decoding constructor.
    if ( decoder.isTag( Asn.theTagSequence ) )
      issuer = new GeneralNames( decoder );

    serial = new AsnInteger( decoder );

  }

  public int encodeInner( DerEncode encoder ) throws AsnException {
    int l = 0;

    // An issuer of null is left out. serial has no null check, so it must be set before encoding.
    if ( issuer != null )
      l += issuer.encode( encoder );

    l += serial.encode( encoder );

    return l;
  }

  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    // Fields that are null print as "null" through string concatenation.
    stringBuffer.append( "SerialNumber: " + serial + ", " );
    stringBuffer.append( "Issuer: " + issuer );
    return stringBuffer.toString();
  }

}
