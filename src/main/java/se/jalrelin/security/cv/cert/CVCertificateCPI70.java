/*
 * Represents a card-verifiable certificate with profile identifier 0x70, built around the body and
 * signature held by the superclass fields myCertificateBody and mySignature. Encoding wraps both
 * in a CvcAsn object, while signing and verification run over the encoded body only. Public keys
 * are mapped to a CV key entry through the EC named curve, using a CA table or an authentication
 * table. Validity dates come from the body's CED and CXD strings. Signatures are stored in the
 * fixed-length form and converted to DER only for verification.
 */
package se.jalrelin.security.cv.cert;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.EcParameters;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509Signed;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * CV Certificate with certificate profile identifier 0x70.
 *
 */
public class CVCertificateCPI70 extends CVCertificate {

	private static final long serialVersionUID = -9161892075362806998L;
	private static final String cpi70Name = "CardVerifiable_CPI70";
	private static final byte cpi = (byte) 0x70;

	CVCertificateCPI70(byte[] encoded) throws CertificateException {
		super(cpi70Name, cpi);
		setEncoded(encoded);
	}

	CVCertificateCPI70(CVCertificateBody certBody) {
		super(cpi70Name, cpi);
		myCertificateBody = certBody;
	}

	/**
	 * The CA flag is read from the body decoded from the full encoding before that body is
	 * replaced by the separately encoded one. The given key then overwrites the public key, and
	 * the flag picks the OID table.
	 */
	CVCertificateCPI70(byte[] encoded, byte[] encodedCertificateBody, PublicKey pubkey) throws CertificateException {
		super(cpi70Name, cpi);
		setEncoded(encoded);
		boolean isCA = hasCAKey();
		myCertificateBody = new CVCertificateBody(encodedCertificateBody);
		setPublicKey(isCA, pubkey);
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		try {
			// Any failure in building or serialising the ASN.1 structure is rethrown as a
			// CertificateEncodingException that keeps the original cause.
			CvcAsn myAsnObj = new CvcAsn();
			myAsnObj.setSignature(mySignature);
			myAsnObj.setCertificateBody(myCertificateBody);
			return myAsnObj.toByteArray();
		} catch (Exception e) {
			throw new CertificateEncodingException("Encoding of CVC failed: " + e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void setPublicKey(boolean caKey, PublicKey publicKey) throws CVCertificateException {
		myCertificateBody.setPublicKey(publicKey);
		try {
			PublicKeyInfo pki = new PublicKeyInfo(publicKey.getEncoded());
			AlgorithmId algId = pki.getAlgorithmId();
			AsnObjectIdentifier oid = algId.getOid();
			// For RSA, only the plain key set on the body above is kept.
			if (Oid.theRsaEncryption.equals(oid)) {
				// RSA keys get no CV public key entry
			} else if (Oid.theEcPublicKey.equals(oid)) {
				// We need to uniquely identify the EC domain parameters
				AsnObjectIdentifier namedCurve = ((EcParameters) algId.getParameter()).getNamedCurve();
				// CA keys are looked up in theCaPublicKeyOids and all other keys in
				// theCPI70AuthPublicKeyOids. A curve with no entry in the chosen table is
				// rejected.
				Map<AsnObjectIdentifier, AsnObjectIdentifier> keyOids = caKey ? theCaPublicKeyOids : theCPI70AuthPublicKeyOids;
				AsnObjectIdentifier keyOid = keyOids.get(namedCurve);
				if (keyOid == null) {
					throw new CVCertificateException("Invalid EC domain parameter, curve: " + namedCurve);
				}
				if (myCertificateBody != null) {
					myCertificateBody.setCvPublicKey(new CVCertificateBody.CvPublicKey(keyOid, pki.getKey().getValue()));
				}
			} else {
				throw new CVCertificateException("Invalid public key type, oid: " + oid);
			}
		} catch (AsnException e) {
			// ASN.1 parsing errors from the encoded key are turned into the certificate exception
			// type that callers expect.
			throw new CVCertificateException(e.getMessage(), e);
		}
	}

	@Override
	public void validateRequiredFields(boolean isCa) throws CVCertificateException {
		myCertificateBody.validateCPI70Fields(isCa);
	}

	/**
	 * Converts the CED in the CV certificate to a date
	 *
	 * @return the start of the certificate validity
	 */
	@Override
	public Date getNotBefore() {
		String ced = myCertificateBody.getCed();
		// Each call creates its own formatter, so no SimpleDateFormat instance is shared between
		// threads. The two-digit year is resolved by SimpleDateFormat's usual century rule, and
		// the time is midnight UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Dates are in UTC.
		try {
			return sdf.parse(ced);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Could not parse CED");
		}
	}

	/**
	 * Converts the CXD in the CV certificate to a date
	 *
	 * @return the end of the certificate validity
	 */
	@Override
	public Date getNotAfter() {
		// Uses the same six-digit UTC parsing as getNotBefore, so the end date also means the
		// start of that day.
		String cxd = myCertificateBody.getCxd();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // Dates are in UTC.
		try {
			return sdf.parse(cxd);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Could not parse CXD");
		}
	}

	@Override
	public byte[] getToBeSigned() throws CVCertificateException {
		// Only the encoded body is signed; the stored signature is not part of it.
		return getEncodedCertificateBody();
	}

	@Override
	public void verify(PublicKey cakey) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
		verify(cakey, (String) null);
	}

	@Override
	public void verify(PublicKey cakey, String sigProvider) throws SignatureException, NoSuchAlgorithmException {
		try {
			byte[] tbs = getToBeSigned();
			// The stored raw signature is re-encoded by encodeDsaSignature before it is handed to
			// the JCA verifier.
			byte[] signature = encodeDsaSignature(mySignature);
			AsnObjectIdentifier algid = getSignatureAlgorithm();
			AlgorithmId alg = new AlgorithmId(algid);
			Signature s = X509Signed.getVerifyInstance(alg, cakey, sigProvider);
			s.initVerify(cakey);
			s.update(tbs);
			boolean ok = s.verify(signature);
			if (!ok) {
				throw new SignatureException("Bad signature");
			}
		} catch (SignatureException | NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	protected void setSignature(byte[] signature) {
		int sigLength = signature.length;
		// A length that is a multiple of 32 is kept as the fixed-length form, for example 64 bytes
		// for two 32-byte halves. Any other length is decoded from DER, as happens with the output
		// of Signature.sign.
		if (sigLength % 32 != 0) {
			// Assume the signature is DER encoded
			signature = decodeDsaSignature(signature);
		}
		mySignature = signature;
	}

	@Override
	public void setSignature(byte[] signature, Key key) {
		setSignature(signature);
	}

	@Override
	public void sign(PrivateKey key, String sigProvider, SecureRandom secRandom) throws CVCertificateException, InvalidKeyException, NoSuchAlgorithmException {
		try {
			byte[] tbs = getToBeSigned();
			// Only EC private keys are accepted. The body is encoded first, so encoding errors
			// surface before a key type error.
			if (!(key instanceof ECPrivateKey)) {
				throw new InvalidKeyException("Expected an EC private key, got: " + key.getAlgorithm());
			}
			AsnObjectIdentifier algid = getSignatureAlgorithm();
			// The JCA algorithm name is taken from the signature OID's name.
			String alg = (algid != null) ? algid.getName() : null;
			Signature s = (sigProvider != null) ? Signature.getInstance(alg, sigProvider) : Signature.getInstance(alg);
			s.initSign(key);
			s.update(tbs);
			setSignature(s.sign());
		} catch (CVCertificateException | InvalidKeyException | NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new CVCertificateException(e.getMessage(), e);
		}
	}

	private boolean hasCAKey() {
		if (myCertificateBody != null) {
			// Decides whether the key is a CA key by checking whether the body's public key OID
			// appears among the values of the CA table. With no body it returns false.
			return theCaPublicKeyOids.containsValue(myCertificateBody.getPublicKeyOid());
		}
		return false;
	}

	@Override
	public Validity getValidity() {
		return new Validity(getNotBefore(), getNotAfter());
	}
	
	@Override
	public byte[] getAsnArrayEncoded() throws CertificateEncodingException {
		List<AsnBitString> certAndBody = Collections.singletonList(new AsnBitString(getEncoded()));
		// The encoded certificate becomes the single bit-string element of an AsnArray with this
		// fixed tag value.
		AsnArray<AsnBitString> asn1Wrapper = new AsnArray<AsnBitString>(certAndBody, 0x10000010);
		try {
			return asn1Wrapper.toByteArray();
		} catch (AsnException e) {
			throw new CertificateEncodingException(e);
		}
	}
}
