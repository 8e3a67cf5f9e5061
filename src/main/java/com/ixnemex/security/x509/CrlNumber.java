/*
 * CrlNumber is a BigInteger whose constructors each build the value through the superclass and
 * then run validate, which rejects anything below -1 or wider than 160 bits with a
 * NumberFormatException. fromCrl pulls the CRL number, or the delta CRL indicator, out of an
 * X509CRL extension and returns null when it is absent or cannot be decoded. The ge, gt, le and lt
 * helpers are thin wrappers over compareTo.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Random;

/**
 *  CRL number, a non-negative integer of at most 20 bytes
 *  (with -1 also permitted).
 */
public class CrlNumber extends BigInteger
{
	//  Check the value range of the CRL number.
	private final void validate()
	{
		// Only -1 is allowed below zero: -1 passes, while -2 gives a negative compareTo and
		// throws.
		if (this.compareTo(new BigInteger("-1")) < 0)
		{
	    	throw new NumberFormatException("CRL Number cannot be negative.");
		}
		// bitLength ignores the sign, so the limit is 160 magnitude bits: 2^160-1 passes, and
		// 2^160 (bitLength 161) throws.
		if (bitLength() > 20*8)
		{
	    	throw new NumberFormatException("CRL Number cannot not exceed 20 bytes in length.");
		}
	}

	/**
	 * @param val
	 */
	public CrlNumber(byte[] val)
	{
		super(val);
		validate();
	}

	/**
	 * @param signum
	 * @param magnitude
	 * @throws NumberFormatException
	 */
	public CrlNumber(int signum, byte[] magnitude) throws NumberFormatException
	{
		super(signum, magnitude);
		validate();
	}

	/**
	 * @param bitLength
	 * @param certainty
	 * @param rnd
	 */
	public CrlNumber(int bitLength, int certainty, Random rnd)
	{
		super(bitLength, certainty, rnd);
		validate();
	}

	/**
	 * @param numBits
	 * @param rnd
	 */
	public CrlNumber(int numBits, Random rnd)
	{
		super(numBits, rnd);
		validate();
	}

	/**
	 * @param val
	 */
	public CrlNumber(String val)
	{
		super(val);
		validate();
	}

	/**
	 * @param val
	 * @param radix
	 */
	public CrlNumber(String val, int radix)
	{
		super(val, radix);
		validate();
	}

    public CrlNumber(BigInteger i)
    {
    	// toByteArray is two's-complement, so the byte-array constructor rebuilds the same signed
    	// value.
    	this(i.toByteArray());
    	validate();
    }

	public static final CrlNumber	MINUS_ONE	= new CrlNumber("-1");

	public static final CrlNumber	ONE			= new CrlNumber("1");

	public static final CrlNumber	ZERO		= new CrlNumber("0");

	@Override
	public boolean equals(Object o)
	{
		// Only the numeric value is compared, so a plain BigInteger of equal value also counts as
		// equal.
		if (o instanceof BigInteger)
			return super.equals(o);
		return false;
	}

	public static CrlNumber fromCrl(X509CRL crl)
	{
		return fromCrl(crl, false);
	}

	public static CrlNumber fromCrl(X509CRL crl, boolean getDeltaCrlNumber)
	{
		if(crl==null) return null;
		String oid = getDeltaCrlNumber ? X509.theDeltaCrlIndicator.getString() : X509.theCrlNumber.getString();
		byte[] data = crl.getExtensionValue(oid);
		try
		{
	    	// getExtensionValue returns an OCTET STRING that wraps the encoded INTEGER, so the
	    	// code unwraps both layers. An out-of-range value throws from validate and, like any
	    	// decoding failure, ends in null.
	    	return data == null ? null : new CrlNumber(new AsnInteger(new DerDecode(((new AsnOctetString(new DerDecode(data))).getValue()))).getInt());
        }
        catch (Exception ex)
        {
        	return null;
        }
	}

	public boolean ge(BigInteger o)
	{
		return compareTo(o) >= 0;
	}

	public boolean gt(BigInteger o)
	{
		return compareTo(o) > 0;
	}

	public boolean le(BigInteger o)
	{
		return compareTo(o) <= 0;
	}

	public boolean lt(BigInteger o)
	{
		return compareTo(o) < 0;
	}
}
