/*
 * Models one PDS location as a SEQUENCE of a URL, encoded as IA5String, and a language code,
 * encoded as PrintableString. The string setters wrap plain Java strings, and the getters unwrap
 * them again, with null passing through in both directions. decodeInner and encodeInner keep the
 * URL first and the language second.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * PdsLocation
 * <pre>
 * PdsLocation ::= SEQUENCE
 * {   url         IA5String,
 *     language    PrintableString }
 * </pre>
 */
public class PdsLocation extends AsnObject {

    private AsnIa5String url;
    private AsnPrintableString language;

    public PdsLocation() {
        super(Asn.theTagSequence);
    }

    public PdsLocation(byte[] encoded) throws AsnException {
        super(Asn.theTagSequence);
        decode(new DerDecode(encoded));
    }

    /**
     * Goes through the setters, so a null argument leaves that field null rather than raising an
     * error here.
     */
    public PdsLocation(String url, String language) {
        super(Asn.theTagSequence);
        setUrl(url);
        setLanguage(language);
    }

    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        url = new AsnIa5String(decoder);
        language = new AsnPrintableString(decoder);
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        // Both fields must be set before encoding, because each one has its encode method called.
        int l = 0;
        l += url.encode(encoder);
        l += language.encode(encoder);
        return l;
    }

    public String getLanguage() {
        return language != null ? language.getString() : null;
    }

    public void setLanguage(String language) {
        this.language = language != null ? new AsnPrintableString(language) : null;
    }

    public String getUrl() {
        return url != null ? url.getString() : null;
    }

    public void setUrl(String url) {
        this.url = url != null ? new AsnIa5String(url) : null;
    }

    @Override
    public String toString() {
        // A field that is unset prints as "null" through string concatenation.
        return "url=" + url + ", language=" + language;
    }
}
