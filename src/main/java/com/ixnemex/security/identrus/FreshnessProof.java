/*
 * Decodes and prints a DER SEQUENCE of OCSP responses; the byte array and DerDecode constructors
 * decode at once, while the no-argument one decodes nothing.
 */
package com.ixnemex.security.identrus;

import com.ixnemex.security.pkix.ocsp.OCSPResponse;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * Holds OCSPResponse elements. All three constructors pass the same element class and the constant
 * Asn.theTagSequence to AsnArray.
 */
public class FreshnessProof extends AsnArray<OCSPResponse> {
	
	public FreshnessProof() {
		super(OCSPResponse.class, Asn.theTagSequence);
	}
	
	public FreshnessProof(byte[] aEncoded) throws AsnException {
		super(OCSPResponse.class, Asn.theTagSequence);
		decode(new DerDecode(aEncoded));
	}
	
	public FreshnessProof(DerDecode der) throws AsnException {
		super(OCSPResponse.class, Asn.theTagSequence);
		decode(der);
	}
	
	/**
	 * Gives "<null>" when no element list exists and an empty string for an empty list; otherwise
	 * each response's text follows five dashes, so responses A and B print as "-----A-----B".
	 */
	public String toString() {
		if(myElems == null) {
			return "<null>";
		}
		
		StringBuilder s = new StringBuilder();
		for(OCSPResponse element : myElems) {
			s.append("-----").append(element);
		}
		
		return s.toString();
	}
	
}
