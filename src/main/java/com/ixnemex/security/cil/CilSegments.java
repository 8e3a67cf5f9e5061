package com.ixnemex.security.cil;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.CrlEntry;
import com.ixnemex.security.x509.CrlNumber;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509CrlImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collects a set of CRL segments to form a CIL. Also maintains the validity status of the CIL.
 */
public class CilSegments extends X509CrlImpl {
    public static final int theSegmentOk = 0; // Segment accepted, CIL is consistent
    public static final int theSegmentOld = 1; // Segment was old
    public static final int theSegmentWaiting = 2; // Segment accepted waiting for next segment
    public static final int theSegmentWaitingRestart = 3; // Segment accepted, new version started

    static class SegmentInfo {
	int number;
	CrlNumber cilNumber;
	boolean isComplete;
	CilDistributionSegment cds;
	X509CrlImpl segment;
	boolean isVerified;

	public SegmentInfo(final X509CrlImpl segment) throws CilException {
	    this.cds = segment.getCilDistributionSegment(true);
	    this.number = cds.getSegmentNumber();
	    this.isComplete = cds.isCompleteSegment();
	    this.cilNumber = isComplete ? CrlNumber.ZERO : segment.getExtensions().getCrlNumber();
	    this.segment = segment;
	}

	@Override
	public String toString() {
	    return cilNumber + "-" + number + "-" + isComplete;
	}
    };

    private X509Certificate cilIssuerCert;
    private Name cilIssuerDN;
    private int cilVersion;
    private boolean onlyActivatedCerts;
    private X509CrlImpl currentCrlImpl;
    private SegmentInfo currentSegment;
    private List/* <SegmentInfo> */segmentInfos = new ArrayList();
    private List/* <SegmentInfo> */consistentUpdate;
    private int consistentUpdateVersion;

    public CilSegments() {
    }

    /**
     * Constructs a collection of CIL segments. The issuer of the CIL is set to the subject of the specified issuer
     * certificate. The new segments are verified against the specified certificate.
     * 
     * @param issuer The specified issuer certificate.
     */
    public CilSegments(X509Certificate issuer) {
	this.cilIssuerCert = issuer;
	this.cilIssuerDN = Name.toName(issuer.getSubjectDN());
    }

    protected void checkIssuer(SegmentInfo si) throws GeneralSecurityException {
	Principal segmentIssuer = si.segment.getIssuerDN();
	if (this.cilIssuerDN == null)
	    this.cilIssuerDN = Name.toName(segmentIssuer);
	else if (!cilIssuerDN.equals(segmentIssuer))
	    throw new CilException("CilSegments invalid segment issuer: " + segmentIssuer);

	if (this.cilIssuerCert != null) {
	    si.segment.verify(this.cilIssuerCert.getPublicKey());
	    si.isVerified = true;
	}
    }

    private int compare(SegmentInfo si1, SegmentInfo si2) {
	int diff;

	if (si1 == si2)
	    diff = 0;
	else if (si1 == null)
	    diff = -1;
	else if (si2 == null)
	    diff = 1;
	else if ((diff = si1.number - si2.number) == 0)
	    if (si1.isComplete || si2.isComplete)
		diff = (si1.isComplete == si2.isComplete) ? 0 : (si1.isComplete ? 1 : -1);
	    else
		diff = si1.cilNumber.compareTo(si2.cilNumber);
	return diff;
    }

    public X509CrlImpl getCurrentSegment() {
	return this.currentCrlImpl;
    }

    /**
     * Returns the specified CIL segment number. The first segment number is one. If the segment number is less than
     * one or larger than the currently received segments, null is returned.
     * 
     * @param segmentNumber The segment number, one means the first segment.
     * @return The CRL that was returned. (possibly null)
     */
    public X509CrlImpl getSegment(int segmentNumber) {
	if (segmentNumber > 0 && segmentNumber <= segmentInfos.size()) {
	    SegmentInfo si = (SegmentInfo) this.segmentInfos.get(segmentNumber - 1);
	    if (si != null)
		return si.segment;
	}
	return null;
    }

    /**
     * Returns a boolean indicating if the CIL consists a full set of consistent segments. The last segment is
     * incomplete and all preceding segments are complete.
     * 
     * @return True if the CIL is consistent and thus can be used.
     */
    public boolean isConsistent() {
	return this.currentSegment != null;
    }

    protected boolean isConsistent(List/* <SegmentInfo> */segs) {
	int last, ix;
	SegmentInfo si;
	boolean consistent;

	last = segs.size() - 1;
	for (ix = 0; ix < last && (si = (SegmentInfo) segs.get(ix)) != null && si.isComplete; ix++) {
	}
	consistent = ix == last && (si = (SegmentInfo) segs.get(ix)) != null && !si.isComplete;
	return consistent;
    }

