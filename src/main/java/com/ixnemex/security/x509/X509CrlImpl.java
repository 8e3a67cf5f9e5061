package com.ixnemex.security.x509;

import com.ixnemex.security.cil.CilDistributionSegment;
import com.ixnemex.security.cil.CilException;
import com.ixnemex.security.cil.CilSegments;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An X509CRL kept as decoded fields plus the signed wrapper. myIsChanged records that the TBS must
 * be re-encoded before it is encoded, signed or returned.
 */
public class X509CrlImpl extends X509CRL implements AsnArrayElem, Serializable {

	/**
	 * Version values as stored in the CRL: 0 means v1, 1 means v2.
	 */
	public final static int theVersionV1 = 0;
	public final static int theVersionV2 = 1;

	private AsnEnumInteger myVersion;
	private AlgorithmId myAlgId;
	private Name myIssuer;
	private AsnTime myThisUpdate;
	private AsnTime myNextUpdate;
	private AsnArray<CrlEntry> myEntries;
	private X509ExtensionImpl myExtensions;
	private boolean myIsChanged;
	private boolean myNoDecodingOfList;
	private AsnAny myEntriesSequence;
	private Map<CrlEntry, CrlEntry> myRevokedCerts;
	protected CilDistributionSegment myCilDistributionSegment;
	protected X509Signed mySigned;
	protected byte[] myEncoded;

	public X509CrlImpl() {
		super();
	}

	/**
	 * @throws CRLException X.509 CRL parsing error.
	 */
	public X509CrlImpl(byte[] code) throws CRLException {
		try {
			decode(code);
		} catch (AsnException ex) {
			throw new CRLException(ex.getMessage(), ex);
		}
	}

	/**
	 * @throws CRLException X.509 CRL parsing error.
	 */
	public X509CrlImpl(InputStream code) throws CRLException {
		try {
			decode(new DerDecode(code));
		} catch (AsnException ex) {
			throw new CRLException(ex.getMessage(), ex);
		}
	}

	/**
	 * @param noDecodingOfList If set, the list of CRL entries is kept encoded
	 *            until it is needed.
	 */
	public X509CrlImpl(boolean noDecodingOfList) {
		super();
		myNoDecodingOfList = noDecodingOfList;
	}

	public void addCrlEntry(CrlEntry entry) {
		myIsChanged = true;
		if (null == myEntries) {
			myEntries = new AsnArray<CrlEntry>(CrlEntry.class, 0);
			myRevokedCerts = new HashMap<CrlEntry, CrlEntry>();
		} else if (null == myRevokedCerts) {
			initEntries();
		}

		// Lookups build a CrlEntry from a serial number alone, so keys match by CrlEntry equality.
		// An entry equal to an existing one replaces it at the same list position. It is appended
		// only if the old entry is not found in the list.
		CrlEntry old = myRevokedCerts.put(entry, entry);
		if (null != old) {
			int i = myEntries.indexOf(old);
			if (-1 != i) {
				myEntries.set(i, entry);
				return;
			}
		}
		myEntries.addElement(entry);
	}

	/**
	 * @throws AsnException ASN.1 decoding error.
	 */
	public void decode(byte[] code) throws AsnException {
		// The input bytes are kept so getEncoded returns them unchanged until a setter marks the
		// object changed.
		myEncoded = code;
		DerDecode decoder = new DerDecode(code);
		mySigned = new X509Signed(decoder);
		decoder.endOfObject();
		// Decode the TBS part
		decoder.setInput(mySigned.getTbs());
		// Enters the outer element of the TBS; decodeInner then reads its fields in order.
		decoder.getConstructed(Asn.theTagSequence);
		decodeInner(decoder);
		decoder.endOfConstructed();
	}

	/**
	 * @throws AsnException ASN.1 decoding error.
	 */
	@Override
	public void decode(DerDecode code) throws AsnException {
		// The decoder's whole element is taken as bytes and parsed again, so both decode paths
		// share one code path and cache the same encoding.
		decode(code.getEncoded());
	}

