package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * ASN.1 ProfessionInfo. Fields are decoded and encoded in one fixed order: naming authority,
 * items, OIDs, registration number, additional info.
 */
public class ProfessionInfo extends AsnObject {
    /**
     * NamingAuthority
     */
    protected NamingAuthority myNamingAuthority;

    /**
     * ProfessionItems
     */
    protected AsnArray<AsnString> myProfessionItems;

    /**
     * ProfessionOIDs
     */
    protected AsnArray<AsnObjectIdentifier> myProfessionOIDs;

    /**
     * RegistrationNumber
     */
    protected AsnPrintableString myRegistrationNumber;

    /**
     * AddProfessionInfo
     */
    protected AsnOctetString myAddProfessionInfo;

    /**
     * Default constructor.
     */
    public ProfessionInfo() {
        // The outer tag. The same value also frames both the items list and the OIDs list.
        super(Asn.theTagSequence);
    }

    /**
     * Create this given a DER decoder.
     *
     * @param der DER decoder.
     * @throws AsnException
     */
    public ProfessionInfo(final DerDecode der) throws AsnException {
        super(Asn.theTagSequence);
        // Decoding fills the fields, so this instance can hold only fields that were present in
        // the input.
        decode(der);
    }

    /**
     * Create this given values to fill in the object.
     *
     * @param namingAuthority
     * @param professionItems
     * @param professionOIDs
     * @param registrationNumber
     * @param addProfessionInfo
     */
    public ProfessionInfo(final NamingAuthority namingAuthority, final String[] professionItems, final String[] professionOIDs, final String registrationNumber, final AsnOctetString addProfessionInfo) {
        super(Asn.theTagSequence);
        myNamingAuthority = namingAuthority;
        // A null items array throws NullPointerException here, because setProfessionItems reads
        // its length.
        setProfessionItems(professionItems);
        setProfessionOIDs(professionOIDs);
        setRegistrationNumber(registrationNumber);
        myAddProfessionInfo = addProfessionInfo;
    }

    /**
     * Implementation specific decode method.
     *
     * @param der DER encoded ASN.1 object.
     * @throws AsnException
     */
    @Override
    public void decodeInner(final DerDecode der) throws AsnException {
        // optional NamingAuthority
        if (der.isTag(1342177280)) {
            // Each optional field is read only when the next tag matches it. encodeInner must
            // write the fields in this same order, or the output will not decode.
            myNamingAuthority = new NamingAuthority();
            myNamingAuthority.decodeExplicit(der, 1342177280);
        }
        // ProfessionItems
        myProfessionItems = new AsnArray<AsnString>(der, AsnString.class, Asn.theTagSequence);
        // optional ProfessionOIDs
        if (der.isTag(Asn.theTagSequence)) {
            // This check runs after the mandatory items list has been read. Only that position
            // separates the OIDs list from the items, since both use the same tag.
            myProfessionOIDs = new AsnArray<AsnObjectIdentifier>(der, AsnObjectIdentifier.class, Asn.theTagSequence);
        }
        // optional RegistrationNumber
        if (der.isTag(19)) {
            myRegistrationNumber = new AsnPrintableString(der);
        }
        // optional AddProfessionInfo
        if (der.isTag(4)) {
            // Anything left after the octet string is not read here.
            myAddProfessionInfo = new AsnOctetString(der);
        }
    }

    /**
     * Implementation specific encode method.
     *
     * @param der DER encoder.
     * @return length of the encoded object.
     * @throws AsnException
     */
    @Override
    public int encodeInner(final DerEncode der) throws AsnException {
        // Absent optional fields are left out. The items list is always written, so it must be set
        // before encoding.
        int l = 0;
        // optional NamingAuthority
        if (null != myNamingAuthority) {
            l += myNamingAuthority.encodeExplicit(der, 1342177280);
        }
        // ProfessionItems
        l += myProfessionItems.encode(der);
        // optional ProfessionOIDs
        if (null != myProfessionOIDs) {
            l += myProfessionOIDs.encode(der);
        }
        // optional RegistrationNumber
        if (null != myRegistrationNumber) {
            l += myRegistrationNumber.encode(der);
        }
        // optional AddProfessionInfo
        if (null != myAddProfessionInfo) {
            l += myAddProfessionInfo.encode(der);
        }

        // The total is the sum of the lengths of the fields written.
        return l;
    }

