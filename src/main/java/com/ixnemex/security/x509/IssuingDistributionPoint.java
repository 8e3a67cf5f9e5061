/*
 * Models an issuing distribution point: an optional name under constructed context tag 0, then
 * optional context-tagged fields 1 to 5 for user certificates, CA certificates, reason flags,
 * indirect CRL and attribute certificates. decodeInner reads each field only if its tag comes
 * next, and encodeInner writes them in the same order. Boolean flags are kept as null unless true,
 * so a false flag and an absent one are both encoded by omission, and the is... getters report
 * false for both.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnBoolean;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class IssuingDistributionPoint extends AsnObject {
	protected DistributionPointName myDistributionPointName;
	/**
	 * Each flag field is null or an AsnBoolean; the setters store only true values, while decode
	 * can also store a decoded false.
	 */
	protected AsnBoolean myOnlyContainsUserCerts;
	protected AsnBoolean myOnlyContainsCACerts;
	protected ReasonFlags myReasonFlags;
	protected AsnBoolean myIndirectCrl;
	protected AsnBoolean myOnlyContainsAttributeCerts;

	/****************************************************************************
	 * Constructors
	 ***************************************************************************/

	public IssuingDistributionPoint() {
		super(0x10000010);
	}

	public IssuingDistributionPoint(byte[] raw) throws AsnException {
		super(0x10000010);
		decode(new DerDecode(raw));
	}

	public IssuingDistributionPoint(DistributionPointName dispointName, boolean onlyContainsUserCerts,
			boolean onlyContainsCACerts, ReasonFlags onlySomeReasons, boolean indirectCRL) {
		super(0x10000010);
		myDistributionPointName = dispointName;
		// The booleans go through the setters, so false ones are stored as null and are never
		// encoded.
		setOnlyContainsUserCerts(onlyContainsUserCerts);
		setOnlyContainsCACerts(onlyContainsCACerts);
		myReasonFlags = onlySomeReasons;
		setIndirectCrl(indirectCRL);
	}

	/****************************************************************************
	 * AsnObject specific methods
	 ***************************************************************************/

	@Override
	public void decodeInner(DerDecode reader) throws AsnException {
		// The checks run in ascending tag order, so an optional element is found only if it
		// follows the ones tested before it. Fields whose tag is absent keep their current value,
		// so decode into a fresh object.
		if (reader.isTag(0x50000000)) {
			// DistributionPointName
			myDistributionPointName = new DistributionPointName();
			// The name is read with decodeExplicit, matching encodeExplicit in encodeInner, while
			// the other fields use decodeEx with their own tags.
			myDistributionPointName.decodeExplicit(reader, 0x50000000);
		}
		if (reader.isTag(0x40000001)) {
			// onlyContainsUserCerts
			myOnlyContainsUserCerts = new AsnBoolean();
			myOnlyContainsUserCerts.decodeEx(reader, 0x40000001);
		}
		if (reader.isTag(0x40000002)) {
			// onlyContainsCACerts
			myOnlyContainsCACerts = new AsnBoolean();
			myOnlyContainsCACerts.decodeEx(reader, 0x40000002);
		}
		if (reader.isTag(0x40000003)) {
			// ReasonFlags
			myReasonFlags = new ReasonFlags();
			myReasonFlags.decodeEx(reader, 0x40000003);
		}
		if (reader.isTag(0x40000004)) {
			// indirectCRL
			myIndirectCrl = new AsnBoolean();
			myIndirectCrl.decodeEx(reader, 0x40000004);
		}
		if (reader.isTag(0x40000005)) {
			// onlyContainsAttributeCerts
			myOnlyContainsAttributeCerts = new AsnBoolean();
			myOnlyContainsAttributeCerts.decodeEx(reader, 0x40000005);
		}
	}

	@Override
	public int encodeInner(DerEncode writer) throws AsnException {
		int l = 0;
		if (null != myDistributionPointName)
			l += myDistributionPointName.encodeExplicit(writer, 0x50000000);
		// A flag is written only when present and true, so a decoded false is dropped on
		// re-encoding.
		if (null != myOnlyContainsUserCerts && myOnlyContainsUserCerts.getBool())
			l += myOnlyContainsUserCerts.encodeEx(writer, 0x40000001);
		if (null != myOnlyContainsCACerts && myOnlyContainsCACerts.getBool())
			l += myOnlyContainsCACerts.encodeEx(writer, 0x40000002);
		// Reason flags are written whenever they are set, whatever bits they hold.
		if (null != myReasonFlags)
			l += myReasonFlags.encodeEx(writer, 0x40000003);
		if (null != myIndirectCrl && myIndirectCrl.getBool())
			l += myIndirectCrl.encodeEx(writer, 0x40000004);
		if (null != myOnlyContainsAttributeCerts && myOnlyContainsAttributeCerts.getBool())
			l += myOnlyContainsAttributeCerts.encodeEx(writer, 0x40000005);
		return l;
	}

	/****************************************************************************
	 * Getters
	 ***************************************************************************/

	public DistributionPointName getDistributionPointName() {
		return myDistributionPointName;
	}

	public ReasonFlags getReasonFlags() {
		return myReasonFlags;
	}

	public boolean isIndirectCrl() {
		return null != myIndirectCrl ? myIndirectCrl.getBool() : false;
	}

	public boolean isOnlyContainsAttributeCerts() {
		return null != myOnlyContainsAttributeCerts ? myOnlyContainsAttributeCerts.getBool() : false;
	}

	public boolean isOnlyContainsCACerts() {
		return null != myOnlyContainsCACerts ? myOnlyContainsCACerts.getBool() : false;
	}

	public boolean isOnlyContainsUserCerts() {
		return null != myOnlyContainsUserCerts ? myOnlyContainsUserCerts.getBool() : false;
	}

	/****************************************************************************
	 * Setters
	 ***************************************************************************/

	public void setDistributionPointName(DistributionPointName value) {
		myDistributionPointName = value;
	}

	public void setIndirectCrl(boolean value) {
		// False clears the field instead of storing AsnBoolean(false), so nothing is encoded for
		// it.
		myIndirectCrl = value ? new AsnBoolean(value) : null;
	}

	public void setOnlyContainsAttributeCerts(boolean value) {
		myOnlyContainsAttributeCerts = value ? new AsnBoolean(value) : null;
	}

	public void setOnlyContainsCACerts(boolean value) {
		myOnlyContainsCACerts = value ? new AsnBoolean(value) : null;
	}

	public void setOnlyContainsUserCerts(boolean value) {
		myOnlyContainsUserCerts = value ? new AsnBoolean(value) : null;
	}

	public void setReasonFlags(ReasonFlags flags) {
		myReasonFlags = flags;
	}

	/****************************************************************************
	 * toString method
	 ***************************************************************************/

	@Override
	public String toString() {
		// Absent fields print as "null", because the fields are joined into the string directly.
		return "DistributionPoint=" + myDistributionPointName + ", OnlyUserCerts=" + myOnlyContainsUserCerts
				+ ", OnlyCACerts=" + myOnlyContainsCACerts + ", OnlyReasons=" + myReasonFlags + ", IndirectCrl="
				+ myIndirectCrl + ", OnlyContainsAttributeCerts=" + myOnlyContainsAttributeCerts;
	}
}
