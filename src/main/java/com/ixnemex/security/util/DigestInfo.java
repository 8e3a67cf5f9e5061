/*
 * Holds a DER SEQUENCE of a hash algorithm identifier followed by a digest octet string.
 * decodeInner reads the two parts from a DerDecode in that order, and encodeInner writes them in
 * the same order. Both fields are set by the constructors or by the setters.
 */
package com.ixnemex.security.util;

import com.ixnemex.security.x509.AlgorithmId;

/**
 * DigestInfo specifies the hash algorithm and the digested message content.
 *
 *	DigestInfo ::= SEQUENCE {
 * 		digestAlgorithm AlgorithmIdentifier,
 *			digest OCTET STRING }
 *
 */
public class DigestInfo extends AsnObject{
	
	protected AlgorithmId myAlgId;			//Hash algorithm.
	protected AsnOctetString myDigest;		//Message digest content.
	
	public DigestInfo(){
		super(Asn.theTagSequence);
	}
	
	public DigestInfo(DerDecode decode) throws AsnException{
		super(Asn.theTagSequence);
		decode(decode);
	}
	
	
	public DigestInfo(AlgorithmId algId, AsnOctetString digest){
		super(Asn.theTagSequence);
		myAlgId = algId;
		myDigest = digest;
	}
	
	@Override
	public void decodeInner(DerDecode decode) throws AsnException {
		// The decoder is read in sequence, so the algorithm must be read before the digest,
		// matching the order in encodeInner.
		myAlgId = new AlgorithmId(decode);
		myDigest = new AsnOctetString(decode);
	}

	@Override
	public int encodeInner(DerEncode encode) throws AsnException {
		// Both fields must be set beforehand; the result is the sum of the bytes written for the
		// algorithm and the digest.
		int length = 0;
		length += myAlgId.encode(encode);
		length += myDigest.encode(encode);
		return length;
	}

	public AlgorithmId getAlgorithm() {
		return myAlgId;
	}

	public AsnOctetString getDigest() {
		return myDigest;
	}

	public void setAlgorithm(AlgorithmId myAlgId) {
		this.myAlgId = myAlgId;
	}

	public void setDigest(AsnOctetString myDigest) {
		this.myDigest = myDigest;
	}
	
	@Override
	public String toString(){
		// Without an algorithm the result is empty, even when a digest is set.
		if(null == myAlgId)
			return "";
		
		return (myAlgId + ", " + myDigest);
	}
}
