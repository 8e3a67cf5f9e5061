package com.ixnemex.security.util;

import java.io.Serializable;

/** ASN.1 Bit String object
*
*/
public class AsnBitString extends AsnObject implements Cloneable, Serializable {

    private static final long serialVersionUID = -5099558704546069730L;

    /*----------------------------------------------------------------------
    *       PUBLIC CONSTRUCTORS
    *======================================================================*/
    /** Create empty Bit String.
    */
    public AsnBitString() {
        super(Asn.theTagBitString);
    }

    public AsnBitString(byte[] value) {
        super(Asn.theTagBitString, value);
    }
        
    public AsnBitString(String[] names) {
        super(Asn.theTagBitString);
        myNames = names;
    }
    
    public AsnBitString(boolean[] bitValues) {
        super(Asn.theTagBitString);
        setBitValues(bitValues);
    }
    

    /** Create AsnBitString with specified {@link DerDecode DER decoder}.
    * @param   decoder  specified DER decoder
    * @throws    AsnException    error occured while decoding object
    */
    public AsnBitString(DerDecode decoder) throws AsnException {
        super(Asn.theTagBitString);
        decode(decoder);
    }

    public void decode(DerDecode decoder) throws AsnException {
        // The unused-bit count is the first content octet of a DER BIT STRING, so it is read
        // before the value octets.
        myUnusedBits = decoder.getByte();
        myValue = decoder.getValue(myTag);
    }

    /**
     * The header is written with content length 1 + value length. The count byte and value octets
     * follow separately. For example, 2 value bytes give a content length of 3.
     */
    public int encode(DerEncode encoder) throws AsnException {
        // include the unused bits byte in length calculation
        myLength = encoder.encodeValue(myTag, 1 + myValue.length, null);
        encoder.putByte((byte)myUnusedBits);
        encoder.putEncoded(myValue, 0, myValue.length);
        myLength += 1 + myValue.length;
        return myLength;
    }

    public boolean getBit(int bitIndex) {
        if (null == myValue) return false;
        // Bit 0 is the most significant bit of the first byte. Bits in the unused tail read as
        // false. For example, {0xA0} with 5 unused bits has 3 bits: true, false, true.
        if (bitIndex < (myValue.length * 8 - myUnusedBits))
            return (0 != (myValue[bitIndex / 8] & (1 << (7 - (bitIndex % 8)))));
        else return false;
    }

    /** Get ASN name for bit with specified index.
    *   @param   position  Index of bit to get name of
    *   @return String ASN name of bit, or null if not found
    */
    public String getBitName(int position) {
        return (null != myNames && position >= 0 && position < myNames.length)?
	    myNames[position] : null;
    }
    
    /**
     * Computed once and cached. The mask k steps 128 down to 1, then wraps back to 128 for the
     * next byte.
     */
    public boolean[] getBitValues() {
    	if (null == myValue) return null;
        if (null == myBitValues) {
            int l = myValue.length * 8 - myUnusedBits;
            myBitValues = new boolean[l];
            int k = 128;
            for (int i = 0; i < l; i++) {
                if (0 != (myValue[i / 8] & k))
                    myBitValues[i] = true;
                if (1 == k) k = 256;
                k /= 2;
            }
        }
        return myBitValues;
    }
        /** Get the bit names for all the set bits in this instance.  This method
     * uses the bit names if stored in the instance (set either via a call
     * to setBitNames() or by using the constructor that specifies them.
     * If the bit names are not known, then the string value of the
     * bit number is added.
     * @return the bit names as an array of Strings
     */
    public String[] getNamedBits() {
        // Bits without a usable name are reported by their decimal index.
        boolean[] bits = getBitValues();
        if (null == bits) return new String[0];
        int count = 0;
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                count++;
        String[] names = new String[count];
        count = 0;
        for (int i = 0; i < bits.length; i++)
            if (bits[i]) {
                if ((null != myNames) && (i < myNames.length) &&
                        (null != myNames[i]))
                    names[count] = myNames[i];
                else names[count] = Integer.toString(i);
                count++;
            }
        return names;
    }

    /** Get the bits set in the bit string
    * @return  int[] of set bit numbers
    */
    public int[] getSetBits() {
        boolean[] bits = getBitValues();
        if (null == bits) return new int[0];
        int count = 0;
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                count++;
        int[] positions = new int[count];
        count = 0;
        for (int i = 0; i < bits.length; i++)
            if (bits[i])
                positions[count++] = i;
        return positions;
    }

    /** Get number of unused bits in the string.
    *   @return  int the number of unused bits
    */
    public int getUnusedBits() {
        return myUnusedBits;
    }

    public void setBitNames(String[] names) {
        myNames = names;
    }
    
    /**
     * myBitValues keeps the caller's array, but trailing false bits are not encoded. For example,
     * {true,false,true,false} uses 3 bits: 5 unused bits, byte 0xA0. Null or all-false input gives
     * an empty value with 0 unused bits.
     */
    public void setBitValues(boolean[] bitValues) {
        myBitValues = bitValues;
        //  trailing unset bits are dropped from the encoded value
        int l = (null != bitValues) ? bitValues.length : 0;
        while (l > 0 && !bitValues[l - 1]) l--;
        myUnusedBits = (8 - (l & 0x07)) & 0x07;
        myValue = new byte[(l + 7) / 8];
        int k = 128;
        for (int i = 0; i < l; i++) {
            if (bitValues[i]) 
                myValue[i / 8] += k;
            if (1 == k) k = 256;
            k /= 2;
        }
    }    

    public void setNamedBits(String[] bits) {
        if (null != myNames)
            setNamedBits(myNames, bits);
    }
    
    /**
     * Names match case-insensitively and unknown names are ignored. The value array is sized by
     * the highest matched index + 1. No match at all clears the string.
     */
    public void setNamedBits(String[] names, String[] bits) {
        boolean[] values = null;
        int i = names.length;
        while (--i >= 0) {
            for (int j = 0; j < bits.length; j++) {
                if (bits[j].equalsIgnoreCase(names[i])) {
                    if (null == values) values = new boolean[i + 1];
                    values[i] = true;
                }
            }
        }
        setBitValues(values);
    }

    /**
     * Changes only the count. The value bytes and cached bit values are left as they are.
     */
    public void setUnusedBits(int unusedBits) {
        myUnusedBits = unusedBits;
    }

    public byte[] toByteArray() throws AsnException {
        // The content octets are the unused-bit count followed by the value bytes.
        byte[] value = new byte[1 + myValue.length];
        value[0] = (byte)myUnusedBits;
  	System.arraycopy(myValue, 0, value, 1, myValue.length);
        return DerEncode.toByteArray(myTag, value);
    }

    public String toNames(String[] bitNames)
    {
        if (null == myValue) return "";

        StringBuffer sb = new StringBuffer();
        int bits = myValue.length * 8 - myUnusedBits;
        for (int i = 0; i < bits; i++)
        {
            if (getBit(i)) {
                if (0 != sb.length()) sb.append(",");
                // Bits beyond the name array, or with a null name, appear as their index. Entries
                // are joined by "," with no space.
                if ((i < bitNames.length) && (null != bitNames[i]))
                    sb.append(bitNames[i]);
                else sb.append(i);
            }
        }
        return new String(sb);
    }

    public String toString() {
        if (null != myNames) return toNames(myNames);
        else return super.toString();
    }
    
    protected String[]  myNames;
    protected int myUnusedBits;
    protected boolean[] myBitValues;
}
