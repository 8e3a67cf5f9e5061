/*
 * Models the data part of an OCSP response: an optional version, the responder identifier, the
 * production time, the list of single responses and optional response extensions. Decoding and
 * encoding walk these fields in the same order and use the same tag constants for the two optional
 * explicit fields, so a field absent on decode stays null and is skipped on encode. Objects can
 * also be built field by field through the setters. The first add creates the response list or the
 * extension set, and the nonce is stored as one of the extensions.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.security.PublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * ResponseData        ::=        SEQUENCE {
 *      version              [0] EXPLICIT Version DEFAULT v1,
 *      responderID              ResponderID,
 *      producedAt               GeneralizedTime,
 *      responses                SEQUENCE OF SingleResponse,
 *      responseExtensions   [1] EXPLICIT Extensions OPTIONAL }
 * 
 */
public class ResponseData
	extends AsnObject
{
	/**
	 * Null when the version was absent; getVersion then reports theV1.
	 */
	protected AsnInteger myVersion;
	protected ResponderId myResponderId;
	protected AsnTime myProducedAt;
	protected AsnArray<SingleResponse> myResponses;
	protected X509ExtensionImpl myResponseExtensions;

	public static final int theV1 = 0;
	
	/**
	 * No-arg constructor.
	 */
	public ResponseData()
	{
		super(Asn.theTagSequence);
	}

	public ResponseData(int tag) { super(tag); }

	protected ResponseData(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	/**
	 * Constructs and decodes immediately.
	 * 
	 * @param dc		the DER stream to decode.
	 * @throws AsnException
	 */
	public ResponseData(DerDecode dc)
		throws AsnException
	{
		this();
		decode(dc);
	}

	@Override
	public void decodeInner(DerDecode d)
		throws AsnException
	{
		// The version is optional, so it is read only when the next element carries its tag;
		// otherwise decoding moves straight on to the responder identifier.
		if (d.isTag(1342177280))
		{
			myVersion = new AsnInteger();
			myVersion.decodeExplicit(d, 1342177280);
		}
		myResponderId = new ResponderId(d);
		myProducedAt = new AsnTime(d);
		myResponses = new AsnArray<SingleResponse>(d, SingleResponse.class, Asn.theTagSequence);
		if (d.isTag(1342177281))
		{
			myResponseExtensions = new X509ExtensionImpl();
			myResponseExtensions.decodeExplicit(d, 1342177281);
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		int l = 0;
		if (myVersion != null)
		{
			l += myVersion.encodeExplicit(enc, 1342177280);
		}
		// The responder identifier, production time and responses are required and must be set
		// before encoding.
		l += myResponderId.encode(enc);
		l += myProducedAt.encode(enc);
		l += myResponses.encode(enc);
		if (myResponseExtensions != null)
		{
			l += myResponseExtensions.encodeExplicit(enc, 1342177281);
		}
		return(l);
	}

	public void addExtension(Extension e)
	{
		if (myResponseExtensions == null)
		{
			myResponseExtensions = new X509ExtensionImpl();
		}
		myResponseExtensions.addElement(e);
	}

	public void addResponse(SingleResponse r)
	{
		if (myResponses == null)
		{
			myResponses = new AsnArray<SingleResponse>(SingleResponse.class, Asn.theTagSequence);
		}
		myResponses.addElement(r);
	}

	/**
	 * Returns null, not an empty enumeration, when no extensions were decoded or added.
	 */
	public Enumeration<Extension> extensions()
	{
		if (myResponseExtensions == null)
		{
			return(null);
		}
		return(myResponseExtensions.elements());
	}
	
	/**
	 * Looks up the extension by the string form of the nonce identifier and returns its inner
	 * value; returns null when there are no extensions at all.
	 */
	public byte[] getNonce()
	{
		if (myResponseExtensions == null)
		{
			return(null);
		}
		return(myResponseExtensions.getExtensionInnerValue(OCSP.theNonce.getString()));
	}

	public Date getProducedAt()
	{
		return(myProducedAt.getTime());
	}
	
	public ResponderId getResponderId()
	{
		return(myResponderId);
	}
	
	public List<SingleResponse> getResponses()
	{
		if (myResponses == null)
		{
			return(null);
		}
		return(myResponses.getVector());
	}
	
	public int getVersion()
	{
		if (myVersion == null)
		{
			// With no explicit version, the default v1 value 0 is returned.
			return(theV1);
		}
		return(myVersion.getInt().intValue());
		
	}
	
	public Enumeration<SingleResponse> responses()
	{
		if (myResponses == null)
		{
			return(null);
		}
		return(myResponses.elements());
	}

	/**
	 * A null nonce is ignored rather than turned into an extension.
	 */
	public void setNonce(byte[] nonce)
	{
		if (nonce == null)
		{
			return;
		}
		addExtension(new Extension(OCSP.theNonce, nonce));
	}

	public void setProducedAt(Date d)
	{
		myProducedAt = new AsnTime(24, d);
	}

	public void setResponderId(byte[] hash)
	{
		myResponderId = new ResponderId(hash);
	}

	public void setResponderId(Name n)
	{
		myResponderId = new ResponderId(n);
	}

	public void setResponderId(PublicKey k)
	{
		myResponderId = new ResponderId(k);
	}

	public void setVersion(int v)
	{
		myVersion = new AsnInteger(v);
	}

	@Override
	public String toString()
	{
		String s = "";
		if (myVersion != null)
		{
			s += "\nversion: " + myVersion;
		}
		s += "\nresponderId: " + myResponderId;
		s += "\nproducedAt: " + myProducedAt;
		s += "\nresponses: " + myResponses;
		if (myResponseExtensions != null)
		{
			s += "\nresponseExtensions: " + myResponseExtensions;
		}
		return(s);
	}
}
