package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

/**
 * PKCS #7 EncapsulatedContentInfo
 *
 * Similar to ContentInfo except for how the content is encoded.
 *
   <code>
   SEQUENCE {
    contentType ContentType ( object identifier )
    content
    [0] EXPLICIT (AsnOctetString containing DER) OPTIONAL
   }
   </code>
 *
 */
public class EncapsulatedContentInfo extends ContentInfo {

    /**
     * Construct
     */
    public EncapsulatedContentInfo () {
        super ();
    }

    /**
     * Constructor
     *
     * @param contentType content type
     * @param content actual contents
     */
    public EncapsulatedContentInfo (AsnObjectIdentifier contentType,
            AsnObject content) {
        super (contentType, content);
    }


    /**
     * Construct from DER encoding
     *
     * @param code DER encoding
     * @exception AsnException on error
     */
    public EncapsulatedContentInfo (DerDecode code)
            throws AsnException {
        super (code);
    }

    @Override
    public void decodeInner(DerDecode code) throws AsnException {
         // This is the same as the parent decode, except for how the [0] content is unwrapped.
         myContentType = new AsnObjectIdentifier (code);
         myContentType = Oid.getOid(myContentType);
         myContent = null;
         // optional [0] constructed content
         if (code.isTag (0x50000000)) {
             myContent = myContentType.getSyntaxInstance();
             if (null == myContent) {
                 // Not a recognized syntax - just decode it as an any
                 myContent = new AsnAny();
             }
             // Only id-data content is decoded directly under the explicit [0]. Any other type is
             // read as an OCTET STRING whose bytes are then decoded as the content's own DER.
             if (Pkcs7.theData.equals (myContentType)) {
                 myContent.decodeExplicit (code, 0x50000000);
             } else {
                 AsnOctetString wrapper = new AsnOctetString();
                 wrapper.decodeExplicit(code, 0x50000000);
                 myContent.decode (new DerDecode (wrapper.getValue()));
             }
        }
    }

    @Override
    public int encodeInner (DerEncode code) throws AsnException {
        int l = 0;

        l += myContentType.encode (code);
        if (myContent != null) {
            // id-data content is encoded directly under [0]; for every other content type the
            // full DER of the content is wrapped in an OCTET STRING under [0].
            if (Pkcs7.theData.equals (myContentType)) {
                l += myContent.encodeExplicit (code, 0x50000000);
            } else {
                byte [] bytes = myContent.toByteArray();
                l += (new AsnOctetString(bytes))
                        .encodeExplicit (code, 0x50000000);
            }
        }
        return l;
    }

    /**
     * Get contents as a byte array
     *
     * @return contents
     *
     * @exception AsnException on error
     */
    @Override public byte [] getMessage () throws AsnException {
        // With no content this returns null, not an empty array.
        if (myContent == null) {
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
    @Override public byte [] getMessage (AsnObject supplied)
            throws AsnException {
        // For types other than id-data, supplied becomes an OCTET STRING holding the content's
        // complete DER, so that encoding is what gets returned.
        if (! Pkcs7.theData.equals (myContentType)) {
            // Non id-data contents
            supplied = new AsnOctetString (supplied.toByteArray ());
        }
        return super.getMessage (supplied);
    }
}
