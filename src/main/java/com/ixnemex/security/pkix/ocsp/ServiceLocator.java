/*
 * Pairs an issuer name with an optional authority info access value, encoded as a sequence, for
 * use as the payload of the OCSP service locator extension. The byte-array constructor decodes
 * such a payload, and the other constructors build one for encoding.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.pkix.AuthorityInfoAccess;

/**
 * Service locator: the issuer name and an optional authority info access.
 */
public class ServiceLocator
	extends AsnObject
	implements AsnArrayElem
{
	protected Name myIssuer;
	protected AuthorityInfoAccess myLocator;
		
	/**
	 * No-arg constructor.
	 */
	public ServiceLocator()
	{
		this(Asn.theTagSequence);
	}

	/**
	 * Decodes a complete encoded locator, such as the inner value of a service locator extension.
	 */
	public ServiceLocator(byte[] value)
		throws AsnException
	{
		this(new DerDecode(value));
	}

	public ServiceLocator(int tag)
	{
		super(tag);
	}
	
	protected ServiceLocator(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	/**
	 * Constructs and decodes immediately.
	 * 
	 * @param dc		the DER stream to decode.
	 * @throws AsnException
	 */
	public ServiceLocator(DerDecode dc)
		throws AsnException
	{
		this();
		decode(dc);
	}

	public ServiceLocator(Name issuer)
	{
		this();
		myIssuer = issuer;
	}

	public ServiceLocator(Name issuer, AuthorityInfoAccess locator)
	{
		this();
		myIssuer = issuer;
		myLocator = locator;
	}
	
	@Override
	public void decodeInner(DerDecode dc)
		throws AsnException
	{
		myIssuer = new Name(dc);
		// The locator is optional and is recognised only by its sequence tag after the name; any
		// other next element leaves it null.
		if (dc.isTag(Asn.theTagSequence))
		{
			myLocator = new AuthorityInfoAccess(dc);
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		// The issuer must be set; the locator is written only when present, mirroring decodeInner.
		int len = myIssuer.encode(enc);
		if (null != myLocator)
		{
			len += myLocator.encode(enc);
		}
		return(len);
	}

	
	/**
	 * Accessor.
	 * 
	 * @return		myIssuer
	 */
	public Name getIssuer()
	{
		return(myIssuer);
	}

	/**
	 * Accessor.
	 * 
	 * @return		myLocator
	 */
	public AuthorityInfoAccess getLocator()
	{
		return(myLocator);
	}
	
	@Override
	public String toString()
	{
		String s = "";
		s += "\nissuer: " + myIssuer;
		if (myLocator != null)
		{
			s += "\nlocator: " + myLocator;
		}
		return(s);
	}
}
