/*
 * A sequence of DirectoryString lines that can be built empty, from an array, or decoded from DER
 * bytes or an existing decoder; all element handling comes from AsnArray.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

public class PostalAddress extends AsnArray<DirectoryString>
{
	public PostalAddress()
	{
		super(DirectoryString.class, Asn.theTagSequence);
	}

	public PostalAddress(byte[] encoded)
		throws AsnException
	{
		super(DirectoryString.class, Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	public PostalAddress(DirectoryString[] names)
	{
		super(names, Asn.theTagSequence);
	}

	public PostalAddress(DerDecode decoder)
		throws AsnException
	{
		super(DirectoryString.class, Asn.theTagSequence);
		decode(decoder);
	}
}
