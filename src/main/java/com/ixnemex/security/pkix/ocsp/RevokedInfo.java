/*
 * Holds when a certificate was revoked and, optionally, why. Decoding reads the required time,
 * then reads the reason only if the next element carries the matching tag. Encoding writes the
 * time and adds the reason under that same tag only when it is set, so a null reason round-trips
 * as an absent field.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.CrlReason;

import java.util.Date;

/**
 * RevokedInfo         ::=  SEQUENCE {
 *      revocationTime          GeneralizedTime,
 *      revocationReason    [0] EXPLICIT CRLReason OPTIONAL }
 * 
 */
public class RevokedInfo
	extends AsnObject
{
	AsnTime myRevocationTime;
	CrlReason myRevocationReason;
		
	/**
	 * No-arg constructor.
	 */
	public RevokedInfo()
	{
		super(Asn.theTagSequence);
	}
	
	public RevokedInfo(int tag) { super(tag); }

	protected RevokedInfo(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	/**
	 * Constructs and decodes immediately.
	 * 
	 * @param dc		the DER stream to decode.
	 * @throws AsnException
	 */
	public RevokedInfo(DerDecode dc)
		throws AsnException
	{
		this();
		decode(dc);
	}

	@Override
	public void decodeInner(DerDecode dc)
		throws AsnException
	{
		myRevocationTime = new AsnTime(dc);
		if (dc.isTag(1342177280))
		{
			myRevocationReason = new CrlReason();
			myRevocationReason.decodeExplicit(dc, 1342177280);
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		int l = 0;
		// The revocation time is required and must be set, through decoding or setRevocationTime,
		// before encoding.
		l += myRevocationTime.encode(enc);
		if (myRevocationReason != null)
		{
			l += myRevocationReason.encodeExplicit(enc, 1342177280);
		}
		return(l);
	}

	
	/**
	 * Accessor.
	 * 
	 * @return		myRevocationReason
	 */
	public CrlReason getRevocationReason()
	{
		return(myRevocationReason);
	}

	public Date getRevocationTime()
	{
		return(myRevocationTime.getTime());
	}

	/**
	 * Mutator.
	 * 
	 * @param r
	 */
	public void setRevocationReason(CrlReason r)
	{
		myRevocationReason = r;
	}
	
	/**
	 * Builds a new time object on each call, replacing any decoded one, with the same time type
	 * code that SingleResponse and ResponseData pass for their time fields.
	 */
	public void setRevocationTime(Date d)
	{
		myRevocationTime = new AsnTime(24);
		myRevocationTime.setTime(d);
	}
	
	@Override
	public String toString()
	{
		String s = "";
		s += "\nrevocationTime: " + myRevocationTime.toString();
		if (myRevocationReason != null)
		{
			s += "\nrevocationReason: " + myRevocationReason.toString();
		}
		return(s);
	}
}
