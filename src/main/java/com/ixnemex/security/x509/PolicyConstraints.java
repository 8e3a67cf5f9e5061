/*
 * Holds two optional integer constraints, each encoded under its own tag constant within a
 * sequence. At the int API, -1 means absent: the setters store null for -1, the getters return -1
 * for null, and encoding leaves null fields out. Decoding resets both fields and then reads each
 * one only if its tag comes next, require-explicit before inhibit-mapping.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class PolicyConstraints extends AsnObject
{
	/**
	 * Null when absent; the getters report that as -1.
	 */
	protected AsnEnumInteger myRequireExplicitPolicy;
	protected AsnEnumInteger myInhibitPolicyMapping;

	/**
	 * Default constructor, that does not create any object.
	 */
	public PolicyConstraints()
	{
		super(Asn.theTagSequence);
	}

	protected PolicyConstraints(byte[] encoded)
		throws AsnException
	{
		super(Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	public PolicyConstraints(
		int requireExplicitPolicy, int inhibitPolicyMapping)
	{
		super(Asn.theTagSequence);
		// Passing -1 for either argument leaves that field out of the encoding.
		setRequireExplicitPolicy(requireExplicitPolicy);
		setInhibitPolicyMapping(inhibitPolicyMapping);
	}

	public PolicyConstraints(DerDecode decoder)
		throws AsnException
	{
		super(Asn.theTagSequence);
		decode(decoder);
	}

	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
		// Clearing both first means a field missing from the input reads back as -1 rather than as
		// an earlier value.
		myRequireExplicitPolicy = null;
		myInhibitPolicyMapping = null;
		if (decoder.isTag(1073741824))
		{
			myRequireExplicitPolicy = new AsnEnumInteger();
			myRequireExplicitPolicy.decodeEx(decoder,
				1073741824);
		}
		if (decoder.isTag(1073741825))
		{
			myInhibitPolicyMapping = new AsnEnumInteger();
			myInhibitPolicyMapping.decodeEx(decoder,
				1073741825);
		}
	}

	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		int l = 0;

		if (null != myRequireExplicitPolicy)
		{
			l += myRequireExplicitPolicy.encodeEx(encoder,
				1073741824);
		}
		if (null != myInhibitPolicyMapping)
		{
			l += myInhibitPolicyMapping.encodeEx(encoder,
				1073741825);
		}
		return l;
	}

	public int getInhibitPolicyMapping()
	{
		return (null != myInhibitPolicyMapping)
			? myInhibitPolicyMapping.getInt() : -1;
	}

	public int getRequireExplicitPolicy()
	{
		return (null != myRequireExplicitPolicy)
			? myRequireExplicitPolicy.getInt() : -1;
	}

	public void setInhibitPolicyMapping(int inhibitPolicyMapping)
	{
		// Example: setInhibitPolicyMapping(0) stores 0, which is then encoded.
		// setInhibitPolicyMapping(-1) clears the field, so it is left out of the encoding.
		myInhibitPolicyMapping = (-1 != inhibitPolicyMapping)
			? new AsnEnumInteger(inhibitPolicyMapping) : null;
	}

	public void setRequireExplicitPolicy(int requireExplicitPolicy)
	{
		myRequireExplicitPolicy = (-1 != requireExplicitPolicy)
			? new AsnEnumInteger(requireExplicitPolicy) : null;
	}

	@Override
	public String toString()
	{
		return "requireExplicitPolicy=" + myRequireExplicitPolicy
			+ ", inhibitPolicyMapping=" + myInhibitPolicyMapping;
	}
}
