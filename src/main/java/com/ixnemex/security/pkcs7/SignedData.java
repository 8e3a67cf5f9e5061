package com.ixnemex.security.pkcs7;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.pkcs1.RsaSsaPssParams;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.BerDecode;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attribute;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Rfc1779;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509Signed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

/**
 * Class to create and verify PKCS#7 / CMS SignedData signatures.
 * To create a PKCS#7 message with a signature, first create a SignedData
 * object. Provide it with the message content:
 * <code>
 *    SignedData sd = new SignedData(msg, detachedSignature);
 * </code>
 * Then, generate the signature. The user must supply his private key and its
 * certificate or SubjectKeyIdentifier. The algorithm to be used can be supplied
 * via a string representing a digest algorithm or signature algorithm, in
 * standard java form, for instance, "SHA256" or "SHA256withRSA" (ECDSA chosen
 * for the ecPublicKeyEncryption). If no algorithm is given, SHA-256 is used
 * as the digest algorithm.
 * <code>
 *    sd.addSigner(privateKey, certificate, authAttributes, null,
 *                 algorithmName, null);
 * </code>
 * Alternatively use the 'sign()' helper function.
 * <code>
 *    byte[] signedMessage = sd.sign(certificate, privateKey);
 * </code>
 * <strong>Creating an RSA-PSS signature</strong>
 * If no algorithm is supplied and the signer certificate carries an
 * rsaSsaPss public key algorithm, the signature algorithm is taken from the
 * certificate, and the digest algorithm is taken from its
 * {@link RsaSsaPssParams}.
 * <br/>
 * <strong>Verifying a signature</strong>
 * To verify a signature, retrieve the <tt>SignedData</tt> object
 * which contains the signatures from the signed message. From this object,
 * gather the signature (SignerInfo), together with the signed message content.
 * The SignerInfo may be retrieved via the signed message:
 * <code>
 *   SignedData sd = new SignedData(
 *      new DerDecode(message));
 *   int count = sd.getSignerCount();
 *   SignerInfo si = sd.getSignerInfos().get(0);
 *   AsnObject signedMessageContent = null;
 *   X509Certificate cert = sd.verifySignature(si, signedMessageContent, null);
 * </code>
 * If the signature verifies, then the cert which was used to sign the message
 * will be returned.
 * <br/>
 * The <tt>verifySignature</tt> method will attempt to retrieve a corresponding
 * X.509 certificate from the certificates attached to the signature. If no
 * corresponding certificates are attached, <tt>verifySignature</tt> will
 * throw a Pkcs7Exception.
 * If a public key has been acquired elsewhere, then, use the following
 * to verify a signature:
 * <code>
 *   SignedData sd = new SignedData(new DerDecode(message));
 *   int count = sd.getSignerCount();
 *   SignerInfo si = sd.getSignerInfos().get(0);
 *   AsnObject signedMessageContent = null;
 *   PublicKey key = getExternalPublicKey();
 *   sd.verifySignature(si, key, signedMessageContent, null);
 * </code>
 */
public class SignedData extends AsnObject {
	public static final int V1 = 1;
	public static final int V3 = 3;
	public static final int V4 = 4;
	public static final int V5 = 5;

	protected static final AlgorithmId theDefaultDigestAlgorithm = 
		AlgorithmId.theSha256;
	
	protected AsnEnumInteger sdVersion = new AsnEnumInteger(V1);
	protected AsnArray<AlgorithmId> digestAlgorithmIdentifiers;
	protected ContentInfo contentInfo;
	protected Certificates certificates; // [0]
	protected Crls crls; // [1]
	protected AsnArray<SignerInfo> signerInfos = 
		new AsnArray<SignerInfo>(SignerInfo.class, 0x1000_0011);
	protected boolean useSubjectKeyIdentifier;
	protected SecureRandom signatureRandom;
	protected transient byte[] original;
	protected byte[] myMessage;

	public SignedData() {
		super(0x00_0010 | 0x1000_0000); // SEQUENCE

		// SET OF AlgorithmIdentifier
		digestAlgorithmIdentifiers = 
			new AsnArray<AlgorithmId>(AlgorithmId.class, 0x1000_0011);
	}
	
	/**
	 * Create SignedData prior to signing. Initialize with the content to be
	 * signed. If this content, is ExtendedContent, use the alternate
	 * constructor (below) to use the extended content.
	 * <strong>Version may be reset (to 3) when adding a certificate or 
	 * a signer info.</strong>
	 * @param msg the message on which the signature is to be made. If null,
	 * signed data will be detached no matter the initial setting of the
	 * <tt>detached</tt>.
	 * @param detached true if signature is to be detached, false if attached.
	 */
	public SignedData(byte[] msg, boolean detached) {
		// A null message gives content with no value, which makes the signature detached whatever
		// <tt>detached</tt> says.
		this(Pkcs7.theData, msg != null ? new AsnOctetString(msg) : null,
				detached);
	}

