package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;

/**
 * X.509 display text object.
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * DisplayText ::= CHOICE {
 *      visibleString       VisibleString (SIZE (1..200)),
 *      bmpString           BMPString     (SIZE (1..200)),
 *      utf8String          UTF8String    (SIZE (1..200)),
 *      ia5String           IA5String
 * }
 * </pre> </blockquote>
 */
public class DisplayText extends AsnString {
    /**
     * Constructs an empty X.509 display text object.
     */
    public DisplayText() {
        // Tag 0 marks an encoding not yet chosen; setString picks UTF8String in that case.
        super(0);
    }    
    
    /**
     * Constructs a display text object from DER encoded input.
     * @param decoder           DER decoder.
     * @exception AsnException      thrown if invalid data or DER encoding.
     */
    public DisplayText(DerDecode decoder) throws AsnException {
        super(0);
        decode(decoder);
    }

    /**
     * Constructs a display text object from a string.
     * @param str               Unicode display text.
     */
    public DisplayText(String str) {
        // Without an encoding name the text is a UTF8String (tag 12).
        super(12, str);
    }

    /**
     * Constructs a display text object from a string and encoding.
     * @param str               Unicode display text.
     * @param encoding          "IA5_STRING" or "VISIBLE_STRING" or "BMP_STRING" or "UTF8_STRING"
     */
    public DisplayText(String str, String encoding) {
        // Unknown or unsupported encoding names throw IllegalArgumentException.
        super(getEncodingTag(encoding), str);
    }

    /**
     * Decodes display text from DER encoded input.
     * @param decoder           DER decoder.
     * @exception AsnException      thrown if invalid data or DER encoding.
     */
    @Override
    public void decode(DerDecode decoder) throws AsnException {
        // The tag is checked before super.decode reads the value, so only the four CHOICE string
        // types are accepted.
        int tag = decoder.tag();

        // UTF8String, IA5String, VisibleString, BMPString
        switch (tag) {
            case 12:
            case 22:
            case 26:
            case 30:
                super.decode(decoder);
                break;

            default:
                throw new AsnException("Invalid DisplayText type, " + tag);
        }
    }

    /**
     * Sets the encoding type of display text object.
     * @param encoding          "IA5_STRING" or "VISIBLE_STRING" or "BMP_STRING" or "UTF8_STRING"
     */
    public void setEncoding(String encoding) {
        // Type and tag are kept equal, so the chosen string type is what gets encoded.
        myType = myTag = getEncodingTag(encoding);
    }

    /**
     * Sets the string of display text object.
     * @param str               Unicode display text.
     */
    @Override
    public void setString(String str) {
        // Only an object with no chosen encoding switches to UTF8String; an existing encoding is
        // kept.
        if (0 == myTag) {
            myTag = 12;
            myType = 12;
        }
        super.setString(str);
    }

    protected static int getEncodingTag(String encoding) {
        int tag;

        // Null or empty means UTF8String. Other names are resolved by Asn.getTagValue, and any
        // ASN.1 type outside the four CHOICE strings is rejected.
        if (encoding != null && !encoding.isEmpty()) {
            tag = Asn.getTagValue(encoding);
        } else {
            tag = 12;
        }
        // UTF8String, IA5String, VisibleString, BMPString
        switch (tag) {
            case 12:
            case 22:
            case 26:
            case 30:
                break;
            default:
                throw new IllegalArgumentException("Invalid DisplayText encoding: " + encoding);
        }
        return tag;
    }
}
