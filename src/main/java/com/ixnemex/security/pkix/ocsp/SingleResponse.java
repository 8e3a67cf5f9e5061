/*
 * Carries the status of one certificate within a response: its CertID, its CertStatus, the
 * thisUpdate time, an optional nextUpdate time and optional extensions. Decoding reads the three
 * required fields in order, then reads each optional one only when the next element carries its
 * own explicit tag. Encoding mirrors this and writes the optional fields only when they are
 * non-null. The setters let a responder build an entry field by field, and toString tolerates
 * unset fields.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * SingleResponse ::= SEQUENCE {
 *      certID           CertID,
 *      certStatus       CertStatus,
 *      thisUpdate       GeneralizedTime,
 *      nextUpdate       [0] EXPLICIT GeneralizedTime OPTIONAL,
 *      singleExtensions [1] EXPLICIT Extensions OPTIONAL}
 * 
 */
public class SingleResponse
	extends AsnObject
	implements AsnArrayElem
{
	CertID myCertID;
	CertStatus myCertStatus;
	AsnTime myThisUpdate;
	AsnTime myNextUpdate;
	X509ExtensionImpl mySingleExtensions;
		
	/**
	 * No-arg constructor.
	 */
	public SingleResponse()
	{
		super(Asn.theTagSequence);
	}
	
	public SingleResponse(int tag) { super(tag); }
	
	protected SingleResponse(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	/**
	 * Constructs and decodes immediately.
	 * 
	 * @param dc		the DER stream to decode.
	 * @throws AsnException
	 */
	public SingleResponse(DerDecode dc)
		throws AsnException
	{
		this();
		decode(dc);
	}

	/**
	 * Creates the extension set on first use; later calls append to it.
	 */
	public void addExtension(Extension e)
		throws CertificateException
	{
		if (mySingleExtensions == null)
		{
			mySingleExtensions = new X509ExtensionImpl();
		}
		mySingleExtensions.addElement(e);
	}
	
	@Override
	public void decodeInner(DerDecode dc)
		throws AsnException
	{
		myCertID = new CertID(dc);
		myCertStatus = new CertStatus(dc);
		myThisUpdate = new AsnTime(dc);
		// nextUpdate is checked before the extensions because the sequence order is fixed; each
		// optional field has its own tag constant, shared with encodeInner.
		if (dc.isTag(1342177280))
		{
			// The time object is created with the time type code used elsewhere in this package,
			// then filled from the explicit wrapper.
			myNextUpdate = new AsnTime(24);
			myNextUpdate.decodeExplicit(dc, 1342177280);
		}
		if (dc.isTag(1342177281))
		{
			mySingleExtensions = new X509ExtensionImpl();
			mySingleExtensions.decodeExplicit(dc, 1342177281);
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		int l = 0;
		// The CertID, status and thisUpdate must all be set before encoding; only nextUpdate and
		// the extensions may be missing.
		l += myCertID.encode(enc);
		l += myCertStatus.encode(enc);
		l += myThisUpdate.encode(enc);
		if (myNextUpdate != null)
		{
			l += myNextUpdate.encodeExplicit(enc, 1342177280);
		}
		if (mySingleExtensions != null)
		{
			l += mySingleExtensions.encodeExplicit(enc, 1342177281);
		}
		return(l);
	}

	public Enumeration<Extension> extensions()
	{
		if (mySingleExtensions == null)
		{
			return(null);
		}
		return(mySingleExtensions.elements());
	}

	public CertID getCertID()
	{
		return(myCertID);
	}
	
	/**
	 * Accessor.
	 * 
	 * @return		myCertStatus
	 */
	public CertStatus getCertStatus()
	{
		return(myCertStatus);
	}

	public String getCertStatusShort()
	{
		// Requires a status to be set; the text comes from CertStatus.
		return(myCertStatus.getStatusAsText());
	}
	
	public Date getNextUpdate()
	{
		if (myNextUpdate == null)
		{
			return(null);
		}
		return(myNextUpdate.getTime());
	}

	public Date getThisUpdate()
	{
		return(myThisUpdate.getTime());
	}

	public void setCertId(CertID ci)
	{
		myCertID = ci;
	}
	
	/**
	 * Mutator.
	 * 
	 * @param cs
	 */
	public void setCertStatus(CertStatus cs)
	{
		myCertStatus = cs;
	}
	
	public void setNextUpdate(Date d)
	{
		// Passing null clears nextUpdate, so it is left out of the encoding.
		myNextUpdate = (d == null? null : new AsnTime(24, d));
	}

	public void setThisUpdate(Date d)
	{
		myThisUpdate = new AsnTime(24, d);
	}
	
	@Override
	public String toString()
	{
		String s = "";
		// Unset required fields print as empty strings instead of causing a failure.
		s += "\ncertID: " + (myCertID != null ? myCertID.toString() : "");
		s += "\ncertStatus: " + (myCertStatus != null ? myCertStatus.toString() : "");
		s += "\nthisUpdate: " + (myThisUpdate != null ? myThisUpdate.toString() : "");
		if (myNextUpdate != null)
		{
			s += "\nnextUpdate: " + myNextUpdate.toString();
		}
		if (mySingleExtensions != null)
		{
			s += "\nsingleExtensions: " + mySingleExtensions.toString();
		}
		return(s);
	}
}
