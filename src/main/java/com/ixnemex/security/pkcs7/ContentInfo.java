package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.io.ByteArrayOutputStream;

/**
 * PKCS #7 structure
 *
 * The Protocol Data Units have the general form
 *
   <code>
   SEQUENCE {
    contentType ContentType ( object identifier )
    content
    [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL
   }
   </code>
 *
 */
public class ContentInfo extends AsnObject {
    //object identifier for the contents
    protected AsnObjectIdentifier myContentType;

    //the original contents as an ANY
    protected AsnObject myContent;

    // the content types are registered by Pkcs7's static block, so it is loaded with this class
    static { Oid.getOid(Pkcs7.theData); }

    /**
     * Construct
     */
    public ContentInfo () {
        // universal constructed SEQUENCE
        super (0x10000010);
    }

    /**
     * Construct
     *
     * @param contentType content type
     * @param content actual content
     */
    public ContentInfo (AsnObjectIdentifier contentType,
            AsnObject content) {
        super (0x10000010);
        myContentType = contentType;
        myContent = content;
    }


    /**
     * Construct
     *
     * @param code DER encoding
     * @exception AsnException on error
     */
    public ContentInfo (DerDecode code) throws AsnException {
        super (0x10000010);
        decode (code);
    }

    @Override
    public void decodeInner(DerDecode code) throws AsnException {
         // The content type is read first and replaced by the instance that Oid.getOid returns,
         // and the syntax lookup below uses that instance.
         myContentType = new AsnObjectIdentifier (code);
         myContentType = Oid.getOid(myContentType);
         // This is reset so that, when the optional [0] element is absent, a reused instance does
         // not keep content from an earlier decode.
         myContent = null;
         // optional [0] constructed content
         if (code.isTag (0x50000000)) {
             // Content types with no known syntax still decode, as an AsnAny, so parsing does not
             // fail on them.
             myContent = myContentType.getSyntaxInstance();
             if (null == myContent) {
                 // Not a recognized syntax - just decode it as an any
                 myContent = new AsnAny();
             }
             myContent.decodeExplicit (code, 0x50000000);
        }
    }

    @Override
    public int encodeInner(DerEncode code) throws AsnException {
        int l = 0;

        l += myContentType.encode (code);
        if (myContent != null) {
            // Null content is omitted entirely, matching the OPTIONAL [0]. Otherwise the content
            // is wrapped in an explicit [0] tag.
            l += myContent.encodeExplicit (code, 0x50000000);
        }
        return l;
    }

    /**
     * Get content
     *
     * @return contents
     */
    public AsnObject getContent () {
        return myContent;
    }


    /**
     * Get contents as a byte array
     *
     * @return contents
     *
     * @exception AsnException on error
     */
    public byte [] getMessage () throws AsnException {
        // With no content this returns null, not an empty array.
        if (getContent () == null) {
            return null;
        }
        return getMessage (getContent ());
    }

    /**
     * Get contents as a byte array
     *
     * @param supplied will be used for data if available
     *
     * @return contents
     *
     * @exception AsnException on error
     */
    public byte [] getMessage (AsnObject supplied)
            throws AsnException {
        // A value held directly is returned as is. For constructed content with no value, the
        // inner encoding of the stored content, without its own tag and length, is returned
        // instead. supplied must be non-null.
        byte [] value = supplied.getValue ();
        // constructed content without a value: use its inner encoding
        if (value == null
                && 0 != (supplied.getTag () & 0x10000000)) {

            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            getContent ().encodeInner (new DerEncode (out));
            value = out.toByteArray ();
        }
        return value;
    }

    /**
     * Get content type
     *
     * @return type
     */
    public AsnObjectIdentifier getContentType () {
        return myContentType;
    }

    /**
     * Set content
     *
     * @param c content
     */
    public void setContent (AsnObject c) {
        myContent = c;
    }

    /**
     * Set content type
     *
     * @param ct content type
     */
    public void setContentType (AsnObjectIdentifier ct) {
        myContentType = ct;
    }

    /**
     * Convert to a string.
     *
     * @return contents
     */
    @Override public String toString () {
        // The capacity is only an initial size. The content type is printed even when null.
        StringBuilder sb = new StringBuilder (64);
        sb.append (myContentType);
        if (null != myContent) {
            sb.append ("= ");
            sb.append (myContent);
        }
        return sb.toString ();
    }

}
