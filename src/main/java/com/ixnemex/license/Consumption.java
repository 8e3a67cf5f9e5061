package com.ixnemex.license;

import com.ixnemex.util.types.ByteArray;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Persistent amount of consumed units within a license for a certain item.
 * The amount is stored XORed with a fixed four byte key.
 */

@Entity
public class Consumption {
    private String license;
    private String item;
    // encoded count; the field name is also the database column name
    private byte[] n;
    // four byte XOR key for the stored count
    private static transient byte[] meat = {0, 0, 0, 0};
    @Id 
    @GeneratedValue(strategy=GenerationType.IDENTITY)    
    private int id; //Not used anywhere but serves as unique key in database

    /**
     * JPA needs a no-argument constructor to create the entity when loading it.
     */
    protected Consumption() {
    }

    Consumption(String license, String item) {
        this.license = license;
        this.item = item;
    }
    
    /**
     * A row that has never been incremented has no stored bytes and counts as 0.
     */
    public int getCount(){
        if (n == null) {
            return 0;
        }
        //Decoding amount
        return Integer.parseInt(            
            //Binary to Hex conversion
            ByteArray.bin2hex(
                xor(n, meat)
            )
        ,16);
        
    }
    //Returns Xor of two byte arrays of equal length. Throws NumberFormatException if they are not of equal length
    private byte[] xor(byte[] value, byte[] key) {
        // The stored count is always four bytes (eight hex digits), so the key must also be four
        // bytes.
        if (value.length != key.length) {
            throw new java.lang.NumberFormatException(
                    "Byte arrays of unequal length"
            );
        }
        byte[] result = new byte[value.length];
        for (int i=0; i<key.length; i++) {
            result[i] = (byte) (value[i] ^ key[i]);
        }
        return result;
    }
    /**
     * Reads the current count, adds i and replaces the stored bytes with the encoded new total.
     */
    public void incrementCount(int i) {
        //Hex to Binary, XOR
        
        n = xor(
                //Hex -> Binary
                ByteArray.hex2bin(
                        //Passing as string represented in hex, eight digits
                        //New Count
                        toHex(getCount() + i)
                ),
                meat
        );
    }

    /**
     * Pads to the eight digits that make four bytes. For example, 255 gives "ff" and becomes
     * "000000ff".
     */
    private String toHex(int i) {
        String hex = Integer.toHexString(i);        
        //padding to eight hex digits
        return "00000000".substring(hex.length()) + hex;
    }

    public String getItem() {
        return item;
    }

    public String getLicense() {
        return license;
    }

    
    void setLicense(String license) {
        this.license = license;
    }
}
