/*
 * Holds a policy identifier with an optional array of qualifiers. It encodes as a sequence of the
 * identifier followed by the qualifier sequence, if one is present. It answers AttrTypeValue
 * lookups only for its own identifier, so a collection of these can be searched by policy OID.
 * Qualifiers can be replaced outright, or merged with addPolicyQualifers, which skips ids the
 * array already finds.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AttrTypeValue;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

public class PolicyInformation extends AsnObject implements AttrTypeValue
{
	protected AsnObjectIdentifier myPolicyIdentifier;
	protected AsnArray<PolicyQualifierInfo> myPolicyQualifiers;

	/**
	 * Default constructor, that does not create any object.
	 */
	public PolicyInformation()
	{
		super(Asn.theTagSequence);
	}

	public PolicyInformation(AsnObjectIdentifier policyIdentifier)
	{
		super(Asn.theTagSequence);
		myPolicyIdentifier = policyIdentifier;
	}

	public PolicyInformation(AsnObjectIdentifier policyIdentifier,
		PolicyQualifierInfo[] policyQualifiers)
	{
		super(Asn.theTagSequence);
		myPolicyIdentifier = policyIdentifier;
		setPolicyQualifiers(policyQualifiers);
	}

	/**
	 * Null or empty input does nothing. When no array exists yet, the whole batch becomes the
	 * array without any id check. Otherwise each qualifier is added only if getAttribute on the
	 * existing array finds nothing for its id.
	 */
	public void addPolicyQualifers(PolicyQualifierInfo[] qualifiers)
	{
		if ((null == qualifiers) || (0 == qualifiers.length))
		{
			return;
		}
		if (null == myPolicyQualifiers)
		{
			setPolicyQualifiers(qualifiers);
			return;
		}
		for (int i = 0; i < qualifiers.length; i++)
		{
			if (null == myPolicyQualifiers.getAttribute(
				qualifiers[i].getPolicyQualifierId()))
			{
				myPolicyQualifiers.addElement(qualifiers[i]);
			}
		}
	}

	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
			myPolicyIdentifier = new AsnObjectIdentifier(decoder);
			// The identifier kept is the object Oid.getOid returns, and getAttribute later
			// compares against it with equals.
			myPolicyIdentifier = Oid.getOid(myPolicyIdentifier);
			// Qualifiers are optional and are read only when a sequence tag follows the
			// identifier.
			if (decoder.isTag(Asn.theTagSequence))
			{
				myPolicyQualifiers = new AsnArray<PolicyQualifierInfo>(
					decoder, PolicyQualifierInfo.class,
					Asn.theTagSequence);
			}
	}

	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		// The identifier is dereferenced unconditionally, so it must be set before encoding.
		int l = myPolicyIdentifier.encode(encoder);
		if (null != myPolicyQualifiers)
		{
			l += myPolicyQualifiers.encode(encoder);
		}
		return l;
	}

	@Override
	public AttrTypeValue getAttribute(AsnObjectIdentifier type)
	{
		// type is dereferenced, so callers must not pass null. A match returns this object itself
		// as the attribute.
		if (!type.equals(myPolicyIdentifier))
		{
			return null;
		}
		return this;
	}

	@Override
	public AsnObject getAttributeValue(AsnObjectIdentifier type)
	{
		if (!type.equals(myPolicyIdentifier))
		{
			return null;
		}
		// For a matching id, the value is the whole qualifier array, which may be null.
		return myPolicyQualifiers;
	}

	public AsnObjectIdentifier getPolicyIdentifier()
	{
		return myPolicyIdentifier;
	}

	/**
	 * Returns null if no qualifiers are set; otherwise a freshly allocated array holding the
	 * current elements.
	 */
	public PolicyQualifierInfo[] getPolicyQualifiers()
	{
		if (null == myPolicyQualifiers)
		{
			return null;
		}
		PolicyQualifierInfo[] pqis =
			new PolicyQualifierInfo[myPolicyQualifiers.size()];
		myPolicyQualifiers.copyInto(pqis);
		return pqis;
	}

	public void setPolicyIdentifier(AsnObjectIdentifier policyIdentifier)
	{
		myPolicyIdentifier = policyIdentifier;
	}

	public void setPolicyQualifiers(PolicyQualifierInfo[] qualifiers)
	{
		myPolicyQualifiers = new AsnArray<>(qualifiers,
			Asn.theTagSequence);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(80);

		sb.append("PolicyIdentifier=");
		sb.append(myPolicyIdentifier);
		if (myPolicyQualifiers != null)
		{
			sb.append(", PolicyQualifiers=");
			sb.append(myPolicyQualifiers.toString());
		}
		return new String(sb);
	}
}
