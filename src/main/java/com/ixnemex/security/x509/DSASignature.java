package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.math.BigInteger;

/**
 * A DSA signature object, which contains a pair of BigInteger's r and s.
 * <pre>
 *   DSA-Sig-Value ::= SEQUENCE {
 *                r       INTEGER,
 *                s       INTEGER }
 * </pre>
 */
public class DSASignature  extends AsnObject
{
	//	Data Members
	//////////////////////////////////////////////////

	//	Signature fields.
	protected AsnInteger	myR;
	protected AsnInteger	myS;

	//	Constructors
	//////////////////////////////////////////////////

	/**
	 *  Empty constructor.
	 */
	public DSASignature()
	{
		super(Asn.theTagSequence);
	}

	/**
	 *  Construct from DER encoding.
	 *  
	 *  @param encoded	Contest of ASN.1 encoding for DSA signature.
	 *  @throws AsnException  DER encoding error.
	 */
	public DSASignature(byte[] encoded) throws AsnException
	{
		super(Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	/**
	 * DSA signature constructor, given array of bytes.
	 * 
	 * @param rValue	R component of a DSA signature.
	 * @param sValue	S component of a DSA signature.
	 */
    public DSASignature(byte[] rValue, byte[] sValue)
    {
    	super(Asn.theTagSequence);
		// Unsigned magnitude, so a leading high bit does not make r or s negative.
		myR = new AsnInteger(new BigInteger(1, rValue));
		myS = new AsnInteger(new BigInteger(1, sValue));
	}

	//	Methods
	//////////////////////////////////////////////////

	/**
	 * Continue decoding a DSA signature from its DER encoding.
	 *
	 *  @param decoder  DER decoder positioned at the inside of the signature.
	 *
	 *  @exception AsnException  Decoding error.
	 */
	@Override
	public void decodeInner(DerDecode decoder) throws AsnException
	{
		// The order r then s must match encodeInner.
		myR = new AsnInteger(decoder);
		myS = new AsnInteger(decoder);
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
	public int encodeInner(DerEncode encoder) throws AsnException
	{
		int l = myR.encode(encoder);
		l += myS.encode(encoder);
		return l;
	}

	/**
	 * Get R component of signature.
	 *
	 * @return	R component of signature.
	 */
	public byte [] getR()
	{
		// Two's-complement bytes may gain a leading zero: r = 0x80 returns {0x00, 0x80}, not the
		// input bytes. Null when nothing has been set or decoded.
		return (myR != null ? myR.getInt().toByteArray() : null);
	}

	/**
	 * Get S component of signature.
	 *
	 * @return	S component of signature.
	 */
	public byte [] getS()
	{
		return (myS != null ? myS.getInt().toByteArray() : null);
	}

	/**
	 * Return string representation of signature.
	 *
	 * @return  Signature dump for use in debug.
	 */
	@Override
	public String toString()
	{
		// Empty string when no signature is held.
		return (myR != null ? (myR.toString(16) + ", " + myS.toString(16)) : "");
	}
}
