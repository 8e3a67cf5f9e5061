package com.ixnemex.security.util;

/** Boolean ASN.1 object.
*
*/
public class AsnBoolean extends AsnObject implements Cloneable {

    /** Create boolean ASN.1 object.
    */
    public AsnBoolean() {
        super(Asn.theTagBoolean);
    }

    /** Create boolean ASN.1 object using the specified DER decoder.
    */
    public AsnBoolean(DerDecode decoder) throws AsnException {
        super(Asn.theTagBoolean);
        decode(decoder);
    }

    /** Create boolean ASN.1 object with specified value.
    *   @param   value  boolean value
    */
    public AsnBoolean(boolean value) {
        super(Asn.theTagBoolean);
        setBool(value);
    }

    public boolean getBool()
    {
        // Any non-zero single byte reads as true. A null value or any other length reads as false.
        return (((myValue != null) && (myValue.length == 1) &&
            (0 != myValue[0])));
    }

    public void setBool(boolean value)
    {
        myValue = new byte[1];
        // true is stored as 0xFF, the value DER requires for TRUE.
        myValue[0] = (byte)((value)? -1 : 0);
    }

    public String toString()
    {
        return (getBool())? "true" : "false";
    }
}
