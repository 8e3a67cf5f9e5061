package com.ixnemex.security.util;

/** ASN/DER Type Identifiers, and functions for converting 
*   type names and numeric values from and to strings.
*
*/
public class Asn {

    /** The number of bits used to specify the tag.
    *   The bits within a tag that are not tagBits() are class and c+constructed.
    */
    public static final int theTagBits              = 0x0FFFFFFF;
    /** If true, then entity is consructed.
    */
    public static final int theConstructed          = 0x10000000;
    /** Application tag class
    */
    public static final int theClassApplication     = 0x20000000;
    /** Context tag class
    */
    public static final int theClassContext         = 0x40000000;
    /** Private tag class
    */
    public static final int theClassPrivate         = 0x60000000;
    /** Tag for constructed and Context classes
    */
    public static final int theConstructedContext   = 0x50000000;
    /** The number of bits used to specify the class
    */
    protected static final int theClassBits   = 0x60000000;
    protected static final int theClassShift  = 23;
    /** Tag for boolean objects
    */
    public static final int theTagBoolean           = 0x1;
    /** Tag for integer objects
    */
    public static final int theTagInteger           = 0x2;
    /** Tag for bit string  objects
    */
    public static final int theTagBitString         = 0x3;
    /** Tag for octet string objects
    */
    public static final int theTagOctetString       = 0x4;
    /** Tag for NULL objects
    */
    public static final int theTagNull              = 0x5;
    /** Tag for object identifier objects
    */
    public static final int theTagObjectIdentifier  = 0x6;
    /** Tag for instance-of objects
    */
    public static final int theTagInstanceOf        = 0x8;
    /** Tag for enumerated objects
    */
    public static final int theTagEnumerated        = 0xA;

    /** Tag for UTF8String objects
    */
    public static final int theTagUtf8String        = 0xC;

    /** Tag for sequence objects
    */
    public static final int theTagSequence          = 0x10000010;
    /** Tag for set objects
    */
    public static final int theTagSet               = 0x10000011;
    /** Tag for numeric string objects
    */
    public static final int theTagNumericString     = 0x12;
    /** Tag for printable string objects
    */
    public static final int theTagPrintableString   = 0x13;
    /** Tag for T61 string objects
    */
    public static final int theTagT61String         = 0x14;
    /** Tag for VideotexString
    */
    public static final int theTagVideotexString    = 0x15;
    /** Tag for IA5 string objects
    */
    public static final int theTagIa5String         = 0x16;
    /** Tag for UTC Time objects
    */
    public static final int theTagUtcTime           = 0x17;
    /** Tag for generalizes time objects
    */
    public static final int theTagGeneralizedTime   = 0x18;
    /** Tag for GraphicString
    */
    public static final int theTagGraphicString     = 0x19;
    /** Tag for visible string objects
    */
    public static final int theTagVisibleString     = 0x1A;
    /** Tag for genreal string objects
    */
    public static final int theTagGeneralString     = 0x1B;
    /** Tag for universal string objects
    */
    public static final int theTagUniversalString   = 0x1C;
    /** Tag for BMP string objects
    */
    public static final int theTagBmpString         = 0x1E;

    /**
     * The theEncoded* and following constants are identifier and length octet masks of a DER
     * encoding. Bits 0xC0 hold the class, 0x20 marks constructed, and 0x1F holds the low tag
     * number. 0x30 and 0x31 are SEQUENCE and SET with the constructed bit set.
     */
    protected static final int theEncodedClassBits      = 0xC0;
    protected static final int theEncodedConstructed    = 0x20;
    protected static final int theEncodedShiftBits      = 0xE0;
    protected static final int theEncodedSequence       = 0x30;
    protected static final int theEncodedSet            = 0x31;
    protected static final int theLowTagBits            = 0x1F;
    /**
     * In the length octet, 0x80 means the long form and the low 7 bits give the count of length
     * octets that follow. 0x80 alone means indefinite length.
     */
    protected static final int theShortLength           = 0x7F;
    protected static final int theLongLengthForm        = 0x80;
    protected static final int theLongLengthOctets      = 0x7F;
    protected static final int theIndefiniteLength      = 0x80;

    //  array of strings for class names, indexed by class number
    protected static final String[] theClassStrings = {
        null, "APPLICATION", "CONTEXT_SPECIFIC", "PRIVATE"};

    //  array of strings for tag names, indexed by values of tags
    protected static final String[] theStrings = {
        null, "BOOLEAN", "INTEGER", "BIT_STRING", "OCTET_STRING", "NULL",
        "OBJECT_IDENTIFIER", null, "INSTANCE_OF", null, "ENUMERATED", null,
        "Utf8String", null, null, null, "SEQUENCE", "SET", "NumericString", 
        "PrintableString", "T61String", "VideotexString", "IA5String", "UTCTime", 
        "GeneralizedTime", "GraphicString", "VisibleString", "GeneralString", 
        "UniversalString", null, "BMPString"
    };

