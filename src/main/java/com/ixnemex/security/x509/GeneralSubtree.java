/*
 * Represents one subtree: a base GeneralName, an optional minimum under context tag 0 and an
 * optional maximum under context tag 1. decodeInner and encodeInner handle these three parts in
 * that fixed order and leave an absent bound as null. The getters report 0 for an absent bound,
 * the same as an explicit 0.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class GeneralSubtree extends AsnObject {
	protected GeneralName myBase;
	protected AsnEnumInteger myMinimum;
	protected AsnEnumInteger myMaximum;

	/****************************************************************************
	 * Constructors
	 ***************************************************************************/

	public GeneralSubtree() {
		super(0x10000010);
	}

	public GeneralSubtree(DerDecode reader) throws AsnException {
		super(0x10000010);
		decode(reader);
	}

	public GeneralSubtree(GeneralName name) {
		super(0x10000010);
		myBase = name;
	}

	/**
	 * A minimum of 0 and any negative maximum are left absent, e.g. (name, 0, -1) stores only the
	 * base.
	 */
	public GeneralSubtree(GeneralName name, int minimum, int maximum) {
		super(0x10000010);
		myBase = name;
		if (0 != minimum)
			myMinimum = new AsnEnumInteger(minimum);
		if (maximum >= 0)
			myMaximum = new AsnEnumInteger(maximum);
	}

	/****************************************************************************
	 * AsnObject specific methods
	 ***************************************************************************/

	@Override
	public void decodeInner(DerDecode reader) throws AsnException {
		myBase = new GeneralName();
		myBase.decode(reader);
		// Bounds are cleared first, so a reused object does not keep values from an earlier decode
		// when the new data lacks them.
		myMinimum = null;
		myMaximum = null;
		if (reader.isTag(0x40000000)) {
			myMinimum = new AsnEnumInteger();
			myMinimum.decodeEx(reader, 0x40000000);
		}
		if (reader.isTag(0x40000001)) {
			myMaximum = new AsnEnumInteger();
			myMaximum.decodeEx(reader, 0x40000001);
		}
	}

	@Override
	public int encodeInner(DerEncode writer) throws AsnException {
		int l = myBase.encode(writer);
		if (null != myMinimum)
			l += myMinimum.encodeEx(writer, 0x40000000);
		if (null != myMaximum)
			l += myMaximum.encodeEx(writer, 0x40000001);
		return l;
	}

	/****************************************************************************
	 * Getters and setters
	 ***************************************************************************/

	public GeneralName getBase() {
		return myBase;
	}

	public int getMaximum() {
		return null == myMaximum ? 0 : myMaximum.getInt();
	}

	public int getMinimum() {
		return null == myMinimum ? 0 : myMinimum.getInt();
	}

	public void setBase(GeneralName base) {
		myBase = base;
	}

	/****************************************************************************
	 * toString
	 ***************************************************************************/

	@Override
	public String toString() {
		// Returns an empty string when there is no base; otherwise each bound is appended only
		// when present, e.g. the base text followed by ", max: 3".
		if (null == myBase)
			return "";
		String s = myBase.toString();
		if (null != myMinimum)
			s += ", min: " + getMinimum();
		if (null != myMaximum)
			s += ", max: " + getMaximum();
		return s;
	}
}
