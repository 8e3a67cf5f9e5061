package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 *  A DSA public key parameter data class.
 *  <pre>
 *  DSS-Parms ::=  SEQUENCE  
 *  {
 *      p             INTEGER,
 *      q             INTEGER,
 *      g             INTEGER
 *  }
 *  </pre>
 */
public class DSAParameters extends AsnObject implements DSAParams
{
	//	Data Members
	//////////////////////////////////////////////////

	//	Parameter fields.
	protected BigInteger	myP;
	protected BigInteger	myQ;
	protected BigInteger	myG;

	//	Constructors
	//////////////////////////////////////////////////

	/**
	 * Constructor for empty DSA parameters.
	 */
	public DSAParameters()
	{
		super(Asn.theTagSequence);
	}

	/**
	 * DSA parameters constructor, given array of bytes.
	 * 
	 * @param p		DSA parameter p.
	 * @param q		DSA parameter q.
	 * @param g		DSA parameter g.
	 */
    public DSAParameters(byte[] p, byte[] q, byte[] g)
    {
    	super(Asn.theTagSequence);
		// Bytes are read as an unsigned magnitude: {0x80} becomes 128, not -128.
		myP = new BigInteger(1, p);
		myQ = new BigInteger(1, q);
		myG = new BigInteger(1, g);
	}

	/**
	 * DSA parameters constructor, given BigIntegers.
	 * 
	 * @param p		DSA parameter p.
	 * @param q		DSA parameter q.
	 * @param g		DSA parameter g.
	 */
	public DSAParameters(BigInteger p, BigInteger q, BigInteger g)
	{
		super(Asn.theTagSequence);
		// Stored as given; a null p makes equals, hashCode and toString treat the parameters as
		// unset.
		myP = p;
		myQ = q;
		myG = g;
	}

	//	Methods
	//////////////////////////////////////////////////

	/**
	 *  Decodes the contents of the DSA Parameter from DER encoding.
	 *
	 *  @param decoder	DER decoder, positioned at the inside of the DSA sequence.
	 *
	 *  @exception AsnException  Invalid DER encoded ASN.1 source data.
	 */
	@Override
	public void decodeInner(DerDecode decoder)
		throws AsnException
	{
		// The order p, q, g must match encodeInner.
		myP = new AsnInteger(decoder).getInt();
		myQ = new AsnInteger(decoder).getInt();
		myG = new AsnInteger(decoder).getInt();
	}

	/**
	 *  Encode the contents of the object in DER.
	 *
	 *  @param encoder	DER encoder with correctly positioned output buffer.
	 *
	 *  @return  Number of bytes encoded into output buffer.
	 *
	 *  @exception AsnException  DER encoding error.
	 */
	@Override
	public int encodeInner(DerEncode encoder)
		throws AsnException
	{
		int l = (new AsnInteger(myP)).encode(encoder);
		l += (new AsnInteger(myQ)).encode(encoder);
		l += (new AsnInteger(myG)).encode(encoder);
		return l;
	}

	/**
	 * Compare the p, q and g values with those of any DSAParams.
	 *
	 * @param other	DSAParams to be compared with this objected.
	 * @return	true if objects are equal, otherwise false.
	 */
	@Override
	public boolean equals(Object other)
	{
		if(this == other) return true;

		// Any DSAParams implementation can compare equal, not just this class.
		if(!(other instanceof DSAParams)) return false;
		DSAParams otherParams = (DSAParams)other;

		// A null p never equals anything but the same object; once p is set, q and g are expected
		// to be non-null.
		if(myP != null && myP.equals(otherParams.getP()) &&
		   myQ.equals(otherParams.getQ()) &&
		   myG.equals(otherParams.getG()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Return p parameter
	 *
	 * @return BigInteger of DSA key parameter
	 */
	@Override
	public BigInteger getP()
	{
		return myP;
	}

	/**
	 * Return q parameter
	 *
	 * @return BigInteger of DSA key parameter
	 */
	@Override
	public BigInteger getQ()
	{
		return myQ;
	}

	/**
	 * Return g parameter
	 *
	 * @return BigInteger of DSA key parameter
	 */
	@Override
	public BigInteger getG()
	{
		return myG;
	}

	/**
	 * Consistent with equality method.
	 *
	 * @return	Hash code.
	 */
	@Override
	public int hashCode()
	{
		// Sum of the three hashes; a null p gives 0, in line with equals accepting only identity
		// then.
		return (myP == null ? 0 : myP.hashCode() + myQ.hashCode() + myG.hashCode());
	}

	/**
	 * Return string representation of parameters in Hex. Useful
	 * for debug.
	 *
	 * @return  Parameter dump for use in debug.
	 */
	@Override
	public String toString()
	{
		if (myP != null)
		{
			return "{p=#"+myP.toString(16)+", q=#"+myQ.toString(16)+", g=#"+myG.toString(16)+"}";
		}
		// Empty string when no parameters are set.
		return "";
	}
}