    /**
     * Alternate spellings for the same tag numbers. getTagValue checks them only after theStrings
     * finds no match.
     */
    protected static final String[] theAltStrings = {
        null, null, null, "BitString", "OctetString", null,
        "ObjectIdentifier", null, "InstanceOf" };
    
    //  array of classes associated with tags, indexed by values of tags
    protected static final Class<?>[] theClasses = {
        null, 
        com.ixnemex.security.util.AsnBoolean.class, 
        com.ixnemex.security.util.AsnInteger.class,
        com.ixnemex.security.util.AsnBitString.class,
        com.ixnemex.security.util.AsnOctetString.class,
        com.ixnemex.security.util.AsnNullObject.class,
        com.ixnemex.security.util.AsnObjectIdentifier.class, 
        null,
        com.ixnemex.security.util.AsnInstanceOf.class, 
        null,
        com.ixnemex.security.util.AsnEnumerated.class, 
        null,
        com.ixnemex.security.util.AsnUtf8String.class, 
        null, 
        null, 
        null, 
        null, 
        null,
        com.ixnemex.security.util.AsnNumericString.class, 
        com.ixnemex.security.util.AsnPrintableString.class,
        com.ixnemex.security.util.AsnT61String.class, 
        null,
        com.ixnemex.security.util.AsnIa5String.class, 
        com.ixnemex.security.util.AsnUtcTime.class,
        com.ixnemex.security.util.AsnGeneralizedTime.class, 
        null, 
        null, 
        null, 
        null, 
        null,
        com.ixnemex.security.util.AsnBmpString.class
    };

    /** Get the class name for the specified tag value.
    */
    public static String getClassName(int tag) {
        //  class number is held in bits 29 and 30
        int i = (tag & theClassBits) >> 29;
        // The mask also drops the constructed bit (0x10000000), so i is 1 to 3. For example,
        // 0x40000000 >> 29 = 2, which is "CONTEXT_SPECIFIC". Universal class gives "" rather than
        // the null held in slot 0.
        return (i != 0)? theClassStrings[i] : "";
    }

    /** Get the tag name for the specified tag value.
    */
    public static String getTagName(int tag) {
        // Stripping class and constructed bits lets composite tags resolve. For example,
        // theTagSequence 0x10000010 becomes 0x10, which is "SEQUENCE". Unknown or unnamed tags
        // give "".
        tag = tag & theTagBits;
        return (tag > 0 && tag < theStrings.length && theStrings[tag] != null)? theStrings[tag]: "";
    }
    
    /**
     * Returns only the low tag number, never class or constructed bits, so "SEQUENCE" yields 0x10
     * and not theTagSequence. Names match case-insensitively: primary names first, then
     * alternates, then a decimal string. Anything else, including null, yields 0.
     */
    public static int getTagValue(String tagName) {
        int tag;
        // 30 is the last index of theStrings.
        for (tag = 1; tag <= 30; tag++) {
            if (theStrings[tag] != null && theStrings[tag].equalsIgnoreCase(tagName))
                return tag;
        }
        for (tag = 1; tag < theAltStrings.length; tag++) {
            if (theAltStrings[tag] != null && theAltStrings[tag].equalsIgnoreCase(tagName))
                return tag;
        }
        try {
            return Integer.parseInt(tagName);
        }
        catch (NumberFormatException e) {
            return 0;
        }        
    }
    
    /**
     * Builds a readable form such as "Constructed-CONTEXT_SPECIFIC-BIT_STRING" for 0x50000003.
     * Tags without a name fall back to decimal, so 0x50000007 gives
     * "Constructed-CONTEXT_SPECIFIC-7".
     */
    public static String tagToString(int tag) {
        if ((tag & (theConstructed|theClassBits)) != 0) {
            StringBuilder sb = new StringBuilder();
            if ((tag & theConstructed) != 0) {
                sb.append("Constructed-");
            }
            int i = (tag & theClassBits) >> 29;
            if (i != 0) {
                sb.append(theClassStrings[i]).append('-');
            }
            // The masked tag has no class or constructed bits, so this recursion is only one level
            // deep.
            sb.append(tagToString(tag & theTagBits));
            return sb.toString();
        }
        else {
            if (tag > 0 && tag < theStrings.length && theStrings[tag] != null)
                return theStrings[tag];
        }
        return Integer.toString(tag);
    }
}
