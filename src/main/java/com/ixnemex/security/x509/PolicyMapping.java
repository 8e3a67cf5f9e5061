/*
 * Pairs an issuer-domain policy OID with a subject-domain policy OID and encodes them as a
 * two-element sequence, issuer first. Both are required: decoding reads them in that fixed order
 * with no optional checks. Encoding dereferences both, so each must be set beforehand. Unlike
 * PolicyInformation, neither identifier is passed through Oid.getOid.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class PolicyMapping extends AsnObject
{
	protected AsnObjectIdentifier myIssuerDomainPolicy;
	protected AsnObjectIdentifier mySubjectDomainPolicy;

	/**
	 * Default constructor, that does not create any object.
	 */
	public PolicyMapping()
	{
		super(Asn.theTagSequence);
	}

	public PolicyMapping(
		AsnObjectIdentifier issuerDomainPolicy,
		AsnObjectIdentifier subjectDomainPolicy)
	{
		super(Asn.theTagSequence);
		myIssuerDomainPolicy = issuerDomainPolicy;
		mySubjectDomainPolicy = subjectDomainPolicy;
	}

	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
		// The order is fixed: the first OID in the input always becomes the issuer-domain policy
		// and the second the subject-domain policy.
		myIssuerDomainPolicy = new AsnObjectIdentifier(decoder);
		mySubjectDomainPolicy = new AsnObjectIdentifier(decoder);
	}

	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		// The returned length is the sum of both encoded identifiers.
		int l = myIssuerDomainPolicy.encode(encoder);
		l += mySubjectDomainPolicy.encode(encoder);
		return l;
	}

	public AsnObjectIdentifier getIssuerDomainPolicy()
	{
		return myIssuerDomainPolicy;
	}

	public AsnObjectIdentifier getSubjectDomainPolicy()
	{
		return mySubjectDomainPolicy;
	}

	public void setIssuerDomainPolicy(AsnObjectIdentifier issuerDomainPolicy)
	{
		myIssuerDomainPolicy = issuerDomainPolicy;
	}

	public void setSubjectDomainPolicy(AsnObjectIdentifier subjectDomainPolicy)
	{
		mySubjectDomainPolicy = subjectDomainPolicy;
	}

	@Override
	public String toString()
	{
		return "issuerDomainPolicy=" + myIssuerDomainPolicy
			+ ", subjectDomainPolicy=" + mySubjectDomainPolicy;
	}
}
