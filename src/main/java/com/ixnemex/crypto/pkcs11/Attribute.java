/*
 * Holds one PKCS#11 attribute as an int type code plus a raw byte value, which may be absent. Next
 * to it sit int constants named for PKCS#11 object classes, hardware features, key types,
 * certificate kinds, OTP settings and attribute types. Equality and hashing use the type and the
 * bytes together. toString picks a decoder by type: object identifiers, issuer and subject names
 * and serial numbers are decoded from DER. Anything else prints as quoted text when every byte is
 * printable ASCII, and as hex otherwise. The int accessors are empty hooks that integer-valued
 * subclasses fill in.
 */
package com.ixnemex.crypto.pkcs11;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.Name;
import com.ixnemex.util.conv.HexConv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

public class Attribute {

    

    /**
     * The attribute type code; typeName and toString choose their output from it.
     */
    protected int myType;
    /**
     * Null for the no-data constructor. Neither the constructors nor setValue copy the array, and
     * getValue hands out the same reference, so a caller who changes the array also changes equals
     * and hashCode.
     */
    protected byte[] myData;
    /**
     * Object-class codes, named after the PKCS#11 CKO_ constants.
     */
    public static final int CKO_DATA = 0;
    public static final int CKO_CERTIFICATE = 1;
    public static final int CKO_PUBLIC_KEY = 2;
    public static final int CKO_PRIVATE_KEY = 3;
    public static final int CKO_SECRET_KEY = 4;
    public static final int CKO_HW_FEATURE = 5;
    public static final int CKO_DOMAIN_PARAMETERS = 6;
    public static final int CKO_MECHANISM = 7;
    public static final int CKO_OTP_KEY = 8;
    /**
     * Every *_VENDOR_DEFINED constant in this class equals Integer.MIN_VALUE, which has only the
     * top bit set.
     */
    public static final int CKO_VENDOR_DEFINED = -2147483648;
    /**
     * Hardware feature type codes.
     */
    public static final int CKH_MONOTONIC_COUNTER = 1;
    public static final int CKH_CLOCK = 2;
    public static final int CKH_USER_INTERFACE = 3;
    public static final int CKH_VENDOR_DEFINED = -2147483648;
    /**
     * Key type codes, named after the PKCS#11 CKK_ constants.
     */
    public static final int CKK_RSA = 0;
    public static final int CKK_DSA = 1;
    public static final int CKK_DH = 2;
    public static final int CKK_EC = 3;
    public static final int CKK_X9_42_DH = 4;
    public static final int CKK_KEA = 5;
    public static final int CKK_GENERIC_SECRET = 16;
    public static final int CKK_RC2 = 17;
    public static final int CKK_RC4 = 18;
    public static final int CKK_DES = 19;
    public static final int CKK_DES2 = 20;
    public static final int CKK_DES3 = 21;
    public static final int CKK_CAST = 22;
    public static final int CKK_CAST3 = 23;
    public static final int CKK_CAST128 = 24;
    public static final int CKK_RC5 = 25;
    public static final int CKK_IDEA = 26;
    public static final int CKK_SKIPJACK = 27;
    public static final int CKK_BATON = 28;
    public static final int CKK_JUNIPER = 29;
    public static final int CKK_CDMF = 30;
    public static final int CKK_AES = 31;
    public static final int CKK_BLOWFISH = 32;
    public static final int CKK_TWOFISH = 33;
    public static final int CKK_SECURID = 34;
    public static final int CKK_HOTP = 35;
    public static final int CKK_ACTI = 36;
    public static final int CKK_CAMELLIA = 37;
    public static final int CKK_ARIA = 38;
    public static final int CKK_MD5_HMAC = 39;
    public static final int CKK_SHA_1_HMAC = 40;
    public static final int CKK_RIPEMD128_HMAC = 41;
    public static final int CKK_RIPEMD160_HMAC = 42;
    public static final int CKK_SHA256_HMAC = 43;
    public static final int CKK_SHA384_HMAC = 44;
    public static final int CKK_SHA512_HMAC = 45;
    public static final int CKK_SHA224_HMAC = 46;
    public static final int CKK_SEED = 47;
    public static final int CKK_GOSTR3410 = 48;
    public static final int CKK_GOSTR3411 = 49;
    public static final int CKK_GOST28147 = 50;
    public static final int CKK_SHA3_224_HMAC = 51;
    public static final int CKK_SHA3_256_HMAC = 52;
    public static final int CKK_SHA3_384_HMAC = 53;
    public static final int CKK_SHA3_512_HMAC = 54;
    public static final int CKK_VENDOR_DEFINED = -2147483648;
    /**
     * Values for the CKA_CERTIFICATE_CATEGORY attribute.
     */
    public static final int CK_CERTIFICATE_CATEGORY_UNSPECIFIED = 0;
    public static final int CK_CERTIFICATE_CATEGORY_TOKEN_USER = 1;
    public static final int CK_CERTIFICATE_CATEGORY_AUTHORITY = 2;
    public static final int CK_CERTIFICATE_CATEGORY_OTHER_ENTITY = 3;
    /**
     * Values for the CKA_JAVA_MIDP_SECURITY_DOMAIN attribute.
     */
    public static final int CK_SECURITY_DOMAIN_UNSPECIFIED = 0;
    public static final int CK_SECURITY_DOMAIN_MANUFACTURER = 1;
    public static final int CK_SECURITY_DOMAIN_OPERATOR = 2;
    public static final int CK_SECURITY_DOMAIN_THIRD_PARTY = 3;
    /**
     * Certificate type codes.
     */
    public static final int CKC_X_509 = 0;
    public static final int CKC_X_509_ATTR_CERT = 1;
    public static final int CKC_WTLS = 2;
    public static final int CKC_VENDOR_DEFINED = -2147483648;
    /**
     * A single bit, 1 << 30, that is set in the array-valued attribute types below.
     */
    public static final int CKF_ARRAY_ATTRIBUTE = 1073741824;
    /**
     * Values for the CKA_OTP_FORMAT attribute.
     */
    public static final int CK_OTP_FORMAT_DECIMAL = 0;
    public static final int CK_OTP_FORMAT_HEXADECIMAL = 1;
    public static final int CK_OTP_FORMAT_ALPHANUMERIC = 2;
    public static final int CK_OTP_FORMAT_BINARY = 3;
    /**
     * Values for the OTP requirement attributes.
     */
    public static final int CK_OTP_PARAM_IGNORED = 0;
    public static final int CK_OTP_PARAM_OPTIONL = 1;
    public static final int CK_OTP_PARAM_MANDATORY = 2;
    /**
     * Attribute type codes. This group alone feeds theAttributeTypes, and toString switches on a
     * few of them.
     */
    public static final int CKA_CLASS = 0;
    public static final int CKA_TOKEN = 1;
    public static final int CKA_PRIVATE = 2;
    public static final int CKA_LABEL = 3;
    public static final int CKA_APPLICATION = 16;
    public static final int CKA_VALUE = 17;
    public static final int CKA_OBJECT_ID = 18;
    public static final int CKA_CERTIFICATE_TYPE = 128;
    public static final int CKA_ISSUER = 129;
    public static final int CKA_SERIAL_NUMBER = 130;
    public static final int CKA_AC_ISSUER = 131;
    public static final int CKA_OWNER = 132;
    public static final int CKA_ATTR_TYPES = 133;
    public static final int CKA_TRUSTED = 134;
    public static final int CKA_CERTIFICATE_CATEGORY = 135;
    public static final int CKA_JAVA_MIDP_SECURITY_DOMAIN = 136;
    public static final int CKA_URL = 137;
    public static final int CKA_HASH_OF_SUBJECT_PUBLIC_KEY = 138;
    public static final int CKA_HASH_OF_ISSUER_PUBLIC_KEY = 139;
    public static final int CKA_NAME_HASH_ALGORITHM = 140;
    public static final int CKA_CHECK_VALUE = 144;
    public static final int CKA_KEY_TYPE = 256;
    public static final int CKA_SUBJECT = 257;
    public static final int CKA_ID = 258;
    public static final int CKA_SENSITIVE = 259;
    public static final int CKA_ENCRYPT = 260;
    public static final int CKA_DECRYPT = 261;
    public static final int CKA_WRAP = 262;
    public static final int CKA_UNWRAP = 263;
    public static final int CKA_SIGN = 264;
    public static final int CKA_SIGN_RECOVER = 265;
    public static final int CKA_VERIFY = 266;
    public static final int CKA_VERIFY_RECOVER = 267;
    public static final int CKA_DERIVE = 268;
    public static final int CKA_START_DATE = 272;
    public static final int CKA_END_DATE = 273;
    public static final int CKA_MODULUS = 288;
    public static final int CKA_MODULUS_BITS = 289;
    public static final int CKA_PUBLIC_EXPONENT = 290;
    public static final int CKA_PRIVATE_EXPONENT = 291;
    public static final int CKA_PRIME_1 = 292;
    public static final int CKA_PRIME_2 = 293;
    public static final int CKA_EXPONENT_1 = 294;
    public static final int CKA_EXPONENT_2 = 295;
    public static final int CKA_COEFFICIENT = 296;
    public static final int CKA_PUBLIC_KEY_INFO = 297;
    public static final int CKA_PRIME = 304;
    public static final int CKA_SUBPRIME = 305;
    public static final int CKA_BASE = 306;
    public static final int CKA_PRIME_BITS = 307;
    public static final int CKA_SUBPRIME_BITS = 308;
    public static final int CKA_VALUE_BITS = 352;
    public static final int CKA_VALUE_LEN = 353;
    public static final int CKA_EXTRACTABLE = 354;
    public static final int CKA_LOCAL = 355;
    public static final int CKA_NEVER_EXTRACTABLE = 356;
    public static final int CKA_ALWAYS_SENSITIVE = 357;
    public static final int CKA_KEY_GEN_MECHANISM = 358;
    public static final int CKA_MODIFIABLE = 368;
    public static final int CKA_COPYABLE = 369;
    public static final int CKA_DESTROYABLE = 370;
    public static final int CKA_EC_PARAMS = 384;
    public static final int CKA_EC_POINT = 385;
    public static final int CKA_SECONDARY_AUTH = 512;
    public static final int CKA_AUTH_PIN_FLAGS = 513;
    public static final int CKA_ALWAYS_AUTHENTICATE = 514;
    public static final int CKA_WRAP_WITH_TRUSTED = 528;
    /**
     * Each template type is CKF_ARRAY_ATTRIBUTE plus a small code; for example, 1073742353 =
     * 1073741824 + 529.
     */
    public static final int CKA_WRAP_TEMPLATE = 1073742353;
    public static final int CKA_UNWRAP_TEMPLATE = 1073742354;
    public static final int CKA_DERIVE_TEMPLATE = 1073742355;
    public static final int CKA_OTP_FORMAT = 544;
    public static final int CKA_OTP_LENGTH = 545;
    public static final int CKA_OTP_TIME_INTERVAL = 546;
    public static final int CKA_OTP_USER_FRIENDLY_MODE = 547;
    public static final int CKA_OTP_CHALLENGE_REQUIREMENT = 548;
    public static final int CKA_OTP_TIME_REQUIREMENT = 549;
    public static final int CKA_OTP_COUNTER_REQUIREMENT = 550;
    public static final int CKA_OTP_PIN_REQUIREMENT = 551;
    public static final int CKA_OTP_COUNTER = 558;
    public static final int CKA_OTP_TIME = 559;
    public static final int CKA_OTP_USER_IDENTIFIER = 554;
    public static final int CKA_OTP_SERVICE_IDENTIFIER = 555;
    public static final int CKA_OTP_SERVICE_LOGO = 556;
    public static final int CKA_OTP_SERVICE_LOGO_TYPE = 557;
    public static final int CKA_GOSTR3410_PARAMS = 592;
    public static final int CKA_GOSTR3411_PARAMS = 593;
    public static final int CKA_GOST28147_PARAMS = 594;
    public static final int CKA_HW_FEATURE_TYPE = 768;
    public static final int CKA_RESET_ON_INIT = 769;
    public static final int CKA_HAS_RESET = 770;
    public static final int CKA_PIXEL_X = 1024;
    public static final int CKA_PIXEL_Y = 1025;
    public static final int CKA_RESOLUTION = 1026;
    public static final int CKA_CHAR_ROWS = 1027;
    public static final int CKA_CHAR_COLUMNS = 1028;
    public static final int CKA_COLOR = 1029;
    public static final int CKA_BITS_PER_PIXEL = 1030;
    public static final int CKA_CHAR_SETS = 1152;
    public static final int CKA_ENCODING_METHODS = 1153;
    public static final int CKA_MIME_TYPES = 1154;
    public static final int CKA_MECHANISM_TYPE = 1280;
    public static final int CKA_REQUIRED_CMS_ATTRIBUTES = 1281;
    public static final int CKA_DEFAULT_CMS_ATTRIBUTES = 1282;
    public static final int CKA_SUPPORTED_CMS_ATTRIBUTES = 1283;
    /**
     * Likewise CKF_ARRAY_ATTRIBUTE plus 1536.
     */
    public static final int CKA_ALLOWED_MECHANISMS = 1073743360;
    public static final int CKA_VENDOR_DEFINED = -2147483648;
    /**
     * Lies in the vendor range, at CKA_VENDOR_DEFINED + 269 = -2147483379.
     */
    public static final int CKA_NON_REPUDIATION = -2147483379;
    /**
     * Built once, at class load, from this class with the "CKA_" prefix; typeName reads names from
     * it.
     */
    private static final Map<Integer, String> theAttributeTypes = Pkcs11.initIntConstantStrings(Attribute.class, "CKA_");
    /**Set the maximum number of bytes of data to print as hex.  Longer data is cut off; 0 disables the limit.*/
    private static int theMaxHex = 10000 ;
    /**
     * Static, so the limit applies to every Attribute in the JVM from the next toString call
     * onward.
     */
    public static void setMaxHex(int maxHex){ theMaxHex = maxHex;}