	/**
	 * @throws AsnException ASN.1 decoding error.
	 */
	public void decodeInner(DerDecode decoder) throws AsnException {
		// Decode the version number (INTEGER)
		myVersion = null;
		// Optional fields are detected by peeking at the next tag. An absent version stays null,
		// and getVersion reports 0.
		if (decoder.isTag(2)) {
			myVersion = new AsnEnumInteger(decoder);
		}
		// Decode the Algorithm Identifier
		myAlgId = new AlgorithmId(decoder);
		// Decode the Issuer
		myIssuer = new Name(decoder);
		// Decode This and Next Update (UTCTime or GeneralizedTime)
		myThisUpdate = new AsnTime(decoder);
		myNextUpdate = null;
		if (decoder.isTag(23) || decoder.isTag(24)) {
			myNextUpdate = new AsnTime(decoder);
		}
		// Decode the CRL Entries or store as ANY
		myEntries = null;
		// With myNoDecodingOfList set, entries stay encoded until initEntries or decodeList is
		// called. This avoids building objects for long lists.
		if (decoder.isTag(Asn.theTagSequence)) {
			if (myNoDecodingOfList) {
				myEntries = null;
				myEntriesSequence = new AsnAny(decoder);
			} else {
				myEntries = new AsnArray<CrlEntry>(decoder, CrlEntry.class, 0);
				myEntriesSequence = null;
			}
		}
		// Decode the CRL Extensions
		myExtensions = null;
		if (decoder.isTag(1342177280)) {
			myExtensions = new X509ExtensionImpl();
			myExtensions.decodeExplicit(decoder, 1342177280);
		}
	}

	/**
	 * Decodes the list of CRL entries if it was kept encoded.
	 *
	 * @throws AsnException ASN.1 decoding error.
	 */
	public void decodeList() throws AsnException {
		// Does nothing if the list is already decoded or there is none. Afterwards only myEntries
		// holds the entries.
		if (null == myEntries && null != myEntriesSequence) {
			myEntries = new AsnArray<CrlEntry>(
					new DerDecode(myEntriesSequence), CrlEntry.class,
					Asn.theTagSequence);
			myEntriesSequence = null;
		}
	}

	/**
	 * @return Encoded length.
	 * @throws AsnException ASN.1 encoding error.
	 */
	@Override
	public int encode(DerEncode encoder) throws AsnException {
		encodeTbsCrl();
		return mySigned.encode(encoder);
	}

	/**
	 * @param output Output stream to which the encoded object is written.
	 * @return The length of the encoded object.
	 * @throws CRLException X.509 CRL encoding error.
	 */
	public int encode(OutputStream output) throws CRLException {
		try {
			DerEncode encoder = new DerEncode(output);
			return encode(encoder);
		} catch (AsnException ex) {
			throw new CRLException(ex.getMessage());
		}
	}

	/**
	 * @return Encoded length.
	 * @throws AsnException ASN.1 encoding error.
	 */
	public int encodeInner(DerEncode encoder) throws AsnException {
		// If the version is unspecified but there are extensions, use v2.
		if (null == myVersion && null != myExtensions
				&& myExtensions.size() != 0) {
			myVersion = new AsnEnumInteger(theVersionV2);
		}
		// Provide default parameters
		if (null == myAlgId) {
			// The default is stored in the field, so encodeTbsCrl also writes it into mySigned and
			// getSigAlgName reports it afterwards.
			myAlgId = AlgorithmId.theSha1WithRsaEncryption;
		}
		int l = 0;
		// Encode the version number
		if (null != myVersion && myVersion.getInt() != theVersionV1) {
			l += myVersion.encode(encoder);
		}
		// Encode the Algorithm Identifier
		l += myAlgId.encode(encoder);
		// Encode the Issuer
		l += myIssuer.encode(encoder);
		// Encode This and Next Update
		l += myThisUpdate.encode(encoder);
		if (null != myNextUpdate) {
			l += myNextUpdate.encode(encoder);
		}
		// Encode the CRL Entries
		if (null != myEntries) {
			l += myEntries.encode(encoder);
		} else if (null != myEntriesSequence) {
			l += myEntriesSequence.encode(encoder);
		}
		// Encode the CRL Extensions
		if (null != myExtensions && myExtensions.size() != 0) {
			l += myExtensions.encodeExplicit(encoder, 1342177280);
		}
		return l;
	}

