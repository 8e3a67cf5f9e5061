/*
 * Models a time-stamp response as a DER SEQUENCE holding a status info and an optional time-stamp
 * token. encodeInner writes the status, and then the token only when one is set. decodeInner reads
 * the status and takes a token only if the next element has a SEQUENCE tag.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class TimeStampResp extends AsnObject {

  private PKIStatusInfo status;

  private TimeStampToken timeStampToken;

  public TimeStampResp() {
    super( Asn.theTagSequence );    
  }

  public TimeStampResp( DerDecode decoder ) throws AsnException {
    this();
    decode( decoder );
  }

  public void setPKIStatusInfo( PKIStatusInfo s ) {
    status = s;
  }

  public void setTimeStampToken( TimeStampToken token ) {
    timeStampToken = token;
  }

  public TimeStampToken getTimeStampToken() {
    return timeStampToken;
  }

  public PKIStatusInfo getPKIStatusInfo() {
    return status;
  }
  
  public int encodeInner( DerEncode encoder ) throws AsnException {
    int l = 0;

    // status has no null check, so it must be set before encoding.
    l += status.encode( encoder );

    if ( null != timeStampToken )
      l += timeStampToken.encode( encoder );

    return l;
  }

  public void decodeInner( DerDecode decoder ) throws AsnException {

    status = new PKIStatusInfo( decoder );

    // A response that carries only a status leaves timeStampToken null, and getTimeStampToken then
    // returns null.
    if ( decoder.isTag( Asn.theTagSequence ) )
      timeStampToken = new TimeStampToken( decoder );

  }

  public String toString(){
    StringBuffer stringbuffer = new StringBuffer();

    stringbuffer.append( "Timestamp Response: " );
    
    // status is used without a null check, so printing needs it set.
    stringbuffer.append( status.toString() );

    if ( timeStampToken instanceof TimeStampToken )    
      stringbuffer.append( timeStampToken.toString() );

    stringbuffer.append( "\n" );

    return stringbuffer.toString();
  }

}
