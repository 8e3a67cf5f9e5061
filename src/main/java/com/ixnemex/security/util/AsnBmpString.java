package com.ixnemex.security.util;

/** ASN/DER object BMP encoder-decoder
*
*/

public class AsnBmpString extends AsnString {

    /*----------------------------------------------------------------------
    *       PUBLIC CONSTRUCTORS
    *======================================================================*/
    public AsnBmpString() {
        // Every constructor fixes the tag to BMPString. The decoding constructor sets the tag
        // before it decodes.
        super(Asn.theTagBmpString);
    }

    /** Create AsnBmpString from specified 
    *   {@link DerDecode DER decoder}.
    * @param   decoder  DER decoder to use to create BMP string
    * @throws    AsnException    exception while decoding object
    */
    public AsnBmpString(DerDecode decoder) throws AsnException {
        super(Asn.theTagBmpString);
        decode(decoder);
    }

    /** Create AsnBmpString with specified Java String.
    * @param   value  string to create ASN.1 object from
    */
    public AsnBmpString(String value) {
        super(Asn.theTagBmpString, value);
    }
}
