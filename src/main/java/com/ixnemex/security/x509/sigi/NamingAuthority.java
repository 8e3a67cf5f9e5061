/*
 * Models a naming authority as a DER SEQUENCE of up to three optional parts, an object identifier,
 * a URL and a text, each written only when its field is non-null. Decoding recognises the parts by
 * tag in fixed order, and encoding writes whichever parts are present in the same order, so an
 * empty sequence is valid. The string setters accept null to clear a part.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class NamingAuthority
    extends AsnObject
{
  protected AsnObjectIdentifier myId;
  protected AsnIa5String       myUrl;
  protected AsnString          myText;

  public NamingAuthority() {
    super(Asn.theTagSequence);
  }
  public NamingAuthority(AsnObjectIdentifier id, String url, String text) {
    super(Asn.theTagSequence);
    myId = id;
    setUrl(url);
    setText(text);
  }
  public NamingAuthority(DerDecode dd)
      throws AsnException
  {
    super(Asn.theTagSequence);
    decode(dd);
  }

  public void decodeInner(DerDecode dd)
      throws AsnException
  {
    if (dd.isTag(6)) {
      myId  = new AsnObjectIdentifier(dd);
    }
    if (dd.isTag(22)) {
      myUrl  = new AsnIa5String(dd);
    }
    // Text is taken as any remaining element whose tag is nonzero, after the id and URL checks
    // have had their turn.
    if (0 != dd.tag()) {
      myText = new AsnString(dd);
    }
  }

  public int encodeInner(DerEncode de)
      throws AsnException
  {
    int l = 0;
    if (null != myId) {
      l +=  myId.encode(de);
    }
    if (null != myUrl) {
      l += myUrl.encode(de);
    }
    if (null != myText) {
      l +=  myText.encode(de);
    }
    return l;
  }

  public AsnObjectIdentifier getId() {
    return myId;
  }

  public String getText() {
    return null != myText ? myText.getString() : null;
  }

  public String getUrl() {
    return null != myUrl ? myUrl.getString() : null;
  }

  public void setId(AsnObjectIdentifier id) {
    myId = id;
  }

  public void setText(String text) {
    // Text set here always uses tag 12 (UTF8String), whatever string type a decoded text had.
    myText = null != text ? new AsnString(12, text) : null;
  }

  public void setUrl(String url) {
    myUrl = null != url ? new AsnIa5String(url) : null;
  }

  public String toString() {
    return "Id=" + myId + ", Url=" + myUrl + ", Text=" + myText;
  }
}
