package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * An implementation of relative distinguished names.
 * 
 * <p>
 * 
 * 
 * <pre>
 *   <code>
 * RelativeDistinguishedName ::= SET OF AttributeTypeValue
 *   </code>
 * </pre>
 * 
 */
public class RelativeDistinguishedName extends AsnArray<AttributeTypeValue> {
	/**
	 * Create a RDN object.
	 */
	public RelativeDistinguishedName() {
		super(AttributeTypeValue.class, Asn.theTagSet);
	}

	/**
	 * Create a RDN object.
	 * 
	 * @param pValue
	 *            individual initialization values.
	 */
	public RelativeDistinguishedName(AttributeTypeValue[] pValue) {
		super(pValue, Asn.theTagSet);
	}

	/**
	 * Create a RDN object.
	 * 
	 * @param pDecoder
	 *            DER decoded data stream.
	 * @exception AsnException
	 *                value parsing error.
	 */
	protected RelativeDistinguishedName(DerDecode pDecoder) throws AsnException {
		super(pDecoder, AttributeTypeValue.class, Asn.theTagSet);
	}

	/**
	 * Create a RDN object from the RFC1779 string representation.
	 * 
	 * @param pRdn
	 *            RFC1779 string. See com.ixnemex.security.x509.Rfc1779
	 *            for format.
	 * @exception AsnException
	 *                value parsing error.
	 */
	public RelativeDistinguishedName(String pRdn) throws AsnException {
		super(AttributeTypeValue.class, Asn.theTagSet);
		// Parses a single RDN. Attributes joined by '+' are added here. Text after a ',' or ';' is
		// left unread.
		Rfc1779.makeRdn(this, pRdn);
	}
}
