package com.ixnemex.security.pkcs1;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnDataParsing;
import com.ixnemex.security.util.AsnDataReader;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.AlgorithmParameter;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;
import java.util.Map;

/**
 * ASN: RSASSA-PSS-params ::=
 *	SEQUENCE {
 *	  hashAlgorithm      [0] AlgorithmId {{OneWay-Hash-Algorithms}} DEFAULT hashAlgorithm id-sha1,
 *	  maskGenAlgorithm   [1] AlgorithmId {{PKCS1-MGFAlgorithms}} DEFAULT maskGenAlgorithm mgf1SHA1,
 *	  saltLength         [2] INTEGER DEFAULT 20,
 *	  trailerField       [3] TrailerField DEFAULT trailerField 1
 *	}
 *
 */
public class RsaSsaPssParams extends AsnObject implements AlgorithmParameter, AsnDataParsing {
	/**
	 * Default salt length
	 */
	protected static final int theDefaultSaltLength = 20;
	/**
	 * Default trailer field
	 */
	protected static final int theDefaultTrailerField = 1;
	/**
	 * Default salt length for a given hash algorithm.
	 */
	protected static final Map<AsnObjectIdentifier,AsnInteger> theDefaultSaltLengthForHashAlg;
	static {
		// Each default salt length equals the output size in bytes of that hash, e.g. SHA-256
		// gives 32 and SHA-384 gives 48. Only parse() uses this map.
		theDefaultSaltLengthForHashAlg = new HashMap<>();
		theDefaultSaltLengthForHashAlg.put(Oid.theSha1, new AsnInteger(20L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha224, new AsnInteger(28L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha256, new AsnInteger(32L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha384, new AsnInteger(48L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha512, new AsnInteger(64L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha512_224, new AsnInteger(28L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha512_256, new AsnInteger(32L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha3_224, new AsnInteger(28L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha3_256, new AsnInteger(32L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha3_384, new AsnInteger(48L));
		theDefaultSaltLengthForHashAlg.put(Oid.theSha3_512, new AsnInteger(64L));
	}

	/**
	 * Hash algorithm
	 */
	protected AlgorithmId hashAlgorithm;
	/**
	 * Mask generation algorithm
	 */
	protected AlgorithmId maskGenAlgorithm;
	/**
	 * Salt length
	 */
	protected AsnInteger saltLength;
	/**
	 * Trailer field
	 */
	protected AsnInteger trailerField;


	/**
	 * Construct an empty object
	 */
	public RsaSsaPssParams() {
		// The tag passed to the base class is the same for every constructor. Fields left null
		// stand for their ASN.1 DEFAULT values, which the getters supply.
		super(Asn.theTagSequence);
	}

	/**
	 * Construct from component values
	 *
	 * @param hash      Hash algorithm
	 * @param maskGen   Mask generation algorithm
	 * @param length    Salt length
	 */
	public RsaSsaPssParams(AlgorithmId hash, AlgorithmId maskGen, int length) {
		// Salt lengths of 0 or 20 leave the field null, so both read back as the default of 20.
		super(Asn.theTagSequence);
		setHashAlgorithm(hash);
		setMaskGenAlgorithm(maskGen);
		setSaltLength(length);
	}

	/**
	 * Decode from DER
	 *
	 * @param   input       Encoded data stream
	 * @exception   AsnException    Error in decoding
	 */
	public RsaSsaPssParams(DerDecode input) throws AsnException {
		super(Asn.theTagSequence);
		decode(input);
	}

	/**
	 * Decode components from DER
	 *
	 * @param   input       Encoded data stream
	 * @exception   AsnException    Error in decoding
	 */
	@Override
	public void decodeInner(DerDecode input) throws AsnException {
		// The four fields are optional but must appear in this order. Each is consumed only if its
		// tag is next, and a field that is absent stays null so its getter returns the default.
		if( input.isTag(1342177280) ) {
			hashAlgorithm = new AlgorithmId();
			hashAlgorithm.decodeExplicit(input, 1342177280);
		}
		if( input.isTag(1342177281) ) {
			maskGenAlgorithm = new AlgorithmId();
			maskGenAlgorithm.decodeExplicit(input, 1342177281);
		}
		if( input.isTag(1342177282) ) {
			saltLength = new AsnInteger();
			saltLength.decodeExplicit(input, 1342177282);
		}
		if( input.isTag(1342177283) ) {
			trailerField = new AsnInteger();
			trailerField.decodeExplicit(input, 1342177283);
		}
	}

	/**
	 * Encode components in DER
	 *
	 * @param       output      Stream to accept encoded data
	 * @return      Encoded length writter to stream
	 * @exception   AsnException    Error in encoding
	 */
	@Override
	public int encodeInner(DerEncode output) throws AsnException {
		// DER forbids encoding a value equal to its DEFAULT. So a field set explicitly to its
		// default encodes exactly like a null field, and both decode back to null.
		int l = 0;
		// A hash or mask generation algorithm equal to SHA-1 or MGF1-SHA1 is left out, just as a
		// null one is.
		if( (hashAlgorithm != null) && !hashAlgorithm.equals(AlgorithmId.theSha1) ) {
			l += hashAlgorithm.encodeExplicit(output, 1342177280);
		}
		if( (maskGenAlgorithm != null) && !maskGenAlgorithm.equals(AlgorithmId.theMgf1SHA1) ) {
			l += maskGenAlgorithm.encodeExplicit(output, 1342177281);
		}
		if( (saltLength != null) && (saltLength.getInt().intValue() != theDefaultSaltLength) ) {
			l += saltLength.encodeExplicit(output, 1342177282);
		}
		if( (trailerField != null) && (trailerField.getInt().intValue() != theDefaultTrailerField) ) {
			l += trailerField.encodeExplicit(output, 1342177283);
		}
		return l;
	}

	/**
	 * Compare objects for equality
	 *
	 * @param obj Object to compare
	 * @return True if the two objects are the same
	 */
	public boolean equals(Object obj) {
		// Comparison goes through the getters, so a null field equals a field set explicitly to
		// its default. hashCode() also uses the getters, which keeps the two consistent.
		if( this == obj ) {
		    return true;
		}
		if( (obj == null) || !(obj instanceof RsaSsaPssParams) ) {
		    return false;
		}

		RsaSsaPssParams param = (RsaSsaPssParams)obj;

		if( !getHashAlgorithm().equals(param.getHashAlgorithm()) ) {
			return false;
		}
		if( !getMaskGenAlgorithm().equals(param.getMaskGenAlgorithm()) ) {
			return false;
		}
		if( getSaltLength() != param.getSaltLength() ) {
			return false;
		}
		if( getTrailerField() != param.getTrailerField() ) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a string name for this object.
	 * 
	 * @param id  Containing algorithm OID (or null).
	 * @return algorithm name or null if the object is not relevant.
	 */
	public String getIdentity(AsnObjectIdentifier id) {
	    // The getters fill in defaults, so the identity string always lists all four values. The
	    // OID name and ';' are prefixed only when id is non-null.
	    StringBuilder sb = new StringBuilder();
	    if( id != null ) {
	        sb.append(id.getName()).append(";");
	    }
	    sb.append("{").append(getHashAlgorithm().getIdentity());
	    sb.append(':').append(getMaskGenAlgorithm().getIdentity());
	    sb.append(':').append(getSaltLength());
	    sb.append(':').append(getTrailerField());
	    sb.append('}');
	    return sb.toString();
	}

	/**
	 * Returns a hash code for this object.
	 *
	 * @return hash code.
	 */
	public int hashCode() {
		// Each factor has 1 added so that a zero hash code or value does not turn the whole
		// product into zero.
		return ((getHashAlgorithm().hashCode()+1) *
		       (getMaskGenAlgorithm().hashCode()+1) *
		       (getSaltLength()+1) * (getTrailerField()+1));
	}

	/**
	 * Parse the object from additional textual data.
	 *
	 * @param data  Data string
	 * @throws AsnException on error
	 */
	public void parse(AsnDataReader data) throws AsnException {
	    // With no more data, all fields keep their current values.
	    if( data.hasMore() ) {
	        // The enclosing constructed brackets are optional. If they are present, the matching
	        // end is read at the end of the method.
	        boolean b = data.isConstructedStart();
	        if( b ) {
	            data.readConstructedStart();
	        }
	        if( data.hasData() ) {
	            // hash algorithm
	            hashAlgorithm = new AlgorithmId();
	            // The hash must be parsed first because the later defaults depend on it. The mask
	            // generation algorithm defaults to MGF1 with the same hash, and the salt length to
	            // the hash output size.
	            hashAlgorithm.parse(data);
                maskGenAlgorithm = new AlgorithmId(Oid.theMgf1, hashAlgorithm);
	            // default salt length
	            saltLength = theDefaultSaltLengthForHashAlg.get(hashAlgorithm.getOid());
	        }
	        if( data.hasData() ) {
	            // mask algorithm
	            maskGenAlgorithm = new AlgorithmId(null, hashAlgorithm);
	            maskGenAlgorithm.parse(data);
	        }
	        // The salt length and trailer field override the defaults only when they are supplied,
	        // in that order.
	        if( data.hasData() ) {
	            saltLength = new AsnInteger();
	            saltLength.setInt(data.readInt());
	        }
	        if( data.hasData() ) {
	            trailerField = new AsnInteger();
	            trailerField.setInt(data.readInt());
	        }
	        if( b ) {
	            data.readConstructedEnd();
	        }
	    }
	}

	/**
	 * Return an equivalent parameter specification.
	 *
	 * @return PSS parameter specification
	 */
	public PSSParameterSpec getPssParameterSpec() {
	    // The mask generation parameter must be an AlgorithmId naming the MGF1 hash, or the cast
	    // throws ClassCastException. Null fields are converted using their defaults.
	    AlgorithmId mgf = getMaskGenAlgorithm();
	    PSSParameterSpec spec = new PSSParameterSpec(getHashAlgorithm().getOid().getName(),
	            mgf.getOid().getName(),
	            new MGF1ParameterSpec(((AlgorithmId)mgf.getParameter()).getOid().getName()),
	            getSaltLength(),
	            getTrailerField());
	    return spec;
	}

	/**
	 * Retrieve the hash algorithm
	 *
	 * @return Algorithm identifier
	 */
	public AlgorithmId getHashAlgorithm() {
		return hashAlgorithm != null ? hashAlgorithm : AlgorithmId.theSha1;
	}

	/**
	 * Set the hash algorithm
	 *
	 * @param algorithm Algorithm identifier
	 */
	public void setHashAlgorithm(AlgorithmId algorithm) {
		hashAlgorithm = algorithm;
	}

	/**
	 * Retrieve the mask generation algorithm
	 *
	 * @return Mask generation algorithm
	 */
	public AlgorithmId getMaskGenAlgorithm() {
		return maskGenAlgorithm != null ? maskGenAlgorithm : AlgorithmId.theMgf1SHA1;
	}

	/**
	 * Set the mask generation algorithm
	 *
	 * @param algorithm Algorithm identifier
	 */
	public void setMaskGenAlgorithm(AlgorithmId algorithm) {
		maskGenAlgorithm = algorithm;
	}

	/**
	 * Retrieve the salt length
	 *
	 * @return  Salt length
	 */
	public int getSaltLength() {
		return (saltLength != null) ? saltLength.getInt().intValue() : theDefaultSaltLength;
	}

	/**
	 * Set the salt length
	 *
	 * @param length    Salt length
	 */
	public void setSaltLength(int length) {
		// A length of 0 is stored as null, just like 20, so it reads back as 20 and is never
		// encoded.
		saltLength = length != 0 && length != theDefaultSaltLength ? new AsnInteger(length) : null;
	}

	/**
	 * Retrieve the trailer field
	 * @return Trailer field
	 */
	public int getTrailerField() {
		return (trailerField != null) ? trailerField.getInt().intValue() : theDefaultTrailerField;
	}

	/**
	 * Set the trailer field
	 *
	 * @param field Trailer field
	 */
	public void setTrailerField(int field) {
		// The default trailer value of 1 is stored as null so that it is omitted from the
		// encoding.
		trailerField = field != theDefaultTrailerField ? new AsnInteger(field) : null;
	}

	/**
	 * For a given combination of the algorithm for the subject key and
	 * a signature algorithm, verify that the combination is allowed.
	 * This is called when verifying a signature or building a certificate
	 * for correct parameters.
	 * 
	 * @param keyOid            Key algorithm OID.
	 * @param signatureAlgorithm    Signature algorithm.
	 * 
	 * @return  True if parameters verify.
	 */
	public boolean verifyParameters(AsnObjectIdentifier keyOid, AlgorithmId signatureAlgorithm) {
		// Only a key whose algorithm is RSASSA-PSS restricts the signature parameters. For any
		// other key, every combination passes.
		if( !Oid.theRsaSsaPss.equals(keyOid) ) {
			return true;
		}
		// A PSS key requires a PSS signature algorithm that carries RsaSsaPssParams.
		if( !Oid.theRsaSsaPss.equals(signatureAlgorithm.getOid()) ||
			!(signatureAlgorithm.getParameter() instanceof RsaSsaPssParams)) {
			return false;
		}
		RsaSsaPssParams signAlgParams = (RsaSsaPssParams)signatureAlgorithm.getParameter();
		if( !getHashAlgorithm().equals(signAlgParams.getHashAlgorithm()) ) {
			return false;
		}
		if( !getMaskGenAlgorithm().equals(signAlgParams.getMaskGenAlgorithm()) ) {
			return false;
		}
		// The key's salt length is a minimum. For example, key 32 with signature 20 fails, while
		// key 20 with signature 32 passes.
		if( getSaltLength() > signAlgParams.getSaltLength() ) {
			return false;
		}
		if( getTrailerField() != signAlgParams.getTrailerField() ) {
			return false;
		}
		return true;
	}

	public String toString() {
	    //  RSASSA-PSS-params ::= SEQUENCE {
	    //          hashAlgorithm      [0] HashAlgorithm DEFAULT sha1,
	    //          maskGenAlgorithm   [1] MaskGenAlgorithm DEFAULT mgf1SHA1,
	    //          saltLength         [2] INTEGER DEFAULT 20,
	    //           -- fixed value of 1
	    //          trailerField       [3] INTEGER DEFAULT 1  }
	    StringBuilder sb = new StringBuilder();
	    // Only fields that are set are printed, with empty slots between the commas. For example,
	    // setting only the hash gives "{hash,,}". The trailer slot and its comma appear only when
	    // the trailer is set.
	    sb.append('{');
	    if( hashAlgorithm != null ) {
	        sb.append(hashAlgorithm);
	    }
	    sb.append(',');
	    if( maskGenAlgorithm != null ) {
	        // When the mask generation algorithm uses the same hash as hashAlgorithm, only its OID
	        // is printed, to keep the output short.
	        if( hashAlgorithm != null && hashAlgorithm.equals(maskGenAlgorithm.getParameter()) ) {
	            sb.append(maskGenAlgorithm.getOid());
	        } else {
	            sb.append('{').append(maskGenAlgorithm).append('}');
	        }
	    }
	    sb.append(',');
	    if( saltLength != null ) {
	        sb.append(saltLength);
	    }
	    if( trailerField != null ) {
	        sb.append(',').append(trailerField);
	    }
	    sb.append('}');
	    return sb.toString();
	}

}
