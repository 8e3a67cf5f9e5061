/*
 * Holds password-based MAC parameters as a DER SEQUENCE of four elements: salt, algorithm
 * identifier, iteration count and MAC algorithm identifier. decodeInner and encodeInner read and
 * write these elements in that same fixed order, so a value decoded and re-encoded keeps its field
 * layout. The setters and getters expose each field, and the string setters resolve an algorithm
 * name to an identifier through the OID registry. equals and hashCode combine all four fields, and
 * toString prints all four.
 */
package com.ixnemex.security.cmp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.math.BigInteger;

public class PBMParameters extends AsnObject {

	protected AsnOctetString mySalt;
	protected AlgorithmId myAlgId;
	protected BigInteger myIterationCount;
	protected AlgorithmId myMac;

	/**
	 * Stores the given references as they are, without checking for null; encoding and equals
	 * later call methods on every field.
	 */
	public PBMParameters(AsnOctetString salt, AlgorithmId algId,
			BigInteger iterationCount, AlgorithmId mac) {
		super(Asn.theTagSequence);
		mySalt = salt;
		myAlgId = algId;
		myIterationCount = iterationCount;
		myMac = mac;
	}

	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		mySalt = new AsnOctetString(decoder);
		myAlgId = new AlgorithmId(decoder);
		// The INTEGER is read through an AsnInteger wrapper and kept as a BigInteger, so large
		// iteration counts are not narrowed here.
		myIterationCount = new AsnInteger(decoder).getInt();
		myMac = new AlgorithmId(decoder);
	}

	@Override
	public int encodeInner(DerEncode encoder) throws AsnException {
		int length = mySalt.encode(encoder);
		length += myAlgId.encode(encoder);
		// A fresh AsnInteger wrapper is built on each encode because the count is kept as a plain
		// BigInteger rather than as an ASN.1 object.
		length += new AsnInteger(myIterationCount).encode(encoder);
		length += myMac.encode(encoder);
		return length;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof PBMParameters)) {
			return false;
		}
		PBMParameters otherParams = (PBMParameters) other;

		if (mySalt.equals(otherParams.mySalt) &&
				myAlgId.equals(otherParams.myAlgId) &&
				myIterationCount.equals(otherParams.myIterationCount) &&
				myMac.equals(otherParams.myMac)) {
			return true;
		}
		return false;
	}

	public void setSalt(AsnOctetString salt) {
		mySalt = salt;
	}

	public AsnOctetString getSalt() {
		return mySalt;
	}

	public void setAlg(String alg) {
		// Looks up the algorithm name in the Oid registry and wraps the result, while a null name
		// clears the identifier instead.
		myAlgId = (alg != null) ? new AlgorithmId(Oid.getOid(alg)) : null;
	}
	
	public void setAlgId(AlgorithmId algId) {
		myAlgId = algId;
	}
	
	public AlgorithmId getAlgId() {
		return myAlgId;
	}

	public void setIterationCount(BigInteger iterationCount) {
		myIterationCount = iterationCount;
	}

	public BigInteger getIterationCount() {
		return myIterationCount;
	}

	public void setMac(String mac) {
		// Resolves the MAC name the same way setAlg does, and null clears the MAC identifier.
		myMac = (mac != null) ? new AlgorithmId(Oid.getOid(mac)) : null;
	}

	
	public void setMacId(AlgorithmId mac) {
		myMac = mac;
	}
	
	public AlgorithmId getMacId() {
		return myMac;
	}
	
	/**
	 * Leaves every field null, so the fields must be filled by decoding or by the setters before
	 * encoding, equality or hashing.
	 */
	public PBMParameters() {
		super(Asn.theTagSequence);
	}

	@Override
	public int hashCode() {
		// A null salt is treated as an empty instance and hashes to 0; otherwise the hash is the
		// sum of the hash codes of all four fields.
		return (mySalt == null) ? 0 :
			mySalt.hashCode() + myAlgId.hashCode() +
			myIterationCount.hashCode() + myMac.hashCode();
	}

	@Override
	public String toString() {
		// A null salt gives an empty string; otherwise all four fields are printed.
		return (mySalt != null) ? "{salt=" + mySalt.toString() +
				", algId=" + myAlgId.toString() +
				", iterationCount=" + myIterationCount.toString() +
				", mac=" + myMac.toString() + "}" : "";
	}
}
