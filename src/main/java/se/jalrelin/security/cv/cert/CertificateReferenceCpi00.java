/*
 * Represents a certificate reference made of a two-character country code, a holder mnemonic of up
 * to nine characters and a five-character sequence number. Byte parsing first rejects anything
 * outside printable ASCII, then decodes the bytes as ISO-8859-1 and passes the text to string
 * parsing. String parsing checks the total length and takes the fixed-width ends, leaving the rest
 * as the mnemonic. The constructor then validates each part, and the encoding joins the three
 * parts back together.
 */
package se.jalrelin.security.cv.cert;

import com.ixnemex.security.util.HexConv;

import java.nio.charset.StandardCharsets;

public class CertificateReferenceCpi00 {

    /*
     Certificate reference for CPI 00:
     country code (2 characters), holder mnemonic (up to 9 characters),
     sequence number (5 characters).
     */

    public static final int LEN_COUNTRY_CODE             = 2;
    public static final int LEN_HOLDER_MNEMONIC_MAX      = 9;
    public static final int LEN_SEQUENCE_NUMBER          = 5;


    private final String countryCode;
    private final String holderMnemonic;
    private final String sequenceNumber;

    /**
     * A null value fails every check, but the mnemonic may be empty.
     */
    public CertificateReferenceCpi00(String countryCode, final String holderMnemonic, final String sequenceNumber) {
        if (countryCode == null || countryCode.length() != LEN_COUNTRY_CODE){
            throw new IllegalArgumentException("Invalid countryCode: " + countryCode);
        }
        if (holderMnemonic == null || holderMnemonic.length() > LEN_HOLDER_MNEMONIC_MAX){
            throw new IllegalArgumentException("Invalid holderMnemonic: " + holderMnemonic);
        }
        if (sequenceNumber == null || sequenceNumber.length() != LEN_SEQUENCE_NUMBER){
            throw new IllegalArgumentException("Invalid sequenceNumber: " + sequenceNumber);
        }
        this.countryCode = countryCode;
        this.holderMnemonic = holderMnemonic;
        this.sequenceNumber = sequenceNumber;
    }

    public static CertificateReferenceCpi00 parse(final byte[] val) {
        // An empty array passes this check and is then rejected by the length check in the string
        // parser.
        if(!isAscii(val)) {
            throw new IllegalArgumentException("CertificateReferenceCpi00 must be ascii: "+ HexConv.toHexString(val));
        }

        return parse(new String(val, StandardCharsets.ISO_8859_1));
    }


    public static CertificateReferenceCpi00 parse(final String value) {
        if(null == value || !hasCorrectLength(value.length())) {
            throw new IllegalArgumentException("Invalid CertificateReferenceCpi00: "+value);
        }

        // For example, "SEABC00001" (10 characters) splits into "SE", "ABC" and "00001", and a
        // 7-character input gives an empty mnemonic.
        return new CertificateReferenceCpi00(
            value.substring(0, LEN_COUNTRY_CODE),
            value.substring(LEN_COUNTRY_CODE, value.length() - LEN_SEQUENCE_NUMBER),
            value.substring(value.length() - LEN_SEQUENCE_NUMBER, value.length()));
    }

    private static boolean isAscii(final byte[] data) {
        for (byte b : data) {
            // Java bytes are signed, so every value from 0x80 upward is negative and is rejected
            // here too.
            if(b < 0x20 || b > 0x7e) {
                return false;
            }
        }

        return true;
    }


    private static boolean hasCorrectLength(int len) {
        final int minLength = LEN_COUNTRY_CODE + LEN_SEQUENCE_NUMBER;// holder mnemonic may be empty
        final int maxLength = LEN_COUNTRY_CODE + LEN_HOLDER_MNEMONIC_MAX + LEN_SEQUENCE_NUMBER;
        // This accepts lengths 7 through 16 inclusive.
        return  len >= minLength && len <= maxLength;
    }

    public String getCountryCode() {
        return countryCode;
    }


    public String getHolderMnemonic() {
        return holderMnemonic;
    }


    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getEncoded() {
        // Bytes accepted by parse come back here unchanged, because printable ASCII survives the
        // ISO-8859-1 round trip.
        return (countryCode+holderMnemonic+sequenceNumber).getBytes(StandardCharsets.ISO_8859_1);
    }

    public String toDisplayName() {
        // An empty mnemonic leaves two adjacent spaces between the country code and the sequence
        // number.
        return countryCode+' '+holderMnemonic +' '+sequenceNumber;
    }

}
