package com.ixnemex.security.util;

/** ASN/DER object encoder-decoder
*
*/
public class AsnAny extends AsnObject implements Cloneable {

    /*----------------------------------------------------------------------
    *       PUBLIC CONSTRUCTORS
    *======================================================================*/
    /** Create AsnAny with non-specified tag value.
    */
    public AsnAny() {
        // Tag 0 only marks "not yet known". decode replaces it with the tag actually read.
        super(0);
    }
    
    /** Create AsnAny with specified tag value.
    */
    public AsnAny(int tag) {
        super(tag);
    }

    /** Create AsnAny using the specified byte array.
    */
    public AsnAny(int tag, byte[] value) {
        super(tag, value);
    }

    /** Create AsnAny using the specified 
    *   {@link DerDecode DER decoder}.
    * @param   data   decoder to use to create ASN.1 object
    * @throws    AsnException    exception while decoding data
    */
    public AsnAny(DerDecode data) throws AsnException {
        super(0);
        decode(data);
    }


    /*----------------------------------------------------------------------
    *       PUBLIC DECODING/ENCODING
    *======================================================================*/
    /** Decode using the specified DER decoder.
    * @param   decoder  the {@link DerDecode decoder}
    * @throws    AsnException   error occured during decoding
    */
    public void decode(DerDecode decoder) throws AsnException {
        myEncoded = null;
        // The tag must be read before the value, because getValue is given that tag.
        myTag = decoder.tag();
        myValue = decoder.getValue(myTag);
    }

    /** Encode using the specified DER encoder.
    * @param   encoder  the {@link DerEncode encoder}
    * @return    number of bytes encoded
    * @throws    AsnException   error occured during encoding
    */
    public int encode(DerEncode encoder) throws AsnException {
        // Once bytes are cached by getEncoded, they are written as is, and later changes to myTag
        // or myValue, other than by decode, are not reflected. Without a cache, myValue must be non-null.
        if (null != myEncoded)
            myLength = encoder.putEncoded(myEncoded, 0, myEncoded.length);
        else myLength = encoder.encodeValue(myTag, myValue.length, myValue);
        return myLength;
    }

    /**
     * Encodes only on first call and returns the same cached array afterwards.
     */
    public byte[] getEncoded() throws AsnException {
        if (null == myEncoded) myEncoded = toByteArray();
        return myEncoded;
    }
    /*----------------------------------------------------------------------
    *       PROTECTED FIELDS
    *======================================================================*/
    protected byte[] myEncoded;
}
