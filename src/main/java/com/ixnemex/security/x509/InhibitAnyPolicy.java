/*
 * Wraps one integer, called skipcerts in the constructor, as its own type; decodeInner hands
 * reading to decode and encodeInner hands writing to encode on the AsnInteger base.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * InhibitAnyPolicy ::= INTEGER
 */
public class InhibitAnyPolicy extends AsnInteger {
	/****************************************************************************
	 * Constructors
	 ***************************************************************************/

	public InhibitAnyPolicy() {
	}

	public InhibitAnyPolicy(int skipcerts) {
		super(skipcerts);
	}

	public InhibitAnyPolicy(DerDecode reader) throws AsnException {
		decode(reader);
	}

	/****************************************************************************
	 * AsnObject specific method
	 ***************************************************************************/

	@Override
	public void decodeInner(DerDecode reader) throws AsnException {
		// The value is read only when the reader is at tag 2; with any other tag this method
		// leaves the current value and reads nothing.
		if (reader.isTag(2)) {
			decode(reader);
		}
	}

	@Override
	public int encodeInner(DerEncode writer) throws AsnException {
		return encode(writer);
	}
}
