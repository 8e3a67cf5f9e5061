/*
 * Holds a qualifier id OID with an optional qualifier value. The value's concrete type is picked
 * at decode time from the id's syntax class, with AsnAny as the fallback. Like PolicyInformation,
 * it answers AttrTypeValue lookups only for its own id, which lets a collection of qualifiers be
 * searched by id.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AttrTypeValue;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

public class PolicyQualifierInfo extends AsnObject implements AttrTypeValue
{
	protected AsnObjectIdentifier myPolicyQualifierId;
	protected AsnObject myQualifier;

	/**
	 * Default constructor, that does not create any object.
	 */
	public PolicyQualifierInfo()
	{
		super(Asn.theTagSequence);
	}

	public PolicyQualifierInfo(
			AsnObjectIdentifier policyQualifierId, AsnObject qualifier)
	{
		super(Asn.theTagSequence);
		myPolicyQualifierId = policyQualifierId;
		myQualifier = qualifier;
	}

	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
			myPolicyQualifierId = new AsnObjectIdentifier(decoder);
			// The id kept is the object Oid.getOid returns, and that object supplies the syntax
			// class used below.
			myPolicyQualifierId = Oid.getOid(myPolicyQualifierId);
			myQualifier = null;
			// The qualifier is decoded only when decoder.tag() is non-zero. Otherwise it stays
			// null and is not written on encode.
			if (0 != decoder.tag())
			{
				Class<? extends AsnObject> qualifier = myPolicyQualifierId.getSyntaxClass();
				if (null != qualifier)
				{
					try
					{
						// Any exception here, for example from a class without an accessible
						// no-argument constructor, leaves myQualifier null, so AsnAny is used
						// instead.
						myQualifier = qualifier.newInstance();
					}
					catch (Exception ignore)
					{
						// Fall back to a generic value below.
					}
				}
				if (null == myQualifier)
				{
					myQualifier = new AsnAny();
				}
				// The chosen object decodes itself, so a typed syntax class parses its own
				// structure.
				myQualifier.decode(decoder);
			}
	}

	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		int l = myPolicyQualifierId.encode(encoder);
		if (null != myQualifier)
		{
			l += myQualifier.encode(encoder);
		}
		return l;
	}

	@Override
	public AttrTypeValue getAttribute(AsnObjectIdentifier type)
	{
		if (!type.equals(myPolicyQualifierId))
		{
			return null;
		}
		return this;
	}

	@Override
	public AsnObject getAttributeValue(AsnObjectIdentifier type)
	{
		if (!type.equals(myPolicyQualifierId))
		{
			return null;
		}
		// May be null when the id came without a value.
		return myQualifier;
	}

	public AsnObjectIdentifier getPolicyQualifierId()
	{
		return myPolicyQualifierId;
	}

	public AsnObject getQualifier()
	{
		return myQualifier;
	}

	public void setPolicyQualifierId(AsnObjectIdentifier policyQualifierId)
	{
		myPolicyQualifierId = policyQualifierId;
	}

	public void setQualifier(AsnObject qualifier)
	{
		myQualifier = qualifier;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(64);

		sb.append("QualifierId=");
		sb.append(myPolicyQualifierId);
		if (null != myQualifier)
		{
			sb.append(", Qualifier=");
			sb.append(myQualifier.toString());
		}
		return new String(sb);
	}
}
