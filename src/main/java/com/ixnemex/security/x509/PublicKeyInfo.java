package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * An implementation of public key info objects.
 * 
 * <p>
 * 
 * 
 * <pre>
 *   <code>
 * PublicKeyInfo ::= SEQUENCE {
 *     algorithm          AlgorithmId,
 *     subjectPublicKey   BIT STRING
 * }
 *   </code>
 * </pre>
 * 
 */
public class PublicKeyInfo extends AsnObject implements PublicKey {
	/**
	 * Indexed by character code. Only ASCII below 128 is covered, so every lookup first checks c <
	 * 128.
	 */
	private static final byte javadocAsn1Definition = 0;

	private static final long serialVersionUID = -923266040981633575L;

	/**
	 * The algorithm identifier and key bits may be null when built with the empty constructor.
	 * getAlgorithm, getEncodedKey and getKeyInstance then return null.
	 */
	protected AlgorithmId myAlgId;
	protected AsnBitString myKey;

	/**
	 * getKeyInstance caches the concrete key here. Both setters clear it, so it never outlives the
	 * fields it was built from.
	 */
	protected PublicKey myAlgorithmPublicKey;

	protected static final String theFormat = "X.509";

	/**
	 * Create a public key info object.
	 */
	public PublicKeyInfo() {
		super(Asn.theTagSequence);
	}

	/**
	 * Create a public key info object.
	 * 
	 * @param pData
	 *            encoded ASN value.
	 * @exception AsnException
	 *                value parsing error.
	 */
	public PublicKeyInfo(byte[] pData) throws AsnException {
		super(Asn.theTagSequence);
		decode(new DerDecode(pData));
	}

	/**
	 * Create a public key info object.
	 * 
	 * @param pDecoder
	 *            DER decoded data stream.
	 * @exception AsnException
	 *                value parsing error.
	 */
	public PublicKeyInfo(DerDecode pDecoder) throws AsnException {
		super(Asn.theTagSequence);
		decode(pDecoder);
	}

	/**
	 * Create a public key info object.
	 * 
	 * @param pAlg
	 *            algorithm identifier.
	 * @param pKey
	 *            encoded key.
	 */
	public PublicKeyInfo(AlgorithmId pAlg, AsnBitString pKey) {
		super(Asn.theTagSequence);

		myAlgId = pAlg;
		myKey = pKey;
	}

	// decode fields
	//
	public void decodeInner(DerDecode pDecoder) throws AsnException {
		// Field order follows the SEQUENCE. The algorithm identifier must be read before the bit
		// string.
		myAlgId = new AlgorithmId(pDecoder);
		myKey = new AsnBitString(pDecoder);
	}

	// encode fields
	//
	public int encodeInner(DerEncode pEncoder) throws AsnException {
		// Writes in the same order decodeInner reads. The result is the total byte count of both
		// encodings.
		int n = myAlgId.encode(pEncoder);
		n += myKey.encode(pEncoder);
		return (n);
	}

	// implement Object
	public boolean equals(Object o) {
		if (this == o) {
			return (true);
		} else if (o instanceof PublicKeyInfo) {
			PublicKeyInfo i = (PublicKeyInfo) o;
			if ((myAlgId != i.myAlgId)
					&& ((myAlgId == null) || !myAlgId.equals(i.myAlgId))) {
				return (false);
			}
			if ((myKey != i.myKey) && ((myKey == null) || !myKey.equals(i.myKey))) {
				return (false);
			}
			return (true);
		} else if (o instanceof PublicKey) {
			PublicKey pk = (PublicKey) o;
			String s = getAlgorithm();
			String sX = pk.getAlgorithm();
			if ((s != sX) && ((s == null) || !s.equals(sX))) {
				return false;
			}
			s = getFormat();
			sX = pk.getFormat();
			if ((s != sX) && ((s == null) || !s.equals(sX))) {
				return false;
			}
			// use java.util.Arrays static method which tolerates null's
			return Arrays.equals(getEncoded(), pk.getEncoded());
		}
		return (false);
	}

	// implement Object
	public int hashCode() {
		// Uses the key bits when present. Otherwise it uses the algorithm identifier, and 0 when
		// both are null.
		if (myKey != null) {
			return (myKey.hashCode());
		} else if (myAlgId != null) {
			return (myAlgId.hashCode());
		} else {
			return (0);
		}
	}

	// implement Key (PublicKey)
	public String getAlgorithm() {
		if (null == myAlgId) {
			return (null);
		}
		return myAlgId.getOid().getName();
	}

	/**
	 * Get the algorithm identifier for which this is a public key.
	 * 
	 * @return algorithm identifier field.
	 */
	public AlgorithmId getAlgorithmId() {
		return (myAlgId);
	}

	// implement Key (PublicKey)
	public byte[] getEncoded() {
		byte[] answer = null;

		try {
			// Key.getEncoded declares no checked exception. An encoding failure therefore returns
			// null instead of throwing.
			answer = toByteArray();
		} catch (AsnException e) {
			e.printStackTrace();
		}

		return answer;
	}

	/**
	 * Get the encoded raw key.
	 * 
	 * @return encoded key bits.
	 */
	public byte[] getEncodedKey() {
		if (null == myKey) {
			return (null);
		}
		return (myKey.getValue());
	}

	// implement Key (PublicKey)
	public String getFormat() {
		return (theFormat);
	}

	/**
	 * Get the bitstring key field.
	 * 
	 * @return public key.
	 */
	public AsnBitString getKey() {
		return (myKey);
	}

	/**
	 * Get an instance of a public key object that matches this encoding.
	 * 
	 * @return public key instance.
	 */
	public PublicKey getKeyInstance() {
		// Both fields are needed to build a concrete key.
		if ((null == myAlgId) || (null == myKey)) {
			return (null);
		}
		if (myAlgorithmPublicKey != null) // If we derived before, reuse that
											// value
		{
			return (myAlgorithmPublicKey);
		}
		// For an algorithm OID not listed below, this object itself is returned and nothing is
		// cached.
		PublicKey result = this;
		AsnObjectIdentifier algOid = myAlgId.getOid();
		if (Oid.theRsaEncryption.equals(algOid) || Oid.theRsaEsOaep.equals(algOid)
				|| Oid.theRsaSsaPss.equals(algOid)) {
			try {
				result = myAlgorithmPublicKey = new RsaPublicKeyX509(getEncoded());
			} catch (Exception ex) {
				result = null;
			}
		} else if (Oid.theEcPublicKey.equals(algOid)) {
			try {
				result = myAlgorithmPublicKey = new EccPublicKeyX509(getEncoded());
			} catch (Exception ex) {
				result = null;
			}
		} else if (Oid.theDsa.equals(algOid)) {
			try {
				result = myAlgorithmPublicKey = new DsaPublicKeyX509(getEncoded());
			} catch (Exception ex) {
				result = null;
			}
		}
		return (result);
	}

	/**
	 * Set the algorithm identifier for which this is a public key.
	 * 
	 * @param pAlg
	 *            algorithm identifier.
	 */
	public void setAlgorithmId(AlgorithmId pAlg) {
		myAlgId = pAlg;
		// The cached concrete key was built from the old identifier.
		myAlgorithmPublicKey = null;
	}

	/**
	 * Set the bitstring key field.
	 * 
	 * @param pKey
	 *            public key.
	 */
	public void setKey(AsnBitString pKey) {
		myKey = pKey;
		myAlgorithmPublicKey = null;
	}

	// implement Object
	public String toString() {
		return (myAlgId + "=" + myKey);
	}
}
