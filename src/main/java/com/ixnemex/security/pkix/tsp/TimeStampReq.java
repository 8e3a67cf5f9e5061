/*
 * Models a time-stamp request as a DER SEQUENCE holding a version, a required message imprint, and
 * an optional policy OID, nonce, certificate-request flag and extension list. The setters and
 * addExtension fill the fields. encodeInner writes the fields in a fixed order and skips each
 * optional one that is null. decodeInner reads them back in that same order and picks up each
 * optional field only when the next tag matches it. The decoding constructor builds the empty
 * SEQUENCE first and then decodes into it, so decoded values replace the preset version.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Enumeration;

public class TimeStampReq extends AsnObject {

  /**
   * Preset to 1 so that a request built by hand still encodes a version without a setVersion call;
   * decodeInner overwrites it.
   */
  AsnInteger version = new AsnInteger( 1L );

  MessageImprint messageImprint;

  AsnObjectIdentifier reqPolicy;

  AsnInteger nonce;

  AsnBoolean certReq;

  X509ExtensionImpl extensions;

  public TimeStampReq() {
    super( Asn.theTagSequence );    
  }

  public TimeStampReq( DerDecode decoder ) throws AsnException {
    this();
    decode( decoder );
  }

  public void setVersion( int v ) {
    version = new AsnInteger( v );
  }

  public int getVersion() {
    return version.getInt().intValue();
  }

  public void setMessageImprint( MessageImprint imprint ) {
    messageImprint = imprint;
  }

  public MessageImprint getMessageImprint() {
    return messageImprint;
  }

  public void setReqPolicy( AsnObjectIdentifier reqpolicy ) {
    reqPolicy = reqpolicy;
  }

  public AsnObjectIdentifier getReqPolicy() {
    return reqPolicy;
  }

  public void setNonce( BigInteger n ) {
    nonce = new AsnInteger( n );
  }

  /**
   * Returns null when no nonce was set or decoded, so callers must check before using the value.
   */
  public BigInteger getNonce() {
    if ( null == nonce ) return null;
    return nonce.getInt();
  }

  public void setCertReq( boolean certreq ) {
    certReq = new AsnBoolean( certreq );
  }

  /**
   * An absent flag reads as false, so a request with no flag and one with an explicit false look
   * the same here.
   */
  public boolean isCertReq() {
    if ( certReq == null ) return false;
    return certReq.getBool();
  }

  /**
   * The extension container is created on the first add, so a request that never gets an extension
   * keeps extensions null and encodes none.
   */
  public void addExtension( Extension e ) throws CertificateException {
    if ( extensions == null ) {
      extensions = new X509ExtensionImpl();
    }
    extensions.addElement( e );
  }

  public X509ExtensionImpl getExtensions() {
    return extensions;
  }

  /**
   * Returns null rather than an empty enumeration when no extension was ever added.
   */
  public Enumeration<Extension> extensions() {
    if ( extensions == null )
        return null;

     return extensions.elements();
  }

  /**
   * Adds up the byte counts returned by each encode call. messageImprint has no null check, so it
   * must be set before encoding.
   */
  public int encodeInner( DerEncode encoder ) throws AsnException {
    int l = 0;

    l += version.encode( encoder );
    l += messageImprint.encode( encoder );

    if ( reqPolicy != null )
      l += reqPolicy.encode( encoder );

    if ( nonce != null )
      l += nonce.encode( encoder );

    if ( certReq != null )
      l += certReq.encode( encoder );

    // A container that exists but is empty is skipped, so an empty extension list is never
    // written; decodeInner recognises the list by the same tag value 1342177280.
    if ( ( extensions != null ) && ( extensions.size() > 0 ) )
      l += extensions.encodeEx( encoder, 1342177280 );

    return l;
  }

  public void decodeInner( DerDecode decoder ) throws AsnException {

    version = new AsnInteger( decoder );
    messageImprint = new MessageImprint( decoder );

    // The optional fields are recognised only by their tag, so they must be read in the same order
    // that encodeInner writes them.
    if ( decoder.isTag( Asn.theTagObjectIdentifier ) )
      reqPolicy = new AsnObjectIdentifier( decoder );

    if ( decoder.isTag( Asn.theTagInteger ) )
      nonce = new AsnInteger( decoder );

    if ( decoder.isTag( Asn.theTagBoolean ) )
      certReq = new AsnBoolean( decoder );

    if ( decoder.isTag( 1342177280 ) ) {
      extensions = new X509ExtensionImpl();
      extensions.decodeEx( decoder, 1342177280 );
    }

  }
  
  public String toString(){
    StringBuffer stringbuffer = new StringBuffer();

    stringbuffer.append( "TimestampReq: " );
    
    stringbuffer.append("Version: "+String.valueOf(version)+"\n");
    stringbuffer.append(messageImprint.toString());

    if ( reqPolicy instanceof AsnObjectIdentifier )
      stringbuffer.append( "ReqPolicy: "+reqPolicy.toString()+"\n" );

    if ( nonce instanceof AsnInteger )
      stringbuffer.append( "Nonce: "+nonce.toString()+"\n" );

    // CertReq is always printed, and shows false when the flag is absent.
    stringbuffer.append( "CertReq: " + isCertReq() +"\n" );

    if ( extensions instanceof X509ExtensionImpl ) {
      stringbuffer.append( "Extensions:" );
      Enumeration<Extension> e = extensions.elements();
      while ( e.hasMoreElements() ) {
        stringbuffer.append( "[" + e.nextElement().toString() + "] ");
      }
      stringbuffer.append( "\n" );
    } 

    stringbuffer.append( "\n" );

    return stringbuffer.toString();
  }

}