	/**
	 * Create SignedData prior to signing. Initialize with the content to be
	 * signed.
	 * <strong>Version may be reset (to 3) when adding a certificate or 
	 * a signer info.</strong>
	 * @param oid the content type of the signed data.
	 * @param msg The message to sign. If the <tt>oid</tt> is not the data
	 * content type, the message is stored as encapsulated content.
	 * @param detached if true and <tt>oid</tt> is the data content type, then
	 * the signed message will be detached. 
	 */
	public SignedData(AsnObjectIdentifier oid, AsnObject msg, boolean detached) {
		this();

		// Only the data content type can be detached. Any other type is always stored as
		// encapsulated content, which may raise the version to 3.
		if (Pkcs7.theData.equals(oid)) {
			if (detached) {
				// Detached signature...
				contentInfo = new ContentInfo(oid, null);
			} else {
				contentInfo = new ContentInfo(oid, msg);
			}
			// The message bytes are kept even when the content is detached, so the messageDigest
			// attribute can still be computed.
			myMessage = msg != null? msg.getValue() : null;
		} else {
			setContentInfo(new EncapsulatedContentInfo(oid, msg));
		}
	}

	/**
	 * Create SignedData, based on a bytestream. The bytestream must contain
	 * SignedData-DER encoded as per RFC-5652
	 * @param decoder the DER decoder which contains the signed data.
	 * @throws AsnException if a low-level decoding error occurs.
	 */
	public SignedData(DerDecode decoder)
	throws AsnException {
		this();
		
		decode(decoder);
	}

