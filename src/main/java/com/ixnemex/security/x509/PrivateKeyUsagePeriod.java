package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.Date;

/**
 * Private key usage period, that consist of 2 optional fields. Each field
 * has different tag.
 */
public class PrivateKeyUsagePeriod extends AsnObject
{
	/**
	 * Either field may be null. A null field is not encoded, and its getter returns null.
	 */
	protected AsnTime myNotBefore;
	protected AsnTime myNotAfter;

	/**
	 * Default constructor, that does not create any object.
	 */
	public PrivateKeyUsagePeriod()
	{
		super(Asn.theTagSequence);
	}

	public PrivateKeyUsagePeriod(byte[] encoded)
		throws AsnException
	{
		super(Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	public PrivateKeyUsagePeriod(Date notBefore, Date notAfter)
	{
		super(Asn.theTagSequence);
		if (null != notBefore)
		{
			// Both times are built with the same type constant, 24, that decodeInner uses, so
			// encoding and decoding agree.
			myNotBefore = new AsnTime(24,
				notBefore);
		}
		if (null != notAfter)
		{
			myNotAfter = new AsnTime(24,
				notAfter);
		}
	}

	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
		// Each field is read only when its tag comes next, in start-then-end order, so input
		// holding only an end time still decodes.
		if (decoder.isTag(1073741824))
		{
			myNotBefore = new AsnTime(24);
			myNotBefore.decodeEx(decoder,
				1073741824);
		}
		if (decoder.isTag(1073741825))
		{
			myNotAfter = new AsnTime(24);
			myNotAfter.decodeEx(decoder,
				1073741825);
		}
	}

	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		// Sums the lengths of the parts that were written; the result is 0 when both times are
		// absent.
		int i = 0;

		if (null != myNotBefore)
		{
			i += myNotBefore.encodeEx(encoder,
				1073741824);
		}
		if (null != myNotAfter)
		{
			i += myNotAfter.encodeEx(encoder,
				1073741825);
		}
		return i;
	}

	public Date getNotAfter()
	{
		if (null == myNotAfter)
		{
			return null;
		}
		return myNotAfter.getTime();
	}

	public Date getNotBefore()
	{
		if (null == myNotBefore)
		{
			return null;
		}
		return myNotBefore.getTime();
	}

	@Override
	public String toString()
	{
		return "From=" + myNotBefore + ", To=" + myNotAfter;
	}
}
