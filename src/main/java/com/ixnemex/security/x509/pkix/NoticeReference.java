package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * X.509 notice reference object.
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * NoticeReference ::= SEQUENCE {
 *      organization        DisplayText,
 *      noticeNumbers       SEQUENCE OF INTEGER
 * }
 * </pre> </blockquote>
 * the ASN.1 integer is corresponding to the Java int type in conversion.
 *
 */
public class NoticeReference extends AsnObject {
    //--- Constructors
    /**
     * Constructs an empty notice reference object.
     */
    public NoticeReference() {
        super(Asn.theTagSequence);
    }

    /**
     * Constructs a notice reference object from DER encoded input.
     * @param decoder           DER decoder.
     * @exception AsnException      thrown if invalid data or DER encoding.
     */
    public NoticeReference(DerDecode decoder) throws AsnException {
        super(Asn.theTagSequence);
        decode(decoder);
    }

    /**
     * Constructs a notice reference object from organization/list of notice numbers.
     * @param organization      name of organization.
     * @param noticeNumbers     list of notice numbers.
     */
    public NoticeReference(String organization, int[] noticeNumbers) {
        super(Asn.theTagSequence);
        // Organization text built here is always a UTF8String.
        myOrganization = new DisplayText(organization);
        setNoticeNumbers(noticeNumbers);
    }

    //--- Public methods
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        myOrganization = new DisplayText(decoder);
        // Notice numbers are read as a SEQUENCE of integers through AsnEnumInteger.
        myNoticeNumbers = new AsnArray<AsnEnumInteger>(decoder,
            AsnEnumInteger.class, Asn.theTagSequence);
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        // Both fields must be set; an empty object fails here.
        int l = myOrganization.encode(encoder);
        l += myNoticeNumbers.encode(encoder);
        return l;
    }

    public int[] getNoticeNumbers() {
        // A new array is built on each call, so changing it does not alter this object.
        int[] numbers = new int[myNoticeNumbers.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = myNoticeNumbers.elementAt(i).getInt();
        }
        return numbers;
    }

    public String getOrganization() {
        // Requires the organization to be set or decoded first.
        return myOrganization.getString();
    }

    public void setNoticeNumbers(int[] noticeNumbers) {
        // Replaces the whole list. An empty array gives an empty SEQUENCE, and a null array
        // throws.
        myNoticeNumbers = new AsnArray<AsnEnumInteger>(AsnEnumInteger.class,
            Asn.theTagSequence);
        for (int i = 0; i < noticeNumbers.length; i++) {
            myNoticeNumbers.addElement(new AsnEnumInteger(noticeNumbers[i]));
        }
    }

    public void setOrganization(String organization) {
        // Resets the organization's encoding to UTF8String.
        myOrganization = new DisplayText(organization);
    }

    @Override
    public String toString() {
        return "Organization=" + myOrganization +
            ", NoticeNumbers=" + myNoticeNumbers;
    }

    //--- Member variables
    /**
     * Organization display text.
     * @see         DisplayText
     */
    protected DisplayText myOrganization;
    /**
     * Number array of notices.
     */
    protected AsnArray<AsnEnumInteger>  myNoticeNumbers;
}
