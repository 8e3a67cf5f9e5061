/*
 * Holds two optional lists of general subtrees, one permitted and one excluded, and moves them to
 * and from DER as a sequence. Each list is written under its own tag constant. Decoding resets
 * both fields and then reads each list only if its tag comes next, so a missing part stays null.
 * Encoding skips null parts and returns the sum of the lengths it wrote.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class NameConstraints extends AsnObject
{
	protected GeneralSubtrees myPermittedSubtrees;
	protected GeneralSubtrees myExcludedSubtrees;

	/**
	 * Default constructor, that does not create any object.
	 */
	public NameConstraints()
	{
		super(Asn.theTagSequence);
	}

	public NameConstraints(byte[] encoded)
		throws AsnException
	{
		super(Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	public NameConstraints(DerDecode decoder)
		throws AsnException
	{
		super(Asn.theTagSequence);
		decode(decoder);
	}

	public NameConstraints(
		GeneralSubtrees permitted, GeneralSubtrees excluded)
	{
		super(Asn.theTagSequence);
		myPermittedSubtrees = permitted;
		myExcludedSubtrees = excluded;
	}

	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
		// Resetting first keeps a reused instance from holding on to a list from earlier content.
		myExcludedSubtrees = null;
		myPermittedSubtrees = null;
		// Order matters: the permitted tag is checked before the excluded tag. A permitted entry
		// that appears after an excluded one is therefore not read here.
		if (decoder.isTag(1342177280))
		{
			myPermittedSubtrees = new GeneralSubtrees();
			myPermittedSubtrees.decodeEx(
				decoder,
				1342177280);
		}
		if (decoder.isTag(1342177281))
		{
			myExcludedSubtrees = new GeneralSubtrees();
			myExcludedSubtrees.decodeEx(
				decoder,
				1342177281);
		}
	}

	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		int l = 0;

		if (myPermittedSubtrees != null)
		{
			l += myPermittedSubtrees.encodeEx(
				encoder,
				1342177280);
		}
		if (myExcludedSubtrees != null)
		{
			l += myExcludedSubtrees.encodeEx(
				encoder,
				1342177281);
		}
		// The total is 0 when both lists are absent.
		return l;
	}

	public GeneralSubtrees getExcludedSubtrees()
	{
		return myExcludedSubtrees;
	}

	public GeneralSubtrees getPermittedSubtrees()
	{
		return myPermittedSubtrees;
	}

	public void setExcludedSubtrees(GeneralSubtrees excludedSubtrees)
	{
		myExcludedSubtrees = excludedSubtrees;
	}

	public void setPermittedSubtrees(GeneralSubtrees permittedSubtrees)
	{
		myPermittedSubtrees = permittedSubtrees;
	}

	@Override
	public String toString()
	{
		return "Permit=" + myPermittedSubtrees
			+ ", Exclude=" + myExcludedSubtrees;
	}
}
