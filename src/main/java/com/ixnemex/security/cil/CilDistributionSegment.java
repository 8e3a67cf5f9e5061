package com.ixnemex.security.cil;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * Implements the <tt>CilDistributionSegment</tt> ASN.1 construct, a sequence holding:-
 * 
 * <pre>
 * 	segmentVersion	enumerated integer,
 * 	segmentNumber	enumerated integer,
 * 	completeSegment	boolean, optional,
 * 	onlyActivatedCerts	boolean with explicit tag, optional
 * </pre>
 */
public class CilDistributionSegment extends AsnObject {
    /**
     * Segment version
     */
    protected AsnEnumInteger segmentVersion;

    /**
     * Segment number
     */
    protected AsnEnumInteger segmentNumber;

    /**
     * Flag indicating if this is the complete CIL
     */
    protected AsnBoolean completeSegment;

    /**
     * Flag indicating that only activated certificates are to be included
     */
    protected AsnBoolean onlyActivatedCerts;

    /**
     * Default constructor
     */
    public CilDistributionSegment() {
        // All three constructors pass the same tag value to AsnObject; keep them in step.
        super(Asn.theTagSequence);
    }

    /**
     * Decode the byte array into an ASN.1 representation
     * 
     * @param data to decode
     * @throws AsnException if data does not match the ASN.1 pattern for a distribution segment
     */
    public CilDistributionSegment(byte[] data) throws AsnException {
        super(Asn.theTagSequence);
        decode(new DerDecode(data));
    }

    /**
     * Constructor that sets up the version, segment number and flags
     * 
     * @param version the version of the sequence
     * @param number the number of the segment in the sequence
     * @param complete true if this is the complete segment
     * @param onlyActivated true if the segment includes only activated certificates
     * @throws AsnException if problems occurred setting the values
     */
    public CilDistributionSegment(int version, int number, boolean complete, boolean onlyActivated) throws AsnException {
        super(Asn.theTagSequence);
        setSegmentVersion(version);
        setSegmentNumber(number);
        setCompleteSegment(complete);
        setOnlyActivatedCerts(onlyActivated);
    }

    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        segmentVersion = new AsnEnumInteger(decoder);
        segmentNumber = new AsnEnumInteger(decoder);
        // Reset so a reused object does not keep a flag from an earlier decode.
        completeSegment = null;
        onlyActivatedCerts = null;
        // Optional, so decoded only when the next tag matches.
        if (decoder.isTag(1))
            completeSegment = new AsnBoolean(decoder);
        if (decoder.isTag(1073741824)) {
            onlyActivatedCerts = new AsnBoolean();
            // Explicitly tagged, so it is read with the same tag that encodeEx writes.
            onlyActivatedCerts.decodeEx(decoder, 1073741824);
        }
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        int l = segmentVersion.encode(encoder);
        l += segmentNumber.encode(encoder);
        // A false flag is never written. The setters store null for false, and a decoded false is
        // dropped on re-encode, so absent and false encode the same.
        if (completeSegment != null) {
            if (completeSegment.getBool()) {
                l += completeSegment.encode(encoder);
            }
        }
        if (onlyActivatedCerts != null) {
            if (onlyActivatedCerts.getBool()) {
                l += onlyActivatedCerts.encodeEx(encoder, 1073741824);
            }
        }

        // Total length of the elements written, without the enclosing sequence.
        return l;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof CilDistributionSegment) {
            CilDistributionSegment cds = (CilDistributionSegment) o;
            // Compares getter values, so an unset number equals 0 and a null flag equals false.
            if (getSegmentNumber() == cds.getSegmentNumber() && getSegmentVersion() == cds.getSegmentVersion() && isCompleteSegment() == cds.isCompleteSegment()
                    && isOnlyActivatedCerts() == cds.isOnlyActivatedCerts()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieve the segment number
     * 
     * @return the segment number, or 0 if not set
     */
    public int getSegmentNumber() {
        return segmentNumber != null ? segmentNumber.getInt() : 0;
    }

    /**
     * Retrieve the segment version
     * 
     * @return the segment version, or 0 if not set
     */
    public int getSegmentVersion() {
        return segmentVersion != null ? segmentVersion.getInt() : 0;
    }

    /**
     * Flag indicating if this segment holds the complete CIL
     * 
     * @return true if this is the complete segment
     */
    public boolean isCompleteSegment() {
        return completeSegment != null ? completeSegment.getBool() : false;
    }

    /**
     * Accessor for onlyActivatedCerts flag
     * 
     * @return true if only activated certificates are included in this segment
     */
    public boolean isOnlyActivatedCerts() {
        return onlyActivatedCerts != null ? onlyActivatedCerts.getBool() : false;
    }

    /**
     * Update the completeness boolean flag
     * 
     * @param complete the completeness flag setting
     */
    public void setCompleteSegment(boolean complete) {
        // False is stored as null so the flag is left out of the encoding.
        this.completeSegment = complete ? new AsnBoolean(complete) : null;
    }

    /**
     * Update the flag indicating if the segment only includes activated certificates
     * 
     * @param onlyActivated the allow only activated certificates flag
     */
    public void setOnlyActivatedCerts(boolean onlyActivated) {
        this.onlyActivatedCerts = onlyActivated ? new AsnBoolean(onlyActivated) : null;
    }

    /**
     * Update the segment number
     * 
     * @param number the segment number
     */
    public void setSegmentNumber(int number) {
        this.segmentNumber = new AsnEnumInteger(number);
    }

    /**
     * Update the version of the segment
     * 
     * @param version the new version of the segment
     */
    public void setSegmentVersion(int version) {
        this.segmentVersion = new AsnEnumInteger(version);
    }

    @Override
    public String toString() {
        // The numbers print as their objects, so "null" appears when unset; the flags print
        // through the getters.
        return "{segmentVersion=" + segmentVersion + ", segmentNumber=" + segmentNumber + ", completeSegment=" + isCompleteSegment() + ", onlyActivatedCerts=" + isOnlyActivatedCerts()
                + "}";
    }
}
