package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * <pre>
 * UserNotice::=SEQUENCE
 *  {
 *  noticeRef NoticeReference OPTIONAL,
 *  explicitText DisplayText OPTIONAL
 * }
 * </pre>
 */
public class UserNotice extends AsnObject {
    // Members
    /** Holds the notice reference */
    protected NoticeReference myNoticeRef;
    /** Holds the explicit text */
    protected DisplayText myExplicitText;

    // Constructors
    /**
     * Creates a new UserNotice object
     */
    public UserNotice() {
        super(0x10000010);
    }

    /**
     * Creates a new UserNotice object from a decoder
     *
     * @param decoder The decoder
     * @exception AsnException Thrown if the ASN cannot be decoded
     */
    public UserNotice(DerDecode decoder) throws AsnException {
        super(0x10000010);
        decode(decoder);
    }

    /**
     * Creates a new UserNotice object
     *
     * @param noticeRef The notice reference
     * @param explicitText The explicit text
     */
    public UserNotice(NoticeReference noticeRef, DisplayText explicitText) {
        super(0x10000010);
        myNoticeRef = noticeRef;
        myExplicitText = explicitText;
    }

    /**
     * Creates a new UserNotice object
     *
     * @param noticeRef The notice reference
     * @param explicitText The explicit text
     */
    public UserNotice(NoticeReference noticeRef, String explicitText) {
        super(0x10000010);
        myNoticeRef = noticeRef;
        // A null string leaves the text absent instead of storing an empty DisplayText, so
        // encodeInner omits it.
        if (null != explicitText) {
            myExplicitText = new DisplayText(explicitText);
        }
    }

    // AsnObject methods
    /**
     * Decodes the ASN of this object
     *
     * @param decoder A decoder
     * @exception AsnException Thrown if the ASN cannot be decoded
     */
    public void decodeInner(DerDecode decoder) throws AsnException {
        // Only a SEQUENCE-tagged element is taken as noticeRef. If noticeRef is absent, the next
        // element goes straight to the explicit text check.
        if (decoder.isTag(0x10000010)) {
            myNoticeRef = new NoticeReference(decoder);
        }

        // Any remaining element with a non-zero tag is parsed as DisplayText, whatever string type
        // it uses. A tag of 0 means no element is left, so the text stays null.
        if (0 != decoder.tag()) {
            myExplicitText = new DisplayText(decoder);
        }
    }

    /**
     * Encodes this object
     *
     * @param encoder A encoder
     * @return The number of bytes encoded
     * @exception AsnException Thrown if the ASN cannot be encoded
     */
    public int encodeInner(DerEncode encoder) throws AsnException {
        int encLen = 0;

        // Write order must match decodeInner. noticeRef has to come first, because decoding looks
        // for it before the text.
        if (null != myNoticeRef) {
            encLen += myNoticeRef.encode(encoder);
        }
        if (null != myExplicitText) {
            encLen += myExplicitText.encode(encoder);
        }
        return encLen;
    }

    // Public Methods
    /**
     * Gets the value of explicitText
     *
     * @return The value of explicitText
     */
    public String getExplicitText() {
        // Returns null when the text is absent, and never an empty string.
        return (null != myExplicitText) ? myExplicitText.getString() : null;
    }

    /**
     * Gets the value of noticeRef
     *
     * @return The value of noticeRef
     */
    public NoticeReference getNoticeReference() {
        return myNoticeRef;
    }

    /**
     * Sets the value of explicitText
     *
     * @param explicitText The value of explicitText
     */
    public void setExplicitText(String explicitText) {
        // Passing null clears the text, so it is left out when encoding.
        myExplicitText = (null != explicitText) ? new DisplayText(explicitText) : null;
    }

    /**
     * Sets the value of noticeRef
     *
     * @param noticeRef The value of noticeRef
     */
    public void setNoticeReference(NoticeReference noticeRef) {
        myNoticeRef = noticeRef;
    }

    // Overrides
    /**
     * Formats this object into a string
     */
    public String toString() {
        // An absent member prints as "null" through string concatenation.
        return "NoticeRef=" + myNoticeRef + ", ExplicitText=" + myExplicitText;
    }
}