    /**
     * Returns a boolean indicating if the certificate with the specified serial number have been issued by the CA. The
     * certificate may have been revoked. (see @{link #isRevoked(BigInteger)})
     * 
     * @param serial The certificate serial number.
     * @return True if there is an entry in the CIL with the given serial number.
     */
    public boolean isIssued(BigInteger serial) {
	Iterator/* <SegmentInfo> */it;
	if (this.currentSegment != null) {
	    if (super.isRevoked(serial))
		return true;
	    for (it = this.segmentInfos.iterator(); it.hasNext();)
		if (((SegmentInfo) it.next()).segment.isRevoked(serial))
		    return true;
	}
	return false;
    }

    /**
     * Returns a boolean indicating if the specified certificate have been issued by the CA. The certificate may have
     * been revoked. (see @{link #isRevoked(BigInteger)})
     * 
     * @param cert The specified certificate.
     * @return True if there is an entry in the CIL with the given serial number.
     */
    public boolean isIssued(Certificate cert) {
	if (this.currentSegment != null) {
	    BigInteger serial;
	    if ((serial = getCertificateSerialNumber(cert)) != null)
		return isIssued(serial);
	}
	return false;
    }

    private boolean isOld(SegmentInfo si, List segments) throws CilException {
	SegmentInfo old;
	int compare;

	old = si.number <= segments.size() ? (SegmentInfo) segments.get(si.number - 1) : null;
	compare = compare(si, old);
	if (compare == 0)
	    return true; // Old
	if (compare < 0)
	    throw new CilException("CilSegments new segment is old");
	return false; // New
    }

    /**
     * Returns a boolean indicating if the CIL is valid. A CIL is valid when all segments have been received and not
     * expired.
     * 
     * @return boolean True when the CIL is valid.
     */
    public boolean isValid() {
	return this.currentCrlImpl != null && this.currentCrlImpl.getNextUpdate().compareTo(new Date()) > 0;
    }

    /**
     * Returns a List of the missing CIL segments. Returns null if the CIL is consistent.
     * 
     * @return List<Integer> List of missing segment numbers, or null if the CIL is consistent.
     */
    public List<Integer> missingSegments() {
	List missing = null;

	if (this.consistentUpdate != null)
	    missing = missingSegments(this.consistentUpdate);
	else if (this.currentSegment == null)
	    missing = missingSegments(this.segmentInfos);
	return missing;
    }

    protected List<Integer> missingSegments(List/* <SegmentInfo> */segs) {
	int ix, size;
	List/* <Integer> */missing = new ArrayList();

	if ((size = segs.size()) == 0)
	    missing.add(new Integer(1));
	else {
	    for (ix = 0; ix < size; ix++)
		if (segs.get(ix) == null)
		    missing.add(new Integer(ix + 1));
	    SegmentInfo last = (SegmentInfo) segs.get(size - 1);
	    if (last != null && last.isComplete)
		missing.add(new Integer(size + 1));
	}

	return missing;
    }