    /**
     * Gets the AddProfessionInfo.
     *
     * @return AddProfessionInfo.
     */
    public AsnOctetString getAddProfessionInfo() {
        return myAddProfessionInfo;
    }

    /**
     * Gets the naming authority.
     *
     * @return NamingAuthority.
     */
    public NamingAuthority getNamingAuthority() {
        return myNamingAuthority;
    }

    /**
     * Gets the profession items.
     *
     * @return profession items. If there is none then null.
     */
    public String[] getProfessionItems() {
        // Unset and empty both return null, so a caller cannot tell them apart.
        if (null == myProfessionItems || (0 == myProfessionItems.size())) {
            return null;
        }
        final String[] items = new String[myProfessionItems.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = myProfessionItems.elementAt(i).getString();
        }
        return items;
    }

    /**
     * Gets the profession OIDs.
     *
     * @return profession OIDs. If there is none then null.
     */
    public String[] getProfessionOIDs() {
        // An empty OIDs list is still encoded, but it is reported here as null.
        if (null == myProfessionOIDs || (0 == myProfessionOIDs.size())) {
            return null;
        }
        final String[] items = new String[myProfessionOIDs.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = myProfessionOIDs.elementAt(i).getString();
        }
        return items;
    }

    /**
     * Gets the RegistrationNumber.
     *
     * @return RegistrationNumber.
     */
    public String getRegistrationNumber() {
        return (null != myRegistrationNumber) ? myRegistrationNumber.getString() : null;
    }

    /**
     * Sets the AddProfessionInfo.
     *
     * @param addProfessionInfo
     */
    public void setAddProfessionInfo(final AsnOctetString addProfessionInfo) {
        myAddProfessionInfo = addProfessionInfo;
    }

    /**
     * Sets the naming authority.
     *
     * @param namingAuthority NamingAuthority.
     */
    public void setNamingAuthority(final NamingAuthority namingAuthority) {
        myNamingAuthority = namingAuthority;
    }

    /**
     * Sets the profession items. An empty array means no items and results
     * in encoding the items using the syntax of an empty sequence.
     *
     * @param professionItems profession items.
     */
    public void setProfessionItems(final String[] professionItems) {
        // Each item is built with the same string tag that Restriction uses. An empty array gives
        // an empty sequence.
        final AsnString[] items = new AsnString[professionItems.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AsnString(12, professionItems[i]);
        }
        myProfessionItems = new AsnArray<AsnString>(items, Asn.theTagSequence);
    }

    /**
     * Sets the profession OIDs.
     *
     * @param professionOIDs profession OIDs.
     */
    public void setProfessionOIDs(final String[] professionOIDs) {
        // Null removes the optional field. An empty array keeps the field present.
        if (null == professionOIDs) {
            myProfessionOIDs = null;
            return;
        }
        final AsnObjectIdentifier[] items = new AsnObjectIdentifier[professionOIDs.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AsnObjectIdentifier(professionOIDs[i]);
        }
        myProfessionOIDs = new AsnArray<AsnObjectIdentifier>(items, Asn.theTagSequence);
    }

    /**
     * Sets the RegistrationNumber.
     *
     * @param registrationNumber RegistrationNumber.
     */
    public void setRegistrationNumber(final String registrationNumber) {
        // Null clears the field so that it is left out of the encoding.
        myRegistrationNumber = (null != registrationNumber) ? new AsnPrintableString(registrationNumber) : null;
    }

    /**
     * Returns string representation of this.
     *
     * @return the string representation.
     */
    @Override
    public String toString() {
        // An absent OIDs list is left out. Other absent fields print as "null".
        return "NamingAuthority=" + myNamingAuthority +
                ", ProfessionItems=" + myProfessionItems +
                ((myProfessionOIDs != null) ? (", ProfessionOIDs=" + myProfessionOIDs) : "") +
                ", RegistrationNumber=" + myRegistrationNumber +
                ", AddProfessionInfo=" + myAddProfessionInfo;
    }
}
