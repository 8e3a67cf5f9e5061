/*
 * Holds an OCSP signature: the algorithm, the signature bits and an optional certificate list.
 * Decoding reads the algorithm and the bit string, then reads the certificates only if the next
 * element has the explicit tag. Encoding writes the fields back in that order and adds the
 * certificates only when the list exists. Certificates added through addCert are re-parsed from
 * their encoded form into X509CertificateImpl, so they can be encoded with the rest.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Signature           ::=        SEQUENCE {
 *      signatureAlgorithm       AlgorithmIdentifier,
 *      signature                BIT STRING,
 *      certs                [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL}
 * 
 */
public class Signature
	extends AsnObject
{
	AlgorithmId mySignatureAlgorithm;
	AsnBitString mySignature;
	AsnArray<X509CertificateImpl> myCerts;
		
	/**
	 * No-arg constructor.
	 */
	public Signature()
	{
		super(Asn.theTagSequence);
	}

	public Signature(int tag) { super(tag); }
	
	protected Signature(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	/**
	 * Constructs and decodes immediately.
	 * 
	 * @param dc		the DER stream to decode.
	 * @throws AsnException
	 */
	public Signature(DerDecode dc)
		throws AsnException
	{
		this();
		decode(dc);
	}

	public void addCert(X509Certificate[] c)
	{
		if (myCerts == null)
		{
			myCerts = new AsnArray<X509CertificateImpl>(X509CertificateImpl.class, 0);
		}
		try
		{
			for (int i=0; i<c.length; i++)
			{
				// Each certificate is copied through its encoding; if one fails, the earlier ones
				// stay added and the error is rethrown unchecked, carrying only its message.
				myCerts.addElement(new X509CertificateImpl(c[i].getEncoded()));
			}
		}
		catch (CertificateEncodingException e)
		{
			throw new RuntimeException(e.toString());
		}
		catch (CertificateException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public void addCert(X509Certificate c)
	{
		if (myCerts == null)
		{
			myCerts = new AsnArray<X509CertificateImpl>(X509CertificateImpl.class, 0);
		}
		try
		{
			// Encoding or parsing failures surface as a RuntimeException that carries the original
			// exception's text.
			myCerts.addElement(new X509CertificateImpl(c.getEncoded()));
		}
		catch (CertificateEncodingException e)
		{
			throw new RuntimeException(e.toString());
		}
		catch (CertificateException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	public void decodeInner(DerDecode dc)
		throws AsnException
	{
		mySignatureAlgorithm = new AlgorithmId(dc);
		mySignature = new AsnBitString(dc);
		if (dc.isTag(1342177280))
		{
			myCerts = new AsnArray<X509CertificateImpl>(X509CertificateImpl.class, Asn.theTagSequence);
			myCerts.decodeExplicit(dc, 1342177280);
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		int l = 0;
		// The algorithm and the signature must be set before encoding; only the certificate list
		// may be absent.
		l += mySignatureAlgorithm.encode(enc);
		l += mySignature.encode(enc);
		if (myCerts != null)
		{
			l += myCerts.encodeExplicit(enc, 1342177280);
		}
		return(l);
	}

	public X509CertificateImpl[] getCerts()
	{
		if (myCerts == null)
		{
			return(null);
		}
		// Elements come back as the general element interface, so each one is cast to the
		// certificate type; null means no certificate list was decoded or added.
		AsnArrayElem[] certs = myCerts.getElements();
		X509CertificateImpl[] result = new X509CertificateImpl[certs.length];
		for (int i=0; i<certs.length; i++)
		{
			result[i] = (X509CertificateImpl)certs[i];
		}
		return(result);
	}
	
	public AlgorithmId getSignatureAlgorithm()
	{
		return(mySignatureAlgorithm);
	}

	public byte[] getSignatureAsBytes()
		throws AsnException
	{
		// Returns null rather than failing when no signature has been decoded or set.
		return(mySignature != null ? mySignature.getValue() : null);
	}

	/**
	 * Mutator.
	 * 
	 * @param bytes		the signature value
	 */
	public void setSignature(byte[] bytes)
	{
		mySignature = new AsnBitString(bytes);
	}

	public void setSignature(AsnBitString bits)
	{
		mySignature = bits;
	}

	public void setSignatureAlgorithm(AlgorithmId algid)
	{
		mySignatureAlgorithm = algid;
	}
	
	@Override
	public String toString()
	{
		String s = "\nsignatureAlgorithm: " + mySignatureAlgorithm +
		"\nsignature: " + mySignature +
		"\ncerts: " + myCerts;
		return(s);
	}
}