    /**
     * Put the specified CRL into the collection of segments.
     * 
     * @param segment The segment.
     * @return Returns a value indicating if the CIL is complete and/or valid. The return value is one of;
     *         theSegmentOk, theSegmentOld, theSegmentWaiting and theSegmentWaitingRestart.
     * @throws GeneralSecurityException For failures detected.
     */
    public synchronized int putSegment(X509CrlImpl segment) throws GeneralSecurityException {
	SegmentInfo si, old;
	int segmentVersion, compareVersion;
	boolean first, isDeltaSegment;

	if (segment.getExtensions().hasUnsupportedCriticalExtension())
	    throw new CilException("CilSegments new segment has unsupported critical extensions!");

	si = new SegmentInfo(segment);
	checkIssuer(si);

	isDeltaSegment = isDelta(segment);
	if (isDeltaSegment)
	    throw new CilException("CilSegments new segment is delta");

	if (this.cilVersion == 0)
	    this.onlyActivatedCerts = si.cds.isOnlyActivatedCerts();
	else if (this.onlyActivatedCerts != si.cds.isOnlyActivatedCerts())
	    throw new CilException("CilSegments new segment has different scope, onlyActivatedCerts");

	segmentVersion = si.cds.getSegmentVersion();
	compareVersion = segmentVersion - this.cilVersion;
	if (compareVersion < 0)
	    throw new CilException("CIL version is old");
	if (segmentVersion < this.consistentUpdateVersion)
	    throw new CilException("CIL consistent update version is old");

	if (compareVersion == 0 && isOld(si, segmentInfos))
	    return theSegmentOld;

	if (this.currentSegment == null) {
	    // No consistent set of segments received, last segment was incomplete or CIL is old
	    int statusWaiting = theSegmentWaiting;

	    if (compareVersion > 0) {
		if (this.cilVersion != 0) {
		    this.segmentInfos = new ArrayList();
		    this.consistentUpdate = null;
		    statusWaiting = theSegmentWaitingRestart;
 		}
		this.consistentUpdateVersion = this.cilVersion = segmentVersion;
	    }
	    if (si.number < this.segmentInfos.size() && !si.isComplete)
		throw new CilException("CilSegments new segment is old");
	    while (si.number > this.segmentInfos.size())
		this.segmentInfos.add(null);
	    this.segmentInfos.set(si.number - 1, si);
	    if (!isConsistent(this.segmentInfos))
		return statusWaiting;
	} else if (compareVersion <= 0 && (si.number <= this.currentSegment.number && (si.number != this.currentSegment.number || !si.isComplete))) {
	    old = (SegmentInfo) this.segmentInfos.set(si.number - 1, si);
	    List/* <CrlEntry> */entries = si.segment.getCrlEntries();
	    if (entries != null) {
		List/* <CrlEntry> */oldEntries = old.segment.getCrlEntries();
		if (oldEntries == null || oldEntries.size() != entries.size())
		    updateEntryList();
	    }
	} else {
	    // Received segments are consistent and the new segment is newer than the current set.
	    // Starting to save a new consistent set...
	    int statusWaiting = theSegmentWaiting;
	    first = false;

	    if (this.consistentUpdateVersion != segmentVersion) {
		this.consistentUpdateVersion = segmentVersion;
		this.consistentUpdate = new ArrayList();
		statusWaiting = theSegmentWaitingRestart;
	    } else if (this.consistentUpdate == null) {
		// Start consistent set of segments
		this.consistentUpdate = new ArrayList(this.segmentInfos);
		this.consistentUpdate.set(this.currentSegment.number - 1, null);
		first = true;
	    } else if (isOld(si, this.consistentUpdate))
		return theSegmentOld;
	    while (si.number > this.consistentUpdate.size())
		this.consistentUpdate.add(null);

	    this.consistentUpdate.set(si.number - 1, si);
	    if (first || !isConsistent(this.consistentUpdate))
		return statusWaiting;

	    // Succesfully completed a new consistent set of segments
	    this.cilVersion = this.consistentUpdateVersion;
	    this.segmentInfos = this.consistentUpdate;
	    this.consistentUpdate = null;

	    updateEntryList();
	}

	this.currentSegment = (SegmentInfo) this.segmentInfos.get(this.segmentInfos.size() - 1);
	this.currentCrlImpl = this.currentSegment.segment;

	return theSegmentOk;
    }

    /**
     * Returns the number of CIL segment received so far.
     * 
     * @return int Number of received CIL segments.
     */
    public int segments() {
        return this.segmentInfos.size();
    }

    protected void updateEntryList() {
	List/* <CrlEntry> */entries;
	int ixEntry, ixSegment;
	SegmentInfo si;
	BigInteger serial;
	CrlEntry entry;

	if ((entries = getCrlEntries()) != null) {
	    for (ixEntry = entries.size(); --ixEntry >= 0;) {
		entry = (CrlEntry) entries.get(ixEntry);
		serial = entry.getSerialNumber();

		for (ixSegment = this.segmentInfos.size(); --ixSegment >= 0;) {
		    si = (SegmentInfo) this.segmentInfos.get(ixSegment);
		    if (si.segment.isRevoked(serial)) {
			removeCrlEntry(serial);
			break;
		    }
		}
	    }
	}
    }

    @Override
    public void addCrlEntry(CrlEntry entry) {
	super.addCrlEntry(entry);
    }

    @Override
    public void decodeInner(DerDecode aDecoder) throws AsnException {
	throw new AsnException("CilSegments.decodeInner Not supported");
    }

    @Override
    public int encodeInner(DerEncode aEncoder) throws AsnException {
	throw new AsnException("CilSegments.encodeInner Not supported");
    }

    @Override
    protected void encodeTbsCrl() throws AsnException {
	throw new AsnException("CilSegments.encodeTbsCrl Not supported");
    }

