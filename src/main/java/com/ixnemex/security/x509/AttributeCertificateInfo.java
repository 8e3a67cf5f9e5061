/*
 * Holds the body of an attribute certificate and converts it to and from a DER SEQUENCE. Encoding
 * writes the version, the base certificate id and issuer, then the algorithm, serial number,
 * validity, attributes and extensions; decoding reads the same order and builds each part fresh.
 * The version decides which of the base certificate id and the issuer is wrapped in an explicit
 * tag, and encode and decode switch on it the same way. Encoding fills a missing version and
 * algorithm with defaults and stores them, so later getters see those defaults.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnGeneralizedTime;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.sigi.IssuerAndSerial;

public class AttributeCertificateInfo extends AsnObject
{

  /**
   * The constants are the encoded integer values, one below the printed version number, so theV2
   * (1) prints as V2 in toString.
   */
  public final static int theV1 = 0;
  public final static int theV2 = 1;

  protected AsnEnumInteger myVersion;
  protected GeneralNames myIssuer;
  protected AlgorithmId myAlgId;
  protected AsnInteger mySerialNumber;
  protected AttrCertValidityPeriod myValidity;
  protected AsnArray<Attribute> myAttributes;
  protected X509ExtensionImpl myExtensions;
  protected IssuerAndSerial myBaseCertificateId;

  public AttributeCertificateInfo ()
  {
    super( Asn.theTagSequence );
  }


  public int encodeInner (DerEncode encoder) throws AsnException
  {
    int lenght = 0;
    // A missing version becomes theV2 and stays set on this object after the call.
    if (myVersion == null) {
      myVersion = new AsnEnumInteger( theV2 );
    }

    if (null == myAlgId) {
      myAlgId = AlgorithmId.theSha1WithRsaEncryption;
    }

    lenght += myVersion.encode( encoder );
    // For theV1 the base certificate id carries the explicit tag and the issuer is written plain;
    // for theV2 the two roles swap. Any other version value is rejected after the version itself
    // has already been written.
    if (myVersion.getInt() == theV1) {
      lenght += myBaseCertificateId.encodeExplicit( encoder,
                                                    1342177280 );
      lenght += myIssuer.encode( encoder );
    }
    else if (myVersion.getInt() == theV2) {
      lenght += myBaseCertificateId.encode( encoder );
      lenght += myIssuer.encodeExplicit( encoder, 1342177280 );
    }
    else {
      throw new AsnException( "Unsupported attribute certificate version: " +
                              myVersion );
    }
    lenght += myAlgId.encode( encoder );
    lenght += mySerialNumber.encode( encoder );
    lenght += myValidity.encode( encoder );
    // Attributes and extensions are optional on encode, and an empty extension set is omitted;
    // decode always reads the attributes and reads extensions only when present.
    if (null != myAttributes) {
      lenght += myAttributes.encode( encoder );
    }
    if (null != myExtensions && myExtensions.size() != 0) {
      lenght += myExtensions.encode( encoder );
    }

    return lenght;
  }



  public void decodeInner (DerDecode decoder) throws AsnException
  {
    // The version must be read first because it selects the tagging of the next two fields. An
    // unknown value aborts the decode.
    myVersion = new AsnEnumInteger( decoder );

    myBaseCertificateId = new IssuerAndSerial();
    myIssuer = new GeneralNames();

    if (myVersion.getInt() == theV1) {
      myBaseCertificateId.decodeExplicit( decoder,
                                          1342177280 );
      myIssuer.decode( decoder );
    }
    else if (myVersion.getInt() == theV2) {
      myBaseCertificateId.decode( decoder );
      myIssuer.decodeExplicit( decoder, 1342177280 );
    }

    else {
      throw new AsnException( "Unsupported attribute certificate version: " +
                              myVersion );
    }
    myAlgId = new AlgorithmId( decoder );
    mySerialNumber = new AsnInteger();
    mySerialNumber.decode( decoder );
    myValidity = new AttrCertValidityPeriod();
    myValidity.decode( decoder );
    // Attributes are read unconditionally. Extensions are read only when the next element is a
    // SEQUENCE; otherwise myExtensions is not touched.
    myAttributes = new AsnArray<Attribute>(
      decoder, Attribute.class, Asn.theTagSequence );

    if (decoder.isTag( Asn.theTagSequence ))
      myExtensions = new X509ExtensionImpl( decoder );
  }


  public AlgorithmId getAlgorithmId ()
  {
    return myAlgId;
  }


  /**
   * @return Returns the myAttributes.
   */
  public AsnArray<Attribute> getAttributes ()
  {
    return myAttributes;
  }


  /**
   * @param myAttributes The myAttributes to set.
   */
  public void setAttributes (AsnArray<Attribute> myAttributes)
  {
    this.myAttributes = myAttributes;
  }


  /**
   * Creates and stores an empty extension set on first call so callers can add to it. encodeInner
   * still skips an empty set, so calling this alone does not change the encoding.
   */
  public X509ExtensionImpl getExtensions ()
  {
    if (myExtensions == null) {
      myExtensions = new X509ExtensionImpl();
    }
    return myExtensions;
  }


  /**
   * @param myExtensions The myExtensions to set.
   */
  public void setExtensions (X509ExtensionImpl myExtensions)
  {
    this.myExtensions = myExtensions;
  }


  /**
   * @return Returns the myIssuer.
   */
  public GeneralNames getIssuer ()
  {
    return myIssuer;
  }


  /**
   * @param myIssuer The myIssuer to set.
   */
  public void setIssuer (GeneralNames myIssuer)
  {
    this.myIssuer = myIssuer;
  }


  /**
   * @return Returns the mySerialNumber.
   */
  public AsnInteger getSerialNumber ()
  {
    return mySerialNumber;
  }


  /**
   * @param mySerialNumber The mySerialNumber to set.
   */
  public void setSerialNumber (AsnInteger mySerialNumber)
  {
    this.mySerialNumber = mySerialNumber;
  }


  /**
   * Returns 0, the value of theV1, when no version is set, even though encodeInner would write
   * theV2 in that case.
   */
  public int getVersion ()
  {
    return myVersion != null ? myVersion.getInt() : 0;
  }


  public void setVersion (AsnEnumInteger version)
  {
    myVersion = version;
  }


  public IssuerAndSerial getBaseCertificateId ()
  {
    return myBaseCertificateId;
  }


  public void setBaseCertificateId (IssuerAndSerial myBaseCertificateId)
  {
    this.myBaseCertificateId = myBaseCertificateId;
  }


  public void setValidity (AttrCertValidityPeriod validity)
  {
    myValidity = validity;
  }


  public AttrCertValidityPeriod getValidity ()
  {
    return myValidity;
  }


  /**
   * Requires a validity period to be set and returns its start time.
   */
  public AsnGeneralizedTime getValidFrom ()
  {
    return myValidity.getFrom();
  }


  /**
   * Like getValidFrom, but returns the end time.
   */
  public AsnGeneralizedTime getValidTo ()
  {
    return myValidity.getTo();
  }


  public String toString ()
  {
    StringBuilder sb = new StringBuilder( 1000 );
    if (null != myVersion) {
      sb.append( "Version: V" + (myVersion.getInt() + 1) + "\n" );
    }

    sb.append( "SerialNumber: " );
    AsnInteger snr = getSerialNumber();
    if (snr != null) {
      sb.append( "0x" ).append( snr.toString( 16 ) );
      // The hex form is always shown, while the decimal form is added only for serials under 32
      // bits. So 255 prints as 0xff (255), and a long serial prints in hex alone.
      if (snr.getInt().bitLength() < 32) {
        sb.append( " (" ).append( snr ).append( ")" );
      }
    }
    sb.append( "\nAlgorithmId: " );
    sb.append( myAlgId );
    sb.append( "\nIssuer: " );
    sb.append( myIssuer );
    sb.append( "\nBaseCertificateId: " );
    sb.append( myBaseCertificateId );
    sb.append( "\nValid: " );
    sb.append( myValidity );
    sb.append( "\nAttributes: " );
    sb.append( myAttributes );
    if (null != myExtensions)
      sb.append( myExtensions.toString() );
    sb.append( "\n" );
    return sb.toString();
  }


  /**
   * Prints only the name of the first general name of the issuer and of the base certificate
   * issuer, instead of the full structures. If any of those lookups throws a NullPointerException
   * or ClassCastException, the whole result falls back to toString.
   */
  public String toInfoString ()
  {
    StringBuffer sb = new StringBuffer( 1000 );
    if (null != myVersion) {
      sb.append( "Version: V" + (myVersion.getInt() + 1) + "\n" );
    }

    sb.append( "SerialNumber: " );
    sb.append( getSerialNumber().getInt().toString( 16 ) );
    sb.append( "\nAlgorithmId: " );
    sb.append( myAlgId );
    sb.append( "\nIssuer: " );
    try {
      sb.append( myIssuer.elementAt( 0 ).getName() );
      sb.append( "\nBaseCertificateId: issuer=" );
      sb.append( myBaseCertificateId.getIssuer().elementAt( 0 ).getName() );
      sb.append( " , serial=" );
      sb.append( myBaseCertificateId.getSerial().getInt().toString( 16 ) );
    }
    catch (NullPointerException e) {
      return toString();
    }
    catch (ClassCastException e) {
      return toString();
    }

    sb.append( "\nValid: " );
    sb.append( myValidity );
    sb.append( "\nAttributes: " );
    sb.append( myAttributes );
    if (null != myExtensions)
      sb.append( myExtensions.toString() );
    sb.append( "\n" );
    return new String( sb );
  }

}
