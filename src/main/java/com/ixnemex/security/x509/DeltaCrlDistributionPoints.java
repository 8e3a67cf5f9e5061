package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 *  An X.509 extension object which contains an array of distribution points
 *  for delta CRL's. Defined in RFC5280 as:
 * <pre>
 *   id-ce-freshestCRL OBJECT IDENTIFIER ::=  { id-ce 46 }
 *
 *   FreshestCRL ::= CRLDistributionPoints
 * </pre>
 */
public class DeltaCrlDistributionPoints extends AsnArray<DistributionPoint>
{
	//	Constructors
	//////////////////////////////////////////////////

	/**
	 * Constructor.
	 */
	public DeltaCrlDistributionPoints()
	{
		super(DistributionPoint.class, Asn.theTagSequence);
	}

	/**
	 * Construct a DeltaCrlDistributionPoints from its DER encoding.
	 * 
	 * @param encoded	Byte array containing DER encoding.
	 * @throws AsnException  DER encoding error.
	 */
	public DeltaCrlDistributionPoints(byte[] encoded) throws AsnException
	{
		super(DistributionPoint.class, Asn.theTagSequence);
		// Decodes at construction, so a malformed encoding fails here with AsnException rather
		// than on first use.
		decode(new DerDecode(encoded));
	}

	/**
	 * Construct an array with the specified initial elements.
	 * 
	 * @param distributionPoints	Array of DistributionPoint.
	 */
	public DeltaCrlDistributionPoints(DistributionPoint[] distributionPoints)
	{
		// Starts from the given elements instead of an empty array.
		super(distributionPoints, Asn.theTagSequence);
	}
}
