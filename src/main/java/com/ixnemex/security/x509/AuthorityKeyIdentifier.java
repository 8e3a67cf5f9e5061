/*
 * Encodes and decodes the authority key identifier extension value, guarding each part with its
 * own tag so absent parts are skipped. The issuer and serial number are handled as a pair. Decode
 * reads the serial only after finding the issuer tag, and encode writes it only when the issuer is
 * set. The three-argument constructor keeps the serial only alongside an issuer. equals compares
 * the three fields one by one with null-aware checks.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * <p>The authority key identifier extension provides a means of identifying
 * the public key corresponging to the private key used to sign a certificate.
 * Apart from being used in path validation this extension may be used where
 * an issuer has multiple private keys.</p>
 *
 * <p>This implementation provides ASN.1 marshalling for the AuthorityKeyId
 * type from the PKIX ASN.1 module.</p>
 * <pre>
 *
 * AuthorityKeyIdentifier ::= SEQUENCE {
 *   keyIdentifier [0] KeyIdentifier OPTIONAL ,
 *   authorityCertIssuer [1] GeneralNames OPTIONAL ,
 *   authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL  }
 * </pre>
 */

public class AuthorityKeyIdentifier extends AsnObject
{
  protected AsnOctetString myKeyIdentifier;
  protected AsnInteger myCertSerialNumber;
  protected GeneralNames myCertIssuer;


  public AuthorityKeyIdentifier ()
  {
    super( Asn.theTagSequence );
  }


  /**
   * Parses a complete DER encoding at once, so malformed bytes surface as an AsnException from the
   * constructor.
   */
  public AuthorityKeyIdentifier (byte[] encoded) throws AsnException
  {
    super( Asn.theTagSequence );
    decode( new DerDecode( encoded ) );
  }


  public AuthorityKeyIdentifier (AsnOctetString keyIdentifier,
                                 GeneralNames issuer,
                                 AsnInteger serialNumber)
  {
    super( Asn.theTagSequence );
    myKeyIdentifier = keyIdentifier;
    // Without an issuer the serial number argument is dropped, matching how decode and encode
    // treat the pair.
    if (null != issuer) {
      myCertIssuer = issuer;
      myCertSerialNumber = serialNumber;
    }
  }



  public void decodeInner (DerDecode decoder) throws AsnException
  {

    // Each optional part is tested in the declared order, and a part whose tag is not next stays
    // null.
    if (decoder.isTag( 1073741824 )) {
      myKeyIdentifier = new AsnOctetString();
      myKeyIdentifier.decodeEx( decoder, 1073741824 );
    }

    if (decoder.isTag( 1342177281 )) {
      myCertIssuer = new GeneralNames();
      myCertIssuer.decodeEx( decoder, 1342177281 );
      // The serial is read straight after the issuer without testing its tag first.
      myCertSerialNumber = new AsnInteger();
      myCertSerialNumber.decodeEx( decoder, 1073741826 );
    }
  }



  public int encodeInner (DerEncode encoder) throws AsnException
  {
    int i = 0;
    if (null != myKeyIdentifier) {
      i += myKeyIdentifier.encodeEx( encoder, 1073741824 );
    }
    // Encoding the issuer needs a serial number as well, since both are written together.
    if (null != myCertIssuer) {
      i += myCertIssuer.encodeEx( encoder, 1342177281 );
      i += myCertSerialNumber.encodeEx( encoder, 1073741826 );
    }
    return i;
  }


  public boolean equals (Object o)
  {
    if (this == o) return true;

    if (!(o instanceof AuthorityKeyIdentifier)) return false;
    AuthorityKeyIdentifier other = (AuthorityKeyIdentifier) o;
    // Two fields match when they are the same reference, including both null, or when this side is
    // non-null and equals the other. So an instance with no parts set equals another with no parts
    // set.
    if (myKeyIdentifier != other.myKeyIdentifier &&
        (myKeyIdentifier == null || !myKeyIdentifier.equals( other.myKeyIdentifier )))
      return false;

    if (myCertIssuer != other.myCertIssuer &&
        (myCertIssuer == null || !myCertIssuer.equals( other.myCertIssuer )))
      return false;

    if (myCertSerialNumber != other.myCertSerialNumber &&
        (myCertSerialNumber == null || !myCertSerialNumber.equals( other.myCertSerialNumber ))) {
      return false;
    }

    return true;
  }


  public GeneralNames getCertIssuer ()
  {
    return myCertIssuer;
  }


  public AsnInteger getCertSerialNumber ()
  {
    return myCertSerialNumber;
  }


  public AsnOctetString getKeyIdentifier ()
  {
    return myKeyIdentifier;
  }


  public void setCertIssuer (GeneralNames names)
  {
    myCertIssuer = names;
  }


  public void setCertSerialNumber (AsnInteger serialNumber)
  {
    myCertSerialNumber = serialNumber;
  }


  /**
   * Wraps the raw bytes in a new octet string, replacing any previous identifier.
   */
  public void setKeyIdentifier (byte[] value)
  {
    myKeyIdentifier = new AsnOctetString( value );
  }


  public void setKeyIdentifier (AsnOctetString keyIdentifier)
  {
    myKeyIdentifier = keyIdentifier;
  }


  public String toString ()
  {
    StringBuffer sb = new StringBuffer( 64 );
    if (myKeyIdentifier != null) {
      sb.append( "KeyIdentifier=" );
      sb.append( myKeyIdentifier.toString() );
    }
    if (myCertIssuer != null) {
      if (myKeyIdentifier != null) sb.append( ", " );
      sb.append( "CertIssuer=" );
      sb.append( myCertIssuer.toString() );
      sb.append( ", CertSerialNumber=" );
      sb.append( myCertSerialNumber.toString() );
    }
    return new String( sb );
  }
}