    /**Create an attribute that has no data.*/
    public Attribute(int type) {
        myType = type;
    }

    /**Create an attribute with the given value.*/
    public Attribute(int type, byte[] data) {
        myType = type;
        myData = data;
    }

    /**
     * The string is parsed as hex into the attribute's bytes.
     */
    public Attribute(int type, String hexString) {
        myType = type;
        myData = HexConv.toByteArray(hexString);
    }

    /**Equality should be based on type and data.*/
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof Attribute) {
            Attribute other = (Attribute) obj;
            // Arrays.equals treats two null arrays as equal, so two no-data attributes of the same
            // type match. hashCode adds Arrays.hashCode, which is 0 for null, to the type so that
            // it agrees with equals; e.g. type 3 with data {1} hashes to 3 + 32 = 35.
            return myType == other.myType && Arrays.equals(myData, other.myData);
        } else
            return false;
    }

    /**The semantics of equality require that we recompute the hash on same as equals.*/
    @Override
    public int hashCode() { return myType + Arrays.hashCode(myData); }

    /**Get a integer value.  Only integer-valued subclasses support this operation.*/
    protected int getInt() {
        // Base attributes return 0 whatever their bytes hold.
        return 0;
    }

    /**Get the value of an attribute.  Null when the attribute has no data.*/
    public byte[] getValue() { return myData; }

    /**Generate a string based on myData.  If theMaxHex is non-zero and the data
     * is longer, the string will be abbreviated.*/
    protected String hexString() {
        String v;
        // Printable data is shown as quoted text and is never cut off; other data is shown as hex.
        // For example, {0x41, 0x42} prints as "AB", and an empty array prints as "". With
        // theMaxHex at 10000, 10001 non-printable bytes print as the hex of the first 10000
        // followed by "...". Callers must pass non-null data, as toString does.
        if (isAscii(myData))
            v = '"' + new String(myData, StandardCharsets.UTF_8) + '"';
        else if (0 != theMaxHex && myData.length > theMaxHex)
            v = HexConv.toHexString(myData, 0, theMaxHex) + "...";
        else
            v = HexConv.toHexString(myData);
        return v;
    }
    /**
     * Accepts only bytes from space to '~'. Java bytes are signed, so 0x80 to 0xFF are negative
     * here and fail the first test, as control bytes do.
     */
    private static boolean isAscii(byte[] data) {
        for (byte b : data) {
            if (b < ' ' || b > '~')
                return false;
        }
        return true;
    }

    // Only integer-valued subclasses store an integer; ignored here.
    protected void setInt(int data) { }

    /**Set data if possible.*/
    public void setValue(byte[] data) { myData = data; }

    /**
     * A no-data attribute reports size 0.
     */
    protected int size() { return (null == myData) ? 0 : myData.length; }

    /**
     * Prints "typeName=value". When there is no data, the value is the word null.
     */
    public String toString() {
        String s = "null";
        if (null != myData) {
            try {
                // The switch goes through type(), so a subclass that overrides type() changes
                // which decoder runs.
                switch (type()) {
                case CKA_OBJECT_ID:
                case CKA_EC_PARAMS:
                    // The bytes are read as a DER object identifier; CKA_EC_PARAMS is decoded the
                    // same way.
                    s = new AsnObjectIdentifier(new DerDecode(myData)).toString();
                    break;
                case CKA_ISSUER:
                case CKA_SUBJECT:
                case CKA_AC_ISSUER:
                    // Issuer and subject bytes are parsed as a Name and shown in its string form.
                    s = new Name(myData).getName();
                    break;
                case CKA_SERIAL_NUMBER:
                    s = new AsnInteger(new DerDecode(myData)).toString();
                    break;
                default:
                    // All other types go to hexString, which applies the ASCII check and
                    // theMaxHex.
                    s = hexString();
                }
            } catch (AsnException e) {
                // If a problem happens formatting the data, just return hexstring.
                s = HexConv.toHexString(myData);
            }
        }
        // Only AsnException is caught above. The fallback prints the full hex, without the ASCII
        // check or theMaxHex cut.
        return typeName() + '=' + s;
    }

    public int type() { return myType; }

    public String typeName() {
        // Types that have no entry in the table fall back to unsigned hex; e.g. 4 gives "0x4", and
        // Integer.MIN_VALUE + 1 gives "0x80000001".
        String name = theAttributeTypes.get(myType);
        if (null == name)
            name = "0x" + Integer.toHexString(myType);
        return name;
    }
}