	/**
	 * @throws AsnException ASN.1 encoding error.
	 */
	protected void encodeTbsCrl() throws AsnException {
		myEncoded = null;
		// Only when a field changed is the TBS re-encoded; otherwise the TBS already held by
		// mySigned is reused as is, so its bytes still match the stored signature. myEncoded is
		// cleared in both cases, so later encodings come from mySigned.
		if (!myIsChanged) {
			return;
		}
		ByteArrayOutputStream outp = new ByteArrayOutputStream();
		DerEncode encoder = new DerEncode(outp);
		encodeInner(encoder);

		if (null == mySigned) {
			mySigned = new X509Signed();
		}
		mySigned.setAlgorithm(myAlgId);
		// The encoded fields are wrapped in the same outer tag that decode enters, so
		// getTBSCertList returns a complete element.
		mySigned.setTbs(new AsnAny(Asn.theTagSequence, outp.toByteArray()));
		myIsChanged = false;
	}

	/**
	 * @return {@code X509CRL} signature algorithm identifier.
	 */
	public AlgorithmId getAlgorithmId() {
		return myAlgId;
	}

	/* X509Extension */
	/**
	 * Returns the OIDs of the critical extensions, or null if no extensions
	 * are present.
	 *
	 * @return Critical extension OIDs.
	 */
	@Override
	public Set<String> getCriticalExtensionOIDs() {
		if (null == myExtensions) {
			return null;
		}
		return myExtensions.getCriticalExtensionOIDs();
	}

	/* X509CRL */
	/**
	 * Returns the DER-encoded form of this {@code X509CRL}.
	 *
	 * If it cannot be encoded this will throw an exception.
	 *
	 * @return {@code X509CRL} in DER-encoded form.
	 * @throws CRLException {@code X509CRL} encoding exception.
	 */
	@Override
	public byte[] getEncoded() throws CRLException {

		// The cached bytes are valid only while no setter has run since decoding.
		if (myIsChanged) {
			myEncoded = null;
		}
		if (null != myEncoded) {
			return myEncoded;
		}
		try {
			encodeTbsCrl();
			return mySigned.toByteArray();
		} catch (AsnException ex) {
			throw new CRLException(ex.getMessage());
		}
	}

	/**
	 * Returns a {@code List} of
	 * {@code CrlEntry} objects. If
	 * no CRL Entries are present, {@code null} is returned.
	 *
	 * @return immutable List of CRL entries (may be empty) or null if there
	 *         are no CRL entries.
	 * @exception RuntimeException If the list of CRL entries cannot be
	 *            decoded.
	 */
	public List<CrlEntry> getCrlEntries() {
		initEntries();
		// This is a read-only view, so later addCrlEntry and removeCrlEntry calls show through it.
		return myEntries != null ? Collections.unmodifiableList(myEntries)
				: null;
	}

	/**
	 * @return Returns the extensions.
	 */
	public X509ExtensionImpl getExtensions() {
		if (myExtensions == null) {
			myExtensions = new X509ExtensionImpl();
		}
		return myExtensions;
	}

	/* X509Extension */
	/**
	 * Gets the raw octet string of an extension identified by oid.
	 *
	 * @param oid Extension Object Identifier
	 * @return The extension value or null if extension is absent.
	 */
	@Override
	public byte[] getExtensionValue(String oid) {
		if (null == myExtensions) {
			return null;
		}
		return myExtensions.getExtensionValue(oid);
	}

	/**
	 * Gets the raw octet string of an extension identified by oid, trying to
	 * remove OCTET STRING wrapping, if present.
	 *
	 * @param oid Extension Object Identifier
	 * @return The extension value or null if extension is absent.
	 */
	public byte[] getExtensionInnerValue(String oid) {
		if (null == myExtensions) {
			return null;
		}
		return myExtensions.getExtensionInnerValue(oid);
	}

	/**
	 * Returns the issuer's distinguished name.
	 * 
	 * @return Issuer's {@code Principal}.
	 */
	@Override
	public Principal getIssuerDN() {
		return myIssuer;
	}

	/**
	 * Returns the next update date specified in this CRL or null if it is not
	 * present.
	 *
	 * @return Returns the nextUpdate or null if not present.
	 */
	@Override
	public Date getNextUpdate() {
		if (null == myNextUpdate) {
			return null;
		}
		return myNextUpdate.getTime();
	}

