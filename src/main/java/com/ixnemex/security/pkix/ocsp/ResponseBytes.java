/*
 * Holds an OCSP response body as a type identifier plus an octet string, and keeps a parsed
 * BasicOCSPResponse next to it when the type equals OCSP.theBasic. Decoding reads the identifier
 * and the octet string, then parses the octet string's contents as a basic response. Encoding
 * writes the stored octet string if there is one. When getResponse or setResponse has cleared it,
 * encoding rebuilds it from the basic response and sets the type to the basic identifier, so edits
 * made to the parsed response reach the output.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 * responseBytes       ::=       SEQUENCE {
 *      responseType   OBJECT IDENTIFIER,
 *      response       OCTET STRING }
 * 
 */
public class ResponseBytes
	extends AsnObject
{
	AsnObjectIdentifier myResponseType;
	AsnOctetString myResponse;
	protected BasicOCSPResponse myBasicOCSPResponse;
		
	/**
	 * No-arg constructor.
	 */
	public ResponseBytes()
	{
		super(Asn.theTagSequence);
	}

	public ResponseBytes(int tag) { super(tag); }
	
	protected ResponseBytes(int tag, byte[] value)
	{
		super(tag, value);
	}
		
	/**
	 * Constructs and decodes immediately.
	 * 
	 * @param dc		the DER stream to decode.
	 * @throws AsnException
	 */
	public ResponseBytes(DerDecode dc)
		throws AsnException
	{
		this();
		decode(dc);
	}

	@Override
	public void decodeInner(DerDecode dc)
		throws AsnException
	{
		myResponseType = new AsnObjectIdentifier(dc);
		myResponse = new AsnOctetString(dc);
		// Only the basic type is parsed; for any other identifier the octet string is kept as raw
		// bytes.
		if (myResponseType.equals(OCSP.theBasic))
		{
			myBasicOCSPResponse = new BasicOCSPResponse(new DerDecode(myResponse.getValue()));
		}
	}

	@Override
	public int encodeInner(DerEncode enc)
		throws AsnException
	{
		// A null octet string means it must be rebuilt, which requires a basic response to be
		// present at this point.
		if (myResponse == null)
		{
			myResponse = new AsnOctetString(myBasicOCSPResponse.toByteArray());
			setResponseType(OCSP.theBasic);
		}
		int l = 0;
		l += myResponseType.encode(enc);
		l += myResponse.encode(enc);
		return(l);
	}

	public BasicOCSPResponse getResponse()
		throws AsnException
	{
		// forces the octet string to be re-encoded from the basic response
		if (myBasicOCSPResponse != null)
		{
			myResponse = null;
		}
		return(myBasicOCSPResponse);
	}

	public void setResponse(BasicOCSPResponse r)
		throws AsnException
	{
		myResponseType = OCSP.theBasic;
		myBasicOCSPResponse = r;
		myResponse = null;
	}

	public void setResponseType(AsnObjectIdentifier i)
	{
		myResponseType = i;
	}

	@Override
	public String toString()
	{
		String s = "";
		s += "\nresponseType: " + myResponseType.toString();
		try
		{
			// Calling getResponse here also clears the stored octet string when a basic response
			// exists, so the next encode rebuilds it from that response.
			BasicOCSPResponse r = getResponse();
			if (r != null)
			{
				s += "\nresponseBytes encapsulates: " + r.toString();
			}
			else
			{
				s += "\nresponseBytes (don't parse): " + myResponse.toString();
			}
		}
		catch (AsnException e)
		{
			e.printStackTrace();
			s += "\nresponseBytes (don't parse): " + myResponse.toString();
		}
		return(s);
	}
}
