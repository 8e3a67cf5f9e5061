package com.ixnemex.security.util;

/** ASN/DER array element.
* This interface must be implemented by all classes
* that can be elements in an ASN array.<p>
*
*/

public interface AsnArrayElem {
    //---------------------------------------------------------
    //  Abstract methods
    //---------------------------------------------------------
    /** Decode element using specified {@link DerDecode DER decoder}.
    * @param   decoder  specified DER decoder
    * @throws    AsnException   exception while decoding array
    */
    public void decode(DerDecode decoder) throws AsnException;

    /** Encode element using specified {@link DerEncode encoder}.
    * @param   encoder  specified DER encoder
    * @throws    AsnException   exception while encoding array
    */
    public int encode(DerEncode encoder) throws AsnException;
}
