/*
 * Represents the status request for one certificate: a CertID that identifies it and an optional
 * extension set. A request is built from a CertID or from an issuer and subject certificate pair.
 * It can carry a service locator extension whose payload is an encoded ServiceLocator, and
 * getServiceLocator decodes that payload back. Decoding reads the CertID, then reads the
 * extensions only when the next element carries the explicit tag that encodeInner also uses.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;
import com.ixnemex.security.x509.pkix.AuthorityInfoAccess;
import com.ixnemex.security.x509.pkix.Pkix;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Enumeration;

/**
 * Status request for a single certificate: a CertID followed by
 * optional [0] EXPLICIT extensions.
 */
public class SingleRequest
	extends AsnObject
	implements AsnArrayElem
{
	protected CertID myCertId;					// SEQUENCE
	protected X509ExtensionImpl myExtensions;					// Extensions OPTIONAL	
	
	/**
	 * No-arg constructor.
	 */
	public SingleRequest()
	{
		super(Asn.theTagSequence);
	}
	
	public SingleRequest(int tag) { super(tag); }

	protected SingleRequest(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	public SingleRequest(CertID ci)
	{
		this();
		myCertId = ci;
	}

	public SingleRequest(X509Certificate issuer, X509Certificate subject)
		throws AsnException
	{
		this(new CertID(issuer, subject));
	}

	/**
	 * @param addAiaAsServiceLocator	adds the subject's authority info access as a service locator extension
	 */
	public SingleRequest(X509Certificate issuer, X509Certificate subject, boolean addAiaAsServiceLocator)
		throws AsnException
	{
		// The CertID is built from both certificates first, so the request is usable even when no
		// locator is added.
		this(new CertID(issuer, subject));
		if (!addAiaAsServiceLocator)
		{
			return;
		}
		// A CertificateException from adding the extension is swallowed, leaving the request
		// without the locator.
		try
		{
			// The subject's authority info access extension is looked up by its identifier string;
			// without it, no locator is added.
			byte[] d = X509CertificateImpl.getExtensionValue(subject, Pkix.theAuthorityInfoAccess.getString());
			if (d != null)
			{
				// This cast requires the issuer's subject DN to be a Name instance; the locator
				// pairs that name with the subject's access data.
				ServiceLocator s = new ServiceLocator((Name)issuer.getSubjectDN(), new AuthorityInfoAccess(d));
				addExtension(new Extension(OCSP.theServiceLocator, s.toByteArray()));
			}				
		}
		catch (CertificateException e)
		{
		}
	}
	
	public void addExtension(Extension e)
		throws CertificateException
	{
		if (myExtensions == null)
		{
			myExtensions = new X509ExtensionImpl();
		}
		myExtensions.addElement(e);
	}
	
	public void addServiceLocator(ServiceLocator serviceLocator)
		throws AsnException, CertificateException
	{
		// A null locator is ignored, so callers can pass an optional value straight through.
		if (serviceLocator == null)
		{
			return;
		}
		addExtension(
			new Extension(
				OCSP.theServiceLocator,
				serviceLocator.toByteArray()));		
	}
	
	@Override
	public void decodeInner(DerDecode dc)
		throws AsnException
	{
		myCertId = new CertID(dc);
		if (dc.isTag(1342177280))
		{
			myExtensions = new X509ExtensionImpl();
			myExtensions.decodeExplicit(dc, 1342177280);
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		int l = 0;		
		l += myCertId.encode(enc);				
		if (myExtensions != null)
		{
			l += myExtensions.encodeExplicit(enc, 1342177280);
		}
		return(l);
	}

	public Enumeration<Extension> extensions()
	{
		return(myExtensions != null ? myExtensions.elements() : null);
	}
	
	/**
	 * @return Returns the certId.
	 */
	public CertID getCertID()
	{
		return(myCertId);
	}

	public X509Extension getExtensions()
	{
		return(myExtensions);
	}

	public ServiceLocator getServiceLocator()
	{
		if (myExtensions == null)
		{
			return(null);
		}				
		// Returns null when there are no extensions, when there is no service locator extension,
		// or when its payload does not decode.
		byte[] d = myExtensions.getExtensionInnerValue(OCSP.theServiceLocator.getString());
		if (d == null)
		{
			return(null);
		}
		try
		{
			return(new ServiceLocator(d));
		}
		catch(AsnException e)
		{
			return(null);
		}
	}

	@Override
	public String toString()
	{
		String s = "";
		s += "\ncertID: " + myCertId.toString();
		if (myExtensions != null)
		{
			s += "\nextensions: " + myExtensions.toString();
		}
		return(s);
	}
}
