package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * Sequence of PolicyMapping entries. The byte[] constructor decodes right away.
 */
public class PolicyMappings extends AsnArray<PolicyMapping>
{
	public PolicyMappings()
	{
		super(PolicyMapping.class, 268435472);
	}

	public PolicyMappings(byte[] encoded)
		throws AsnException
	{
		super(PolicyMapping.class, 268435472);
		decode(new DerDecode(encoded));
	}

	public PolicyMappings(PolicyMapping[] mappings)
	{
		super(mappings, 268435472);
	}
}
