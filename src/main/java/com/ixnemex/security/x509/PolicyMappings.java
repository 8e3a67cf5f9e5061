/*
 * A sequence of PolicyMapping entries that can be built empty, decoded from DER bytes, or built
 * from an array; all list handling comes from AsnArray.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

public class PolicyMappings extends AsnArray<PolicyMapping>
{
	public PolicyMappings()
	{
		super(PolicyMapping.class, Asn.theTagSequence);
	}

	public PolicyMappings(byte[] encoded)
		throws AsnException
	{
		super(PolicyMapping.class, Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	public PolicyMappings(PolicyMapping[] mappings)
	{
		super(mappings, Asn.theTagSequence);
	}
}