    @Override
    public AlgorithmId getAlgorithmId() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getAlgorithmId() : null;
    }

    @Override
    public CilDistributionSegment getCilDistributionSegment(boolean force) throws CilException {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getCilDistributionSegment(force) : null;
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getExtensions().hasUnsupportedCriticalExtension() : false;
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getCriticalExtensionOIDs() : null;
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getNonCriticalExtensionOIDs() : null;
    }

    @Override
    public List<CrlEntry> getCrlEntries() {
	return super.getCrlEntries();
    }

    @Override
    public byte[] getExtensionInnerValue(String oid) {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getExtensionInnerValue(oid) : null;
    }

    @Override
    public X509ExtensionImpl getExtensions() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getExtensions() : super.getExtensions();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getExtensionValue(oid) : null;
    }

    @Override
    public byte[] getEncoded() throws CRLException {
	return null;
    }

    @Override
    public boolean hasCilDistributionSegment() {
	return true;
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
	verify(key, (String) null);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
	    SignatureException {
	if (this.currentCrlImpl != null) {
	    this.currentCrlImpl.verify(key, sigProvider);
	    this.currentSegment.isVerified = true;
	}

	for (Iterator/* <SegmentInfo> */it = this.segmentInfos.iterator(); it.hasNext();) {
	    SegmentInfo si = (SegmentInfo) it.next();
	    if (si != null && !si.isVerified) {
		si.segment.verify(key, sigProvider);
		si.isVerified = true;
	    }
	}
    }

    @Override
    public int getVersion() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getVersion() : 0;
    }

    @Override
    public Principal getIssuerDN() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getIssuerDN() : null;
    }

    @Override
    public Date getThisUpdate() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getThisUpdate() : null;
    }

    @Override
    public Date getNextUpdate() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getNextUpdate() : null;
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
	throw new UnsupportedOperationException("Not supported by CIL");
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
	throw new UnsupportedOperationException("Not supported by CIL");
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
	return null;
    }

    @Override
    public byte[] getSignature() {
	return null;
    }

    @Override
    public String getSigAlgName() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getSigAlgName() : null;
    }

    @Override
    public String getSigAlgOID() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getSigAlgOID() : null;
    }

    @Override
    public byte[] getSigAlgParams() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.getSigAlgParams() : null;
    }

    @Override
    public void setExtensions(Extension[] extensions) {
	if (this.currentCrlImpl != null)
	    this.currentCrlImpl.setExtensions(extensions);
    }

    @Override
    public void setExtensions(X509ExtensionImpl extensions) {
	if (this.currentCrlImpl != null)
	    this.currentCrlImpl.setExtensions(extensions);
    }

    @Override
    public void setIssuer(Name issuer) {
	if (this.currentCrlImpl != null)
	    this.currentCrlImpl.setIssuer(issuer);
    }

    @Override
    public void setNextUpdate(AsnTime nextUpdate) {
	if (this.currentCrlImpl != null)
	    this.currentCrlImpl.setNextUpdate(nextUpdate);
    }

    @Override
    public void setThisUpdate(AsnTime thisUpdate) {
	if (this.currentCrlImpl != null)
	    this.currentCrlImpl.setThisUpdate(thisUpdate);
    }

    @Override
    public String toString() {
	return this.currentCrlImpl != null ? this.currentCrlImpl.toString() : "";
    }

    @Override
    public boolean isRevoked(BigInteger serialNumber) {
	throw new UnsupportedOperationException("Not supported by CIL");
    }

    @Override
    public boolean isRevoked(Certificate cert) {
	throw new UnsupportedOperationException("Not supported by CIL");
    }

    /**
     * Returns the CilDistributionSegment extension data structure from the specified CRL. If no extension exists or
     * CilException is thrown.
     * 
     * @param segment The CRL segment
     * @return Returns the CilDistributionSegment extension data structure.
     */
    public static CilDistributionSegment getCilDistributionSegment(X509CrlImpl segment) throws CilException {
	CilDistributionSegment cds;
	Extension cdsx;
	int number;

	if ((cdsx = segment.getExtensions().getExtension(Oid.theCilDistributionSegment)) == null)
	    throw new CilException("CilDistributionSegment is missing");
	if (!cdsx.isCritical())
	    throw new CilException("CilDistributionSegment is not critical");
	try {
	    cds = new CilDistributionSegment(cdsx.getData().getValue());
	    if (isDelta(segment)) {
		// Delta segments are not supported
		if (cds.isCompleteSegment())
		    throw new CilException("CilDistributionSegment invalid delta and complete flags");
	    } else {
		if ((number = cds.getSegmentNumber()) < 1)
		    throw new CilException("CilDistributionSegment invalid number: " + number);
	    }
	    return cds;
	} catch (AsnException e) {
	    throw new CilException("CilDistributionSegment encoding error", e);
	}
    }

    protected static boolean isDelta(X509CrlImpl segment) {
	return segment.getExtensions().getDeltaCrlIndicator() != -1;
    }

    /**
     * Returns the CIL version of the segments received so far.
     * 
     * @return int CIL version, zero means not set yet.
     */
    public int getCilSegmentVersion() {
	return this.cilVersion;
    }

    public X509Certificate getIssuerCertificate() {
	return cilIssuerCert;
    }
}
