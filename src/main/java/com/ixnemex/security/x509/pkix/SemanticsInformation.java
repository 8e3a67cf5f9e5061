package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.GeneralNames;

/**
 *
 * <pre>
 * SemanticsInformation ::= SEQUENCE {
 *    semanticsIdentifier    OBJECT IDENTIFIER   OPTIONAL,
 *    nameRegistrationAuthorities NameRas        OPTIONAL }
 *
 * NameRas ::= GeneralNames
 * </pre>
 *
 */
public class SemanticsInformation extends AsnObject {
    // Members
    /** Holds the optional semantic id */
    AsnObjectIdentifier mySemanticsOid = null;
    /** Holds the optional Name RAs */
    GeneralNames myNameRas = null;

    // Constructors
    /**
     * Creates a new SemanticsInformation object
     */
    public SemanticsInformation() {
        super(0x10000010);
    }

    /**
     * Creates a new SemanticsInformation object
     *
     * @param semanticId The semantic id
     * @param nameRas The Name RAs
     */
    public SemanticsInformation(AsnObjectIdentifier semanticId, GeneralNames nameRas) {
        super(0x10000010);
        mySemanticsOid = semanticId;
        myNameRas = nameRas;
    }

    // AsnObject methods
    /**
     * Parses the ASN's data and creates the SemanticsInformation
     *
     * @param decoder A open decoder
     * @exception AsnException Thrown if the ASN cannot be decoded
     */
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // semantic id
        if (decoder.isTag(0x00000006)) {
            mySemanticsOid = new AsnObjectIdentifier(decoder);
            // Swaps in the registered instance so that its registered name and syntax come with
            // it.
            mySemanticsOid = Oid.getOid(mySemanticsOid);
        }

        // name ras
        if (decoder.isTag(0x10000010)) {
            // If neither tag matches, both fields stay null and the object re-encodes with no
            // content.
            myNameRas = new GeneralNames(decoder);
        }
    }

    /**
     * Encodes the ASN
     *
     * @param encoder A open encoder
     * @return The number of bytes encoded
     * @exception AsnException Thrown if the ASN cannot be encoded
     */
    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        int encLen = 0;

        // Write order must match decodeInner: OID before names. Both fields null gives encLen 0.
        if (mySemanticsOid != null) {
            encLen += mySemanticsOid.encode(encoder);
        }
        if (myNameRas != null) {
            encLen += myNameRas.encode(encoder);
        }

        return encLen;
    }

    // Public Methods
    /**
     * Gets name ras field
     *
     * @return The field
     */
    public GeneralNames getNameRas() {
        return myNameRas;
    }

    /**
     * Gets semantic OID field
     *
     * @return The OID
     */
    public AsnObjectIdentifier getOid() {
        return mySemanticsOid;
    }

    /**
     * Sets name ras field
     *
     * @param ras The field
     */
    public void setNameRas(GeneralNames ras) {
        myNameRas = ras;
    }

    /**
     * Sets semantic OID
     *
     * @param oid The OID
     */
    public void setOid(AsnObjectIdentifier oid) {
        mySemanticsOid = oid;
    }

    // Override methods
    /**
     * Formats this SemanticsInformation into a string
     *
     * @return A string
     */
    @Override
    public String toString() {
        String str = "";
        // Only non-null parts are shown, so an object with both fields null prints as an empty
        // string.
        if (mySemanticsOid != null) {
            str = str + "Semantic id=" + mySemanticsOid;
        }
        if (myNameRas != null) {
            str = str + ", Name RAs=" + myNameRas;
        }
        return str;
    }
}
