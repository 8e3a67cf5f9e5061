/*
 * Pairs a start time and an end time, encoded as a DER SEQUENCE with the start first. Setters that
 * take a Date convert it through AsnTime.getPkixTime and do not keep the Date.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.Date;

public class Validity extends AsnObject {
	protected AsnTime myFrom;
	protected AsnTime myTo;

	public Validity() {
		super(Asn.theTagSequence);
	}

	public Validity(AsnTime from, AsnTime to) {
		super(Asn.theTagSequence);
		myFrom = from;
		myTo = to;
	}

	public Validity(DerDecode decoder) throws AsnException {
		super(Asn.theTagSequence);
		decode(decoder);
	}

	public Validity(Date from, Date to) {
		super(Asn.theTagSequence);
		setFrom(from);
		setTo(to);
	}

	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		// The order must match encodeInner: start first, end second.
		myFrom = new AsnTime(decoder);
		myTo = new AsnTime(decoder);
	}

	@Override
	public int encodeInner(DerEncode encoder) throws AsnException {
		// Both times must be set beforehand; the no-arg constructor leaves them null.
		int l = myFrom.encode(encoder);
		l += myTo.encode(encoder);
		return l;
	}

	public AsnTime getFrom() {
		return myFrom;
	}

	public AsnTime getTo() {
		return myTo;
	}

	public void setFrom(AsnTime from) {
		myFrom = from;
	}

	public void setFrom(Date from) {
		// The Date is turned into an AsnTime here, so getFrom returns the converted value and not
		// the Date.
		myFrom = AsnTime.getPkixTime(from);
	}

	public void setTo(AsnTime to) {
		myTo = to;
	}

	public void setTo(Date to) {
		myTo = AsnTime.getPkixTime(to);
	}

	@Override
	public String toString() {
		return "From=" + myFrom + ", To=" + myTo;
	}
}