	/**
	 * Add a certificate to this signature.
	 * Certificates do not have to be added to the signed message, the 
	 * certificates can be acquired in ways outside the scope of this class.
	 * Check how the signature verification is done.
	 * @param cert the certificate to be added.
	 * @throws Pkcs7Exception if an error occurs in encoding the certificate.
	 */
	public void addCertificate(X509Certificate cert)
	throws Pkcs7Exception {
		if (null == certificates) {
			certificates = new Certificates();
		}
		try {
			certificates.addCertificate(cert);
		} catch (AsnException ex) {
			throw new Pkcs7Exception(
					4, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Add a signature to this signature. 
	 * @param privateKey The private key needed to make this signature.
	 * @param subjectKeyIdentifier the subject key identifier which matches that
	 * of the signercert. If none, then null is okay. The 
	 * subjectKeyIdentifier might be acquired from the 
	 * {@link Certificates#findCertificate Certificates.findCertificate} method.
	 * @param signedAttributes a number of attributes which are to be included
	 * in the signed attributes. The contentType and messageDigest attributes
	 * are added if missing, and their values are set by the signer code.
	 * At a minimum, normally, a contentType, signingTime, and a messageDigest
	 * attribute is included.
	 * If null, no signed attributes will be added.
	 * @param unsignedAttributes addition attributes not digested, such as a
	 * time-stamp receipt.
	 * @param digestOrSignatureAlgorithm A string which identifies an algorithm 
	 * which is used to digest the message or a signature algorithm. If null,
	 * a default digest algorithm will be selected.
	 * Standard signature algorithms are SHAxxXwithRSA, SHAxxXwithECDSA,
	 * MD5withRSA
	 * @param providerName The name of a JCA/JCE provider to provide the necessary
	 * functions. If null, the default system providers will be used.
	 * @throws Pkcs7Exception if an internal error occurs
	 * @throws NoSuchAlgorithmException if the requested algorithm is not
	 * available.
	 * @throws InvalidKeyException if the supplied key is invalid.
	 * @throws CertificateException if a certificate error occurs.
	 * @return true if successful.
	 */
	public boolean addSigner(
		PrivateKey privateKey,
		AsnOctetString subjectKeyIdentifier,
		Attribute[] signedAttributes,
		Attribute[] unsignedAttributes,
		String digestOrSignatureAlgorithm,
		String providerName)
	throws Pkcs7Exception, NoSuchAlgorithmException, InvalidKeyException,
		CertificateException {
		SignerInfo signer = new SignerInfo();
		signer.setSubjectKeyIdentifier(subjectKeyIdentifier);
		return addSigner(privateKey, signer, signedAttributes, unsignedAttributes,
				digestOrSignatureAlgorithm, providerName);
	}

public boolean
	addSigner(
		PrivateKey privateKey,
		X509Certificate signerCertificate,
		Attribute[] signedAttributes,
		Attribute[] unsignedAttributes,
		String digestOrSignatureAlgorithm)
	throws Pkcs7Exception, NoSuchAlgorithmException, InvalidKeyException,
		CertificateException {
		return addSigner(privateKey, signerCertificate, signedAttributes,
				unsignedAttributes, digestOrSignatureAlgorithm, null, true);
	}

	/**
	 * Add a signature to this signature.
	 * The certificate will be added to the cert list of this object.
	 * Use the form:  
	 * <pre>
	 * addSigner(privateKey, signerCertificate, signedAttributes,
	 * 		unsignedAttributes, digestOrSignatureAlgorithm, null, false)
	 * </pre>
	 * if the certificate should not be added. If the signed message has been
	 * signed by many people, then adding all of the certificates might make
	 * the file size too large.
	 * Also note that the SubjectKeyIdentifier is <strong>not</strong> looked up.
	 * If necessary, use:
	 * <code>
	 *   this.setUseSubjectKeyIdentifier(true);
	 * </code>
	 * prior to calling addSigner.
	 * @param privateKey The private key needed to make this signature.
	 * @param signerCertificate the certificate of the signer.
	 * If <tt>useSubjectKeyIdentifier</tt> flag has been set to true, then
	 * the subjectKeyIdentifier is extracted from the signerCert or,
	 * if not present in the signercert, the issuer and serial number
	 * of the certificate are used.
	 * @param signedAttributes a number of attributes which are to be included
	 * in the signed attributes. The contentType and messageDigest attributes
	 * are added if missing, and their values are set by the signer code.
	 * At a minimum, normally, a contentType, signingTime, and a messageDigest
	 * attribute is included.
	 * If null, no signed attributes will be added.
	 * @param unsignedAttributes addition attributes not digested, such as a
	 * time-stamp receipt.
	 * @param digestOrSignatureAlgorithm A string which identifies an algorithm 
	 * which is used to digest the message or a signature algorithm. If null,
	 * a default digest algorithm will be selected, unless
	 * <tt>signerCertificate</tt> contains an <tt>rsaPss</tt> public key
	 * algorithm oid, in which case the signature algorithm will be selected
	 * to match the certificate.
	 * Standard signature algorithms are SHAxxXwithRSA, SHAxxXwithECDSA,
	 * MD5withRSA
	 * @param providerName The name of a JCA/JCE provider to provide the necessary
	 * functions. If null, the default system providers will be used.
	 * @throws Pkcs7Exception if an internal error occurs
	 * @throws NoSuchAlgorithmException if the requested algorithm is not
	 * available.
	 * @throws InvalidKeyException if the supplied key is invalid.
	 * @throws CertificateException if the issuer DN of the signer certificate
	 * cannot be parsed, or if it is impossible to
	 * acquire the PublicKey associated with the signer certificate.
	 * @return true if successful.
	 */
	public boolean addSigner(
		PrivateKey privateKey,
		X509Certificate signerCertificate,
		Attribute[] signedAttributes,
		Attribute[] unsignedAttributes,
		String digestOrSignatureAlgorithm,
		String providerName)
	throws InvalidKeyException, NoSuchAlgorithmException, CertificateException,
		Pkcs7Exception {
		return addSigner(
				privateKey, signerCertificate, signedAttributes,
				unsignedAttributes, digestOrSignatureAlgorithm, providerName,
				true);
	}

	public boolean addSigner(
		PrivateKey privateKey,
		X509Certificate signerCertificate,
		Attribute[] signedAttributes,
		Attribute[] unsignedAttributes,
		String digestOrSignatureAlgorithm,
		String providerName,
		boolean addCertificate)
	throws Pkcs7Exception, NoSuchAlgorithmException, InvalidKeyException,
		CertificateException {
		SignerInfo signer = new SignerInfo();

		// The subject key identifier is used only when the flag is set and the certificate carries
		// the extension. Otherwise the issuer and serial number identify the signer.
		AsnOctetString ski = useSubjectKeyIdentifier ?
				getSubjectKeyIdentifier(signerCertificate) : null;
		if (ski != null) {
			signer.setSubjectKeyIdentifier(ski);
		} else if (signerCertificate instanceof X509CertificateImpl) {
			// For the library's own certificate class, the issuer Name is used directly. Other
			// certificates have their issuer DN reparsed from its string form.
			Name name = (Name)signerCertificate.getIssuerDN();
			signer.setIssuerAndSerialNumber(
					new IssuerAndSerialNumber(
							name,
							((X509CertificateImpl)signerCertificate).getAsnSerialNumber()));
		} else {
			// Parse the issuer DN from its string form
			try {
				Name name = Rfc1779.toDn(signerCertificate.getIssuerDN().getName());
				signer.setIssuerAndSerialNumber(
						new IssuerAndSerialNumber(
								name,
								new AsnInteger(signerCertificate.getSerialNumber())));
			} catch (AsnException ex) {
				throw new CertificateException("Error parsing IssuerDN: " + ex.getMessage());
			}
		}
		// An explicit algorithm always wins. The certificate is only consulted for RSA-PSS when no
		// algorithm is given, and a null result keeps the default digest.
		if (digestOrSignatureAlgorithm == null && signerCertificate != null) {
			digestOrSignatureAlgorithm = checkRsaPssAlgorithm(signerCertificate);
		}
		boolean ok = addSigner(privateKey, signer, signedAttributes,
				unsignedAttributes, digestOrSignatureAlgorithm, providerName);
		// The certificate is added only after signing succeeds, so a failed signer does not leave
		// its certificate behind.
		if (addCertificate) {
			addCertificate(signerCertificate);
		}
		return ok;
	}

	/**
	 * Look up the public key algorithm and if it is rsaSsaPss, then
	 * return the signature algorithm name from the key algorithm.
	 * @param signer The X509Certificate for the signer 
	 * @return The signature algorithm, if the key algorithm is rsaSsaPss
	 * and null if some other signature algorithm applies.
	 * @throws CertificateException if the encoded public key cannot be
	 * extracted.
	 */
	protected String checkRsaPssAlgorithm(X509Certificate signer)
	throws CertificateException {
		final AlgorithmId keyAlg;
		if (signer instanceof X509CertificateImpl) {
			keyAlg = ((X509CertificateImpl)signer)
								.getPublicKeyInfo().getAlgorithmId();
		} else {
			try {
				keyAlg = new PublicKeyInfo(
						signer.getPublicKey().getEncoded()).getAlgorithmId(); 
			} catch (AsnException ex) {
				throw new CertificateException(
						"Invalid public key, " + ex.getMessage(), ex);
			}
		}
		final String signatureAlgorithm;
		// Only an RSA-PSS key algorithm yields a signature algorithm. Every other key algorithm
		// returns null.
		if (Oid.theRsaSsaPss.equals(keyAlg.getOid())) {
			signatureAlgorithm = keyAlg.getIdentity();
		} else {
			signatureAlgorithm = null;
		}
		return signatureAlgorithm;
	}

	protected boolean addSigner(
		PrivateKey privateKey,
		SignerInfo signer,
		Attribute[] signedAttributes,
		Attribute[] unsignedAttributes,
		String digestOrSignatureAlgorithm,
		String providerName)
	throws Pkcs7Exception, NoSuchAlgorithmException, InvalidKeyException,
		CertificateException {
		// Algorithm ids must be set first, because completeSignedAttributes digests the message
		// with the signer's digest algorithm.
		AlgorithmId signAlgId = setAlgorithmIds(privateKey,
				digestOrSignatureAlgorithm, signer);

		if (null != signedAttributes) {
			// Signed attributes must be in place before getMessageToBeSigned. When they are
			// present, the encoded attributes are what gets signed, not the content.
			signer.setSignedAttributes(
					completeSignedAttributes(signedAttributes, signer));
		}
		if (null != unsignedAttributes) {
			signer.setUnsignedAttributes(new Attributes(unsignedAttributes));
		}

		// Get and sign the signed message

		byte[] tbs = getMessageToBeSigned(signer);
		byte[] signature = calculateSignature(
				privateKey, tbs, signAlgId, providerName);
		// This also registers the signer, its digest algorithm and the version. A signing failure
		// before this point leaves the list of signers unchanged.
		setSignature(signer, signature);
		
		return true;

	}
	
	protected AlgorithmId setAlgorithmIds(
		PrivateKey privateKey,
		String digestOrSignatureAlgorithm,
		SignerInfo signer)
	throws NoSuchAlgorithmException {
		AlgorithmId algId;
		try {
			if (digestOrSignatureAlgorithm != null) {
				algId = AlgorithmId.getAlgorithmId(digestOrSignatureAlgorithm);
			} else {
				algId = theDefaultDigestAlgorithm;
			}
		} catch (AsnException ex) {
			throw new NoSuchAlgorithmException(
					"Digest or signature algorithm not found. " + ex.getMessage(), 
					ex);
		}
		AsnObjectIdentifier oid = algId.getOid();
		// For RSA-PSS, the digest algorithm comes from the hash inside the PSS parameters. The
		// algorithm id, parameters included, becomes the signature algorithm unchanged.
		if (Oid.theRsaSsaPss.equals(oid)) {
			// Signature is actually an RSA-PSS. Extract the digest
			// algorithm and set the digest algorithm accordingly

			RsaSsaPssParams params = (RsaSsaPssParams)algId.getParameter(); 
			signer.setDigestAlgorithm(params.getHashAlgorithm());
			signer.setSignatureAlgorithm(algId);
		} else {
			String name = oid.getName();
			// A signature algorithm name such as "SHA256withRSA" splits into "SHA256" and "RSA".
			// Only the digest half is looked up, after rewriting it to the hyphenated form:
			// "SHA256" becomes "SHA-256". SHA3 names already carry their hyphen, so they are left
			// as they are.
			String[] parts = name.split("with", 2); // Split signature algorithm
			if (parts.length == 2) {
				// OId is a signature algorithm
				if (parts[0].startsWith("SHA")
						&& !parts[0].startsWith("SHA3-")) {
					parts[0] = "SHA-" + parts[0].substring(3);
				}
				oid = Oid.getKnownOid(parts[0]);
				if (oid == null) {
					throw new NoSuchAlgorithmException(
							"Digest algorithm not found: " + digestOrSignatureAlgorithm);
				}
				signer.setDigestAlgorithm(new AlgorithmId(oid));
				signer.setSignatureAlgorithm(algId);
			} else {
				// The name is a bare digest, so the signature algorithm is built from the digest
				// name and the key algorithm. For example, "SHA-256" with an RSA key gives
				// "SHA256withRSA". An EC key gives "SHA256withECDSA", and a SHA3 digest keeps its
				// hyphen, as in "SHA3-256withRSA".
				signer.setDigestAlgorithm(algId);
				String keyAlgorithm = privateKey.getAlgorithm();
				oid = Oid.getKnownOid(keyAlgorithm);
				if (oid == null) {
					throw new NoSuchAlgorithmException(
							"Private key algorithm not found: " + keyAlgorithm);
				}

				if (Oid.theEcPublicKey.equals(oid)) {
					keyAlgorithm = "ECDSA";
				}
				if (!name.startsWith("SHA3-")) {
					name = name.replaceAll("-", "");
				}
				name = name + "with" + keyAlgorithm;
				oid = Oid.getKnownOid(name);
				if (oid == null) {
					throw new NoSuchAlgorithmException(
							"Signature algorithm not found: " + name);
				}
				algId = new AlgorithmId(oid);
				// For SHA-1 and MD5 with RSA, the SignerInfo records plain rsaEncryption. The
				// combined algId is still returned, so signing uses the full algorithm.
				// Verification rebuilds it from the digest algorithm.
				if (Oid.theSha1WithRsaEncryption.equals(oid)
						|| Oid.theMd5WithRsaEncryption.equals(oid)) {
					signer.setSignatureAlgorithm(AlgorithmId.theRsaEncryption);
				} else {
					signer.setSignatureAlgorithm(algId);
				}
			}
		}
		return algId;
	}

	public void setSignature(SignerInfo signer, byte[] signature) {
		// Set signature value

		signer.setSignature(signature);
		// Each digest algorithm appears once in the set, however many signers use it.
		if (!digestAlgorithmIdentifiers.contains(
				signer.getDigestAlgorithm())) {
			digestAlgorithmIdentifiers.add(signer.getDigestAlgorithm());
		}
		setVersion(signer);
		signerInfos.add(signer);
	}

	
	protected byte[] calculateSignature(
		PrivateKey privateKey,
		byte[] message,
		AlgorithmId signatureAlgorithm,
		String provider)
	throws Pkcs7Exception, InvalidKeyException {
		try {
			Signature sign =
				X509Signed.getSignInstance(signatureAlgorithm, privateKey, provider);
			// Uses the configured random source when one is set. Otherwise the provider's default
			// is used.
			if (signatureRandom != null) {
				sign.initSign(privateKey, signatureRandom);
			} else {
				sign.initSign(privateKey);
			}
			sign.update(message, 0, message.length);
			return sign.sign();
		} catch (java.security.SignatureException ex) {
			throw new Pkcs7Exception(Pkcs7Exception.theSignatureError,
					ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			throw new Pkcs7Exception("Signature algorithm not supported: " +
					signatureAlgorithm, ex);
		} catch (NoSuchProviderException ex) {
			throw new Pkcs7Exception("No such provider: " + provider, ex);
		}
	}

	public Attributes completeSignedAttributes(
		Attribute[] attributes,
		SignerInfo signer)
	throws NoSuchAlgorithmException, Pkcs7Exception {
		ContentTypeAttribute contentType = null;
		MessageDigestAttribute messageDigest = null;
		// Existing contentType and messageDigest attributes must be ContentTypeAttribute and
		// MessageDigestAttribute instances, or the cast fails. If a type occurs more than once,
		// only the last one is filled in.
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].getType().equals(Pkcs9.theContentType)) {
				contentType = (ContentTypeAttribute)attributes[i];
			} else if (attributes[i].getType().equals(Pkcs9.theMessageDigest)) {
				messageDigest = (MessageDigestAttribute)attributes[i];
			}
		}

		Attributes attrs = new Attributes(attributes);

		if (null == contentType) {
			contentType = new ContentTypeAttribute();
			attrs.addElement(contentType);
		}
		if (null == messageDigest) {
			messageDigest = new MessageDigestAttribute();
			attrs.addElement(messageDigest);
		}
		
		// Caller-supplied values for these two attributes are always overwritten with the content
		// type and the digest of the current message.
		contentType.setContentType(getContentInfo().getContentType());
		try {
			byte[] digest = Pkcs7Crypto.messageDigest(
					signer.getDigestAlgorithm().getOid().getName(),
					getMessage());
			messageDigest.setDigest(new AsnOctetString(digest));
		} catch (AsnException ex) {
			throw new Pkcs7Exception(ex.getMessage(), ex);
		}

		return attrs;
	}
	
	public byte[] getMessage()
	throws AsnException {
		// Attached content is preferred. For a detached signature, the bytes kept by the
		// constructor or by verifyInit are used.
		byte[] msg = contentInfo != null ? contentInfo.getMessage() : null;
		return msg != null ? msg : myMessage;
	}
	
	public byte[] getMessageToBeSigned(SignerInfo signer)
	throws Pkcs7Exception {
		try {
			byte[] msg;
			// With no signed attributes, the signature covers the content itself.
			if (null == signer.getSignedAttributes()) {
				msg = getMessage();
			} else {
				msg = signer.getSignedAttributes().toByteArray();
			}
			return msg;
		} catch (AsnException ex) {
			throw new Pkcs7Exception(Pkcs7Exception.theInternalAsnBuildError,
					ex.getMessage(), ex);
		}
	}
	
	public AsnOctetString getSubjectKeyIdentifier(X509Certificate signerCert) {
		// The extension value is decoded as an octet string to obtain the key identifier. A
		// decoding failure gives null, so the caller falls back to issuer and serial number.
		byte[] value = X509CertificateImpl.getExtensionValue(
				signerCert, X509.theSubjectKeyIdentifier.getString());
		if (value != null) {
		try {
			return new AsnOctetString(new DerDecode(value));
		} catch (AsnException ex) {
			return null;
		}
		} else {
			return null;
		}
	}

	/**
	 * Add the one signer to this list of signers (or create a list of signers
	 * if there aren't any) and create a signature. This method will set the 
	 * <em>contentType, signingTime, and messageDigest</em> signed attributes.
	 * <b>This method should <em>only</em> be used for creating a instant-in-time 
	 * signature and not for time-stamping purposes, as it sets the current time
	 * as a signed attribute in the signature.</b>
	 * @param subjectKeyIdentifier the subject key identifier for the
	 * certificate which is to be used for signature. The
	 * key identifier might usually be retrieved from one of the certificates
	 * in the certificates list, or this value might be null.
	 * @param signerKey the private key which is to be used to create the
	 * signature.
	 * @param providerName The security provider (e.g. HSM) which is to perform
	 * the signature operation itself.
	 * @return DER encoding of the signed message.
	 * @throws Pkcs7Exception if an error occurs in formatting for encoding.
	 * @throws CertificateException if a certificate error occurs.
	 * @throws InvalidKeyException if the key provided is invalid.
	 */
	public byte[] sign(
		AsnOctetString subjectKeyIdentifier,
		PrivateKey signerKey,
		String providerName)
	throws Pkcs7Exception, CertificateException, InvalidKeyException {
		// The attribute values are filled in by completeSignedAttributes. The signing time makes
		// each result differ in time, so this method is for signing, not for time-stamping.
		Attribute[] attr = new Attribute[] {
				new ContentTypeAttribute(),
				new SigningTimeAttribute(),
				new MessageDigestAttribute()
		};
		try {
			// With no algorithm given, SHA-256 is used as the digest algorithm.
			addSigner(signerKey, subjectKeyIdentifier, attr, null, null,
					providerName);
		} catch (NoSuchAlgorithmException ex) {
			throw new Pkcs7Exception(ex.getMessage(), ex);
		}
		SignedMessage message;
		try {
			message = new SignedMessage(this);
			return message.toByteArray();
		} catch (AsnException ex) {
			throw new Pkcs7Exception(ex.getMessage(), ex);
		}
	}
	
	
	public byte[] sign(
		X509Certificate signerCertificate,
		PrivateKey signerKey)
	throws Pkcs7Exception, CertificateException, InvalidKeyException {
		return sign(signerCertificate, signerKey, null);
	}

	public byte[] sign(
		X509Certificate signerCertificate,
		PrivateKey signerKey,
		String providerName)
	throws Pkcs7Exception, CertificateException, InvalidKeyException {
		Attribute[] attr = new Attribute[] {
				new ContentTypeAttribute(),
				new SigningTimeAttribute(),
				new MessageDigestAttribute()
		};
		try {
			// With no algorithm given, an RSA-PSS certificate selects its own algorithm, and any
			// other certificate gets the SHA-256 default.
			addSigner(signerKey, signerCertificate, attr, null, null,
					providerName);
		} catch (NoSuchAlgorithmException ex) {
			throw new Pkcs7Exception(ex.getMessage(), ex);
		}
		SignedMessage message;
		try {
			message = new SignedMessage(this);
			return message.toByteArray();
		} catch (AsnException ex) {
			throw new Pkcs7Exception(ex.getMessage(), ex);
		}
	}
	
	private void verifyAuthAttribute(Attributes authAttrs, AsnObjectIdentifier type,
			AsnObject matchValue)
	throws SignatureException {
		Attribute attr = authAttrs.findAttribute(type);
		AsnObject attrValue;
		// The attribute must be present and must carry a single value. A missing or multi-valued
		// attribute fails verification.
		if ((null == attr) ||
				(null == (attrValue = attr.getSingleValue()))) {
			throw new SignatureException("Missing signed attribute: " + type);
		}
		if (!attrValue.equals(matchValue)) {
			throw new SignatureException(
					"Signature verification failure, " + type);
		}
	}

	// Use the attached content, or the supplied content for a detached signature
	private void verifyInit(AsnObject suppliedMessage)
	throws Pkcs7Exception {
		try {
			// Content attached to the message takes precedence, and the supplied message is then
			// ignored. Detached content requires a supplied message, or Pkcs7Exception(2) is
			// thrown.
			byte[] contentMessage = contentInfo.getMessage();
			if (contentMessage != null) {
				myMessage = contentMessage;
			} else {
				if (suppliedMessage == null) {
					throw new Pkcs7Exception(Pkcs7Exception.theNoMessageSupplied);
				}
				myMessage = contentInfo.getMessage(suppliedMessage);
			}
		} catch (AsnException ex) {
			throw new Pkcs7Exception(Pkcs7Exception.theInternalAsnBuildError,
					ex.getMessage(), ex);
		}
	}
	
	public X509Certificate verifySignature(
		SignerInfo signer,
		AsnObject suppliedMessage)
	throws Pkcs7Exception, NoSuchAlgorithmException,
		InvalidKeyException, SignatureException {
		verifyInit(suppliedMessage);
		return verifySignatureInner(signer, null, null);
	}

	public X509Certificate verifySignature(
		SignerInfo signer,
		AsnObject suppliedMessage,
		String signatureProvider)
	throws Pkcs7Exception, NoSuchAlgorithmException,
		InvalidKeyException, SignatureException {
		verifyInit(suppliedMessage);
		return verifySignatureInner(signer, null, signatureProvider);
	}

	public void verifySignature(
		SignerInfo signer,
		PublicKey publicKey,
		AsnObject suppliedMessage,
		String signatureProvider)
	throws Pkcs7Exception, NoSuchAlgorithmException,
		InvalidKeyException, SignatureException {
		verifyInit(suppliedMessage);
		verifySignatureInner(signer, publicKey, signatureProvider);
	}

	private X509Certificate verifySignatureInner(
		SignerInfo signer,
		PublicKey publicKey,
		String provider)
	throws Pkcs7Exception, NoSuchAlgorithmException,
		SignatureException, InvalidKeyException {
		Attributes authAttrs;
		// With signed attributes, the content type and the message digest both have to match
		// before the signature itself is checked.
		if (null != (authAttrs = signer.getSignedAttributes())) {
			verifyAuthAttribute(authAttrs, Pkcs9.theContentType,
					getContentInfo().getContentType());
			if (myMessage == null) {
				throw new Pkcs7Exception(Pkcs7Exception.theNoMessageSupplied);
			}
			byte[] digest = Pkcs7Crypto.messageDigest(
					signer.getDigestAlgorithm().getOid().getName(),
					myMessage);
			verifyAuthAttribute(authAttrs, Pkcs9.theMessageDigest,
					new AsnOctetString(digest));
		}
		X509Certificate cert = null;
		// With no key supplied, the signer's certificate must be among the attached certificates,
		// or Pkcs7Exception(1) is thrown. In that case the returned certificate is null only when
		// a key was given.
		if (publicKey == null) {
			if (certificates != null) {
				AsnOctetString ski = signer.getSubjectKeyIdentifier();
				if (ski != null) {
					// The lookup also overwrites the useSubjectKeyIdentifier flag to match how
					// this signer is identified.
					useSubjectKeyIdentifier = true;
					cert = certificates.findCertificate(ski);
				} else {
					useSubjectKeyIdentifier = false;
					cert = certificates.findCertificate(signer.getIssuerAndSerialNumber());
				}
			}
			if (cert == null) {
				throw new Pkcs7Exception(Pkcs7Exception.theNoCertificateFound);
			}
			publicKey = cert.getPublicKey();
		}
		byte[] msg = getMessageToBeSigned(signer);
		AlgorithmId signAlgId = signer.getSignatureAlgorithm();
		String algorithmName = AlgorithmId.getStandardAlgorithmName(signAlgId);
		// A signature algorithm name without "with", such as the rsaEncryption written above for
		// SHA-1 and MD5, is combined with the signer's digest algorithm. For example, "SHA-1" and
		// "RSA" give "SHA1withRSA". The test ignores case, so "WITH" also counts as already
		// combined.
		if (algorithmName != null
				&& !algorithmName.toLowerCase(Locale.ENGLISH).contains("with")) {
			String digestAlgorithm = signer.getDigestAlgorithm()
										.getOid().getName();
			if (!digestAlgorithm.startsWith("SHA3-")) {
				digestAlgorithm = digestAlgorithm.replaceAll("-", "");	
			}
			algorithmName = digestAlgorithm + "with" + algorithmName;
			AsnObjectIdentifier oid = Oid.getKnownOid(algorithmName);
			if (oid == null) {
				throw new NoSuchAlgorithmException(
						"Signature algorithm not found: " + algorithmName);
			}
			signAlgId = new AlgorithmId(oid);
		}
		Signature verifyObject = null;

		try {
			verifyObject =
				X509Signed.getVerifyInstance(signAlgId, publicKey, provider);
		} catch (NoSuchProviderException ex) {
			throw new SignatureException("Signature verification failure. " +
					"Cannot get provider=" + provider + " message=" +
					ex.getMessage());
		}
		// The signed bytes are the encoded signed attributes when present, and otherwise the
		// content.
		verifyObject.initVerify(publicKey);
		verifyObject.update(msg, 0, msg.length);
		if (!verifyObject.verify(signer.getSignature())) {
			throw new SignatureException("Signature verification failure");
		}
		return cert;
	}

	public X509Certificate[] verifySignatures(AsnObject suppliedMessage)
	throws Pkcs7Exception, NoSuchAlgorithmException, 
		InvalidKeyException, SignatureException {
		return verifySignatures(suppliedMessage, null);
	}

	public X509Certificate[] verifySignatures(
		AsnObject suppliedMessage,
		String signatureProvider)
	throws Pkcs7Exception, NoSuchAlgorithmException, 
		InvalidKeyException, SignatureException {
		verifyInit(suppliedMessage);
		int count = signerInfos.size();
		// An empty signer list is a failure, never a vacuous success.
		if (0 == count) {
			throw new java.security.SignatureException("No signatures found");
		}
		X509Certificate[] certs = new X509Certificate[count];
		// Every signer must verify. The first failure throws, and no partial result is returned.
		for (int i = 0; i < count; i++) {
			SignerInfo currentSigner = signerInfos.get(i);
			certs[i] = verifySignatureInner(
					currentSigner, null, signatureProvider);
		}
		
		return certs;
	}

	@Override
	public void decodeInner(DerDecode decoder)
	throws AsnException {
		sdVersion = new AsnEnumInteger(decoder);
		digestAlgorithmIdentifiers = 
			new AsnArray<AlgorithmId>(decoder, AlgorithmId.class, 0x1000_0011);
		// The content is read as ContentInfo below version 3 and as EncapsulatedContentInfo from
		// version 3 up. The element is read from its own BER copy, and that copy is kept in
		// <tt>original</tt>.
		if (sdVersion.getInt() < V3) {
			contentInfo = new ContentInfo(new BerDecode(
					original = decoder.getEncoded()));
		} else {
			contentInfo = new EncapsulatedContentInfo(new BerDecode(
					original = decoder.getEncoded()));
		}
		certificates = null;
		// The certificates and crls fields are optional. When absent they stay null, and
		// encodeInner then omits them.
		if (decoder.isTag(0x5000_0000)) {
			certificates = new Certificates(decoder);
		}
		crls = null;
		if (decoder.isTag(0x5000_0001)) {
			crls = new Crls(decoder);
		}
		signerInfos =
			new AsnArray<SignerInfo>(decoder, SignerInfo.class, 0x1000_0011);
	}

	@Override
	public int encodeInner(DerEncode encoder)
	throws AsnException {
		int l = 0;
		l += sdVersion.encode(encoder);
		l += digestAlgorithmIdentifiers.encode(encoder);
		// Decoded content is written back from the bytes as read, so re-encoding does not change
		// the signed content. setContentInfo clears <tt>original</tt> so that new content is
		// encoded afresh.
		if (original == null) {
			l += contentInfo.encode(encoder);
		} else {
			l += encoder.putEncoded(original, 0, original.length);
		}
		if (null != certificates) {
			l += certificates.encode(encoder);
		}
		if (null != crls) {
			l += crls.encode(encoder);
		}
		l += signerInfos.encode(encoder);
		return l;
	}

	public Certificates getCertificates() {
		return certificates;
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	public Crls getCrls() {
		return crls;
	}

	public List<AlgorithmId> getDigestAlgorithmIdentifiers() {
		// Created on first access, so callers never get null.
		if (null == digestAlgorithmIdentifiers) {
			digestAlgorithmIdentifiers = 
				new AsnArray<AlgorithmId>(AlgorithmId.class, 0x1000_0011);
		}
		return digestAlgorithmIdentifiers;
	}
	
	public int getSignerCount() {
		return signerInfos != null ? signerInfos.size() : 0;
	}
	
	public List<SignerInfo> getSignerInfos() {
		// Created on first access, so callers never get null.
		if (null == signerInfos) {
			signerInfos = 
				new AsnArray<SignerInfo>(SignerInfo.class, 0x1000_0011);
		}
		return signerInfos;
	}

	public void setCertificates(Certificates certificates) {
		this.certificates = certificates;
	}

	public void setContentInfo(ContentInfo contentInfo) {
		// Drops any decoded content bytes, so encodeInner writes this content and not the bytes
		// that were read.
		original = null;
		this.contentInfo = contentInfo;
		// Encapsulated content of a type other than data raises the version to 3. A version
		// already at 3 or above is never lowered.
		if (contentInfo instanceof EncapsulatedContentInfo &&
				!Pkcs7.theData.equals(contentInfo.getContentType()) &&
				sdVersion.getInt() < V3) {
			sdVersion = new AsnEnumInteger(V3);
		}
	}

	public void setCrls(Crls crls) {
		this.crls = crls;
	}

	public void setDigestAlgorithmIdentifiers(List<AlgorithmId> digestAlgorithmIdentifiers) {
		this.digestAlgorithmIdentifiers = 
			new AsnArray<AlgorithmId>(digestAlgorithmIdentifiers, 0x1000_0011);
	}
	
	public void setSignerInfos(List<SignerInfo> signerInfos) {
		// Versions are updated from the new signers before the list is replaced. The version is
		// only raised, never lowered back.
		for (SignerInfo si : signerInfos) {
			setVersion(si);
		}
		this.signerInfos = 
			new AsnArray<SignerInfo>(signerInfos, 0x1000_0011);
	}

	public boolean getUseSubjectKeyIdentifier() {
		return useSubjectKeyIdentifier;
	}

	public void setUseSubjectKeyIdentifier(boolean useSKI) {
		useSubjectKeyIdentifier = useSKI;
	}
	
	public void setVersion(int version) {
		sdVersion = new AsnEnumInteger(version);
	}

	public int getVersion() {
		return sdVersion.getInt();
	}

	protected void setVersion(SignerInfo signer) {
		// The version is only ever raised, to 3, when a signer has version 3. Versions 4 and 5 are
		// left untouched.
		if (signer.getVersion() == 3 && sdVersion.getInt() < V3) {
			sdVersion = new AsnEnumInteger(V3);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1000);
		sb.append("Version: ");
		sb.append(sdVersion);
		sb.append("\nDigestalgorithmidentifier: ");
		sb.append(digestAlgorithmIdentifiers);
		sb.append("\nContentInfo: ");
		sb.append(contentInfo);
		if (null != certificates) {
			sb.append("\nCertificates:\n"); // array of certificates
			sb.append(certificates.toString("\n"));
		}
		if (null != crls) {
			sb.append("\nCrls:\n");
			sb.append(crls.toString("\n"));
		}
		sb.append("\nSignerInfos:\n");
		sb.append(signerInfos.toString("\n"));
		return sb.toString();
	}
}