	/* X509Extension */
	/**
	 * Returns a {@code Set} of OBJECT IDENTIFIERs that represent the
	 * OIDs of all non-critical extensions known to this implementation, or
	 * null if no extensions are present.
	 *
	 * @return Non-critical extensions.
	 */
	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		if (null == myExtensions) {
			return null;
		}
		return myExtensions.getNonCriticalExtensionOIDs();
	}

	/**
	 * Returns the CRL entry for the specified certificate serial number.
	 *
	 * @param serialNumber serial number of the X.509 certificate we are interested in.
	 * @return entry with specified serial number, {@code null} if no entry for this
	 *         serial number is present.
	 */
	@Override
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		initEntries();
		CrlEntry entry = myRevokedCerts.get(new CrlEntry(serialNumber));
		if (null == entry) {
			return null;
		}
		// Each call wraps the stored entry in a new X509CrlEntryImpl.
		return new X509CrlEntryImpl(entry);
	}

	/**
	 * Returns a new {@code Set} of
	 * {@code X509CRLEntry} objects.
	 *
	 * @return {@code Set} of {@code X509CrlEntry}
	 *         objects or {@code null} if there are no entries.
	 */
	@Override
	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		initEntries();
		if (null == myEntries) {
			return null;
		}
		int size = myEntries.size();
		// The set holds new wrappers sized to the entry count; changing them does not change this
		// CRL.
		ArraySet<X509CrlEntryImpl> set = new ArraySet<X509CrlEntryImpl>(size);
		for (int i = 0; i < size; i++) {
			set.add(new X509CrlEntryImpl(myEntries.elementAt(i)));
		}
		return set;
	}

	/**
	 * @return Signature algorithm name.
	 */
	@Override
	public String getSigAlgName() {
		if (null == myAlgId) {
			return null;
		}
		return myAlgId.getOid().getName();
	}

	/**
	 * @return Signature algorithm OID string.
	 */
	@Override
	public String getSigAlgOID() {
		if (null == myAlgId) {
			return null;
		}
		return myAlgId.getOid().getString();
	}

	/**
	 * Signature algorithm parameters are not supported.
	 * 
	 * @return Always {@code null}.
	 */
	@Override
	public byte[] getSigAlgParams() {
		return null;
	}

	/**
	 * @return Returns the signature.
	 */
	@Override
	public byte[] getSignature() {
		if (null == mySigned) {
			return null;
		}
		return mySigned.getSignature();
	}

	/**
	 * @return DER encoded {@code TBSCertList}.
	 * @throws CRLException X.509 CRL encoding error.
	 */
	@Override
	public byte[] getTBSCertList() throws CRLException {
		try {
			encodeTbsCrl();
			return mySigned.getTbs().getEncoded();
		} catch (AsnException ex) {
			throw new CRLException(ex.getMessage());
		}
	}

	/**
	 * @return Returns the thisUpdate.
	 */
	@Override
	public Date getThisUpdate() {
		if (null == myThisUpdate) {
			return null;
		}
		return myThisUpdate.getTime();
	}

	/**
	 * @return Returns the version.
	 */
	@Override
	public int getVersion() {
		if (null != myVersion) {
			return myVersion.getInt();
		}
		return 0;
	}

	/**
	 * Returns the CIL distribution segment, or null if it is absent or
	 * cannot be processed.
	 * 
	 * @return CIL distribution segment.
	 */
	public CilDistributionSegment getCilDistributionSegment() {
		try {
			// Processing errors are swallowed, so null means either absent or unprocessable.
			return getCilDistributionSegment(false);
		} catch (CilException ignore) {

		}
		return null;
	}

	/**
	 * Returns the CIL distribution segment.
	 * 
	 * @param mandatory If set, the segment is processed even if the extension
	 *            is not present.
	 * @return CIL distribution segment.
	 * @throws CilException Segment processing error.
	 */
	public CilDistributionSegment getCilDistributionSegment(boolean mandatory)
			throws CilException {
		if (myCilDistributionSegment == null) {
			// Only a non-null result is cached. If the segment is absent, the extension check
			// repeats on each call.
			if (mandatory || hasCilDistributionSegment()) {
				myCilDistributionSegment = CilSegments
						.getCilDistributionSegment(this);
			}
		}
		return myCilDistributionSegment;
	}

	public boolean hasCilDistributionSegment() {
		boolean answer = false;
		if (null != myExtensions) {
			answer = myExtensions
					.getExtension(Oid.theCilDistributionSegment) != null;
		}
		return answer;
	}

	/**
	 * Signals the presence of critical extensions that cannot be
	 * handled by this implementation.
	 *
	 * @return True if a critical unsupported extension is present.
	 */
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		boolean answer = false;
		if (null != myExtensions) {
			// A CIL distribution segment counts as unsupported
			answer = hasCilDistributionSegment();
			if (!answer) {
				answer = myExtensions.hasUnsupportedCriticalExtension();
			}
		}
		return answer;
	}

	/**
	 * Initializes the internal {@code Map<CrlEntry,CrlEntry>} revoked set if it
	 * has not been initialized.
	 */
	void initEntries() {
		// Builds the serial lookup map once. The encoded list is decoded first when needed. With
		// no entries the map is empty rather than null, so lookups never see null.
		if (null != myRevokedCerts) {
			return;
		}

		if (null == myEntries && null != myEntriesSequence) {
			try {
				decodeList();
			} catch (AsnException e) {
				// Wrapped unchecked because the X509CRL methods that call this declare no checked
				// exception.
				throw new RuntimeException("AsnException: " + e.getMessage());
			}
		}

		if (null == myEntries) {
			myRevokedCerts = new HashMap<CrlEntry, CrlEntry>();
		} else {
			int size = myEntries.size();
			// Twice the entry count keeps the map below the default 0.75 load factor without
			// rehashing. For example, 100 entries give a table of 256 with a threshold of 192. If
			// the list holds equal entries twice, the map keeps only the later one.
			myRevokedCerts = new HashMap<CrlEntry, CrlEntry>(2 * size);
			for (CrlEntry entry : myEntries) {
				myRevokedCerts.put(entry, entry);
			}
		}
	}

	/* X509CRL */
	/**
	 * Returns true if the passed serial number is revoked by this CRL.
	 *
	 * @param serialNumber Serial number to verify against the certificate
	 *            revocation list.
	 * @return False if the serial number is not present.
	 */
	public boolean isRevoked(BigInteger serialNumber) {
		initEntries();
		return null != myRevokedCerts.get(new CrlEntry(serialNumber));
	}

	@Override
	public boolean isRevoked(Certificate cert) {
		BigInteger serialNumber = getCertificateSerialNumber(cert);
		if (serialNumber != null) {
			return isRevoked(serialNumber);
		}
		return false;
	}

	/**
	 * Returns the serial number of the certificate if it is within the scope
	 * of this CRL, otherwise null.
	 */
	protected BigInteger getCertificateSerialNumber(Certificate cert) {

		// The checks run in order: issuing distribution point, then issuer name, then the
		// certificate's CRL distribution points. Any failure, including an exception, yields null,
		// and isRevoked then reports false.
		try {
			// getExtensions creates an empty extension set if none exists. It encodes to nothing,
			// but afterwards the OID getters return that set's results instead of null.
			IssuingDistributionPoint idp = getExtensions()
					.getIssuingDistributionPoint();
			if (idp != null && !matchIdp(cert, idp)) {
				return null;
			}

			AttributeCertificateInfo aci = null;
			X509Certificate xcert = null;
			Principal certIssuer;
			if (cert instanceof X509AttributeCertificate) {
				aci = ((X509AttributeCertificate) cert)
						.getAttributeCertificateInfo();
				// For attribute certificates, only the first issuer name is compared.
				certIssuer = (Principal) aci.getIssuer().get(0).getValueObject();
			} else if (cert instanceof X509Certificate) {
				xcert = (X509Certificate) cert;
				certIssuer = xcert.getIssuerDN();
			} else {
				return null;
			}

			if (!getIssuerDN().equals(certIssuer)) {
				return null;
			}

			CrlDistributionPoints crldps = null;
			BigInteger serialNumber;
			if (aci != null) {
				serialNumber = aci.getSerialNumber().getInt();
				crldps = aci.getExtensions().getCrlDistributionPoints();
			} else {
				serialNumber = xcert.getSerialNumber();

				if (cert instanceof X509CertificateImpl) {
					crldps = ((X509CertificateImpl) cert).getExtensions()
							.getCrlDistributionPoints();
				} else {
					byte[] encoded = X509CertificateImpl.getExtensionValue(
							xcert,
							X509.theCrlDistributionPoints.getString());
					if (encoded != null) {
						crldps = new CrlDistributionPoints(encoded);
					}
				}
			}
			if (isInScope(crldps, idp)) {
				return serialNumber;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private boolean isInScope(CrlDistributionPoints crldps,
			IssuingDistributionPoint idp) {
		// With no issuing distribution point, no CRL distribution points, or an unnamed point, the
		// certificate counts as in scope.
		if (idp == null || crldps == null || crldps.size() == 0) {
			return true;
		}

		DistributionPointName idpDpn = idp.getDistributionPointName();
		if (idpDpn == null) {
			return true;
		}

		for (DistributionPoint dp : crldps.getVector()) {
			// Skip points with a separate CRL issuer.
			if (null != dp.getCrlIssuer()) {
				continue;
			}

			if (idpDpn.equals(dp.getDistributionPointName())) {
				return true;
			}
		}

		return false;
	}

	private boolean matchIdp(Certificate c, IssuingDistributionPoint idp) {

		// Indirect CRLs are not supported.
		if (idp.isIndirectCrl()) {
			return false;
		}

		if (idp.isOnlyContainsAttributeCerts()
				&& !(c instanceof X509AttributeCertificate)) {
			return false;
		}

		// getBasicConstraints returns -1 for certificates that are not CAs. User-only CRLs
		// therefore reject CAs, and CA-only CRLs reject everything else.
		if (idp.isOnlyContainsUserCerts()
				&& (!(c instanceof X509Certificate) || ((X509Certificate) c)
						.getBasicConstraints() != -1)) {
			return false;
		}

		if (idp.isOnlyContainsCACerts()
				&& (!(c instanceof X509Certificate) || ((X509Certificate) c)
						.getBasicConstraints() == -1)) {
			return false;
		}

		// A point restricted to certain reasons is treated as not covering the certificate.
		if (idp.getReasonFlags() != null) {
			return false;
		}

		return true;
	}

	private void readObject(ObjectInputStream input) throws IOException {
		try {
			decode(new DerDecode(input));
		} catch (AsnException ex) {
			throw new IOException("ASN.1 " + ex.getMessage());
		}
	}

	/**
	 * Removes the specified entry from the certificate revocation list.
	 *
	 * @param serial Serial number of the certificate to remove
	 */
	public void removeCrlEntry(BigInteger serial) {
		initEntries();
		// Equal entries are removed from both the map and the list. Nothing is marked changed when
		// the serial number is absent.
		CrlEntry entry = myRevokedCerts.remove(new CrlEntry(serial));
		if (null != entry) {
			myEntries.remove(entry);
			myIsChanged = true;
		}
	}

	public void setAlgorithmId(AlgorithmId algorithmId) {
		myAlgId = algorithmId;
		myIsChanged = true;
	}

	/**
	 * @param extensions The extensions to set.
	 */
	public void setExtensions(Extension[] extensions) {
		myExtensions = new X509ExtensionImpl(extensions);
		myIsChanged = true;
	}

	/**
	 * @param extensions The extensions to set.
	 */
	public void setExtensions(X509ExtensionImpl extensions) {
		myExtensions = extensions;
		myIsChanged = true;
	}

	public void setIssuer(Name issuer) {
		myIssuer = issuer;
		myIsChanged = true;
	}

	/**
	 * @param nextUpdate The nextUpdate to set.
	 */
	public void setNextUpdate(AsnTime nextUpdate) {
		myNextUpdate = nextUpdate;
		myIsChanged = true;
	}

	/**
	 * Replacing the signature does not mark the TBS changed, so the TBS encoding is kept as is.
	 */
	public void setSignature(byte[] signature) {
		if (null == mySigned) {
			mySigned = new X509Signed();
		}
		mySigned.setSignature(signature);
	}

	/**
	 * @param thisUpdate The thisUpdate to set.
	 */
	public void setThisUpdate(AsnTime thisUpdate) {
		myThisUpdate = thisUpdate;
		myIsChanged = true;
	}

	/**
	 * @param version The version to set.
	 */
	public void setVersion(AsnEnumInteger version) {
		myVersion = version;
		myIsChanged = true;
	}

	/**
	 * @throws AsnException ASN.1 encoding error.
	 * @throws NoSuchAlgorithmException The specified algorithm is not available.
	 * @throws NoSuchProviderException The specified provider is not available.
	 * @throws InvalidKeyException If the private key format or algorithm is invalid.
	 * @throws SignatureException Generic signature exception.
	 */
	public void sign(PrivateKey key) throws AsnException, NoSuchAlgorithmException, 
			NoSuchProviderException, InvalidKeyException, SignatureException {
		sign(key, null);
	}

	/**
	 * @throws AsnException ASN.1 encoding error.
	 * @throws NoSuchAlgorithmException The specified algorithm is not available.
	 * @throws NoSuchProviderException The specified provider is not available.
	 * @throws InvalidKeyException If the private key format or algorithm is invalid.
	 * @throws SignatureException Generic signature exception.
	 */
	public void sign(PrivateKey key, String sigProvider) 
			throws AsnException, NoSuchAlgorithmException, 
			NoSuchProviderException, InvalidKeyException, SignatureException {

		if (myAlgId == null) {
			if (mySigned == null) {
				mySigned = new X509Signed();
			}
			myAlgId = mySigned.getAlgorithm();
			if (myAlgId == null) {
				myAlgId = X509Signed.getSignAlgorithmId(key);
			}
		}
		encodeTbsCrl();
		mySigned.sign(key, sigProvider);
	}

	/* X509CRL */
	/**
	 * Returns a printable representation of this {@code X509CRL}.
	 *
	 * @return String.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1000);

		if (null != myVersion) {
			sb.append("Version: ");
			sb.append(getVersion());
			sb.append('\n');
		}
		sb.append("AlgorithmId: ");
		sb.append(myAlgId);
		sb.append("\nIssuer: ");
		sb.append(myIssuer);
		sb.append("\nThis: ");
		sb.append(myThisUpdate);
		if (null != myNextUpdate) {
			sb.append("\nNext: ");
			sb.append(myNextUpdate);
		}
		if (null != myEntries) {
			sb.append("\nEntries:\n");
			sb.append(myEntries.toString("\n"));
		}
		if (null != myExtensions) {
			sb.append("\nExtensions:\n");
			sb.append(myExtensions.toString("\n"));
		}
		sb.append("\n");
		return new String(sb);
	}

	/**
	 * Verifies that this {@code X509CRL} was signed using the
	 * private key that corresponds to the public key represented by the
	 * public key object {@code key}. The verification uses the default
	 * signature provider.
	 *
	 * Typically this verification is done using the signing certificates
	 * public key.
	 *
	 * @param key Public key of the entity which signed this CRL.
	 * @throws SignatureException Signature does not match.
	 * @throws InvalidKeyException Invalid key or it's format.
	 * @throws NoSuchAlgorithmException The specified algorithm is not
	 *            available.
	 * @throws NoSuchProviderException The specified provider is not available.
	 * @throws CRLException Other CRL processing error.
	 */
	@Override
	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, 
			NoSuchProviderException, InvalidKeyException, SignatureException {
		mySigned.verify(key, null);
	}

	/**
	 * Verifies that this {@code X509CRL} was signed using the
	 * private key that corresponds to the public key represented by the
	 * public key object {@code key}. The verification uses the Signature
	 * provider named {@code sigProvider}.
	 *
	 * Typically this verification is done using the signing certificates
	 * public key.
	 *
	 * @param key Public key of the entity which signed this CRL.
	 * @param sigProvider Provider for creating the verifying Signature.
	 * @throws CRLException Other CRL processing error.
	 * @throws NoSuchAlgorithmException The specified algorithm is not available.
	 * @throws InvalidKeyException If the key format or algorithm is invalid.
	 * @throws NoSuchProviderException The specified provider is not available.
	 * @throws SignatureException Signature does not match.
	 */
	@Override
	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, 
			NoSuchProviderException, InvalidKeyException, SignatureException {
		mySigned.verify(key, sigProvider);
	}

	private void writeObject(ObjectOutputStream output) throws IOException {
		try {
			// The serialized form is just the DER encoding; readObject decodes it back.
			output.write(getEncoded());
		} catch (CRLException ex) {
			throw new IOException("ASN.1 " + ex.getMessage());
		}
	}
}
