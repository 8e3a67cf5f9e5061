package com.ixnemex.security.pkcs7;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.x509.Attribute;

/**
 * PKCS #7 Content type attribute
 */
public class ContentTypeAttribute extends Attribute {
    /**
     * Construct an empty instance.  For use in decoding where
     * the value will be added in decode.
     */
    public ContentTypeAttribute () {
        // The attribute type is fixed to the PKCS #9 content type. The value arrives later through
        // decode or setContentType.
        super (Pkcs9.theContentType);
    }


    /**
     * Set the content type
     *
     * @param oid the OID for the content type
     */
    public void setContentType (AsnObjectIdentifier oid) {
        // The OID is stored as the attribute's single value.
        setSingleValue (oid);
    }


}
