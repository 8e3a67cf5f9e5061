package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;

import java.security.cert.X509Extension;
import java.util.Date;
import java.util.Set;

public class X509ExtensionImpl extends AsnArray<Extension> implements X509Extension {
	
	protected Extension[] myExtensions ;
	protected AuthorityKeyIdentifier myAuthorityKeyIdentifier ;
	protected AsnOctetString mySubjectKeyIdentifier ;
	protected KeyUsage myKeyUsage ;
	protected ExtKeyUsage myExtKeyUsage ;
	protected PrivateKeyUsagePeriod myPrivateKeyUsagePeriod ;
	protected CertificatePolicies myCertificatePolicies ;
	protected GeneralNames myIssuerAltName ;
	protected GeneralNames mySubjectAltName ;
	protected BasicConstraints myBasicConstraints ;
	protected NameConstraints myNameConstraints ;
	protected CrlDistributionPoints myCrlDistPoints ;
	protected CrlNumber myCrlNumber ;
	protected AsnEnumInteger myDeltaCrlIndicator ;
	
	/** Construct for extension decoder. */
	public X509ExtensionImpl() {
		super(Extension.class, Asn.theTagSequence) ;
	}
	
	public X509ExtensionImpl(Extension... extensions) {
		super(extensions, Asn.theTagSequence) ;
	}

	public X509ExtensionImpl(Extension[] extensions, boolean unmodifiable) {
		super(extensions, Asn.theTagSequence, unmodifiable) ;
	}
	
	public X509ExtensionImpl(DerDecode decoder) throws AsnException {
		super(Extension.class, Asn.theTagSequence) ;
		decode(decoder) ;
	}
		
	/**
	 * A second extension whose OID is already present is rejected with a RuntimeException;
	 * changeElement is the way to replace one.
	 */
	@Override
	public void addElement(Extension newExt) {
		// Prohibit duplicate OID's.
		if( null != getAttribute(newExt.getOid()) )
			throw new RuntimeException("Duplicate extension oid") ;
		// The cache is cleared only after the duplicate check passes, so a rejected add leaves the
		// cached array unchanged.
		myExtensions = null ;
		myElems.add(newExt) ;
	}
	
	/**
	 * Add or replace an extension.
	 * @param newExt
	 */
	public void changeElement(Extension newExt) {
		myExtensions = null ;
		myAuthorityKeyIdentifier = null ;
		mySubjectKeyIdentifier = null ;
		myKeyUsage = null ;
		myExtKeyUsage = null ;
		myPrivateKeyUsagePeriod = null ;
		myCertificatePolicies = null ;
		myIssuerAltName = null ;
		mySubjectAltName = null ;
		myBasicConstraints = null ;
		myNameConstraints = null ;
		myCrlDistPoints = null ;
		myCrlNumber = null ;
		myDeltaCrlIndicator = null ;
		// Replace prior extension with same OID.
		Extension old = (Extension) getAttribute(newExt.getOid()) ;
		if( null != old ){
			int i = myElems.indexOf(old) ;
			// If getAttribute matched an entry that indexOf cannot find in myElems, the new
			// extension is appended instead.
			if( -1 != i ) {
				// Replacing in place keeps the extension's position in myElems and in the rebuilt
				// array.
				myElems.set(i, newExt) ;
				return ;
			}
		}	
		myElems.add(newExt) ;
	}
	
	/** Authority Key Identifier (OID 2.5.29.35)
	*               AuthorityKeyIdentifier ::= SEQUENCE {
	*                  keyIdentifier             [0] KeyIdentifier           OPTIONAL,
	*                  authorityCertIssuer       [1] GeneralNames            OPTIONAL,
	*                  authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL  
	*                }
	*
	*                KeyIdentifier ::= OCTET STRING
	*/
	public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
		byte[] value ;
		// Lazy decode. A decoded value is cached, while a decode failure leaves the field null, so
		// every later call decodes again. A null result means the extension is absent or
		// undecodable. The other cached getters follow the same pattern.
		if(null == myAuthorityKeyIdentifier
				&& null != (value=getExtensionValue(X509.theAuthorityKeyIdentifier) )){
			try {
				myAuthorityKeyIdentifier = new AuthorityKeyIdentifier(value) ;
			} catch (AsnException e) {
				myAuthorityKeyIdentifier = null ;
			}
		}	
		return myAuthorityKeyIdentifier ;
	}

	/** BasicConstraints
	 *              The basic constraints extension identifies whether the subject of the 
	 *		certificate is a CA and the maximum depth of valid certification 
	 *		paths that include this certificate.
	 * 
	 *		Basic Constraints (OID 2.5.29.19)			               
	 *	      		BasicConstraints ::= SEQUENCE {
	 *         			cA                      BOOLEAN DEFAULT FALSE,
	 *         			pathLenConstraint       INTEGER (0..MAX) OPTIONAL
	 *      		}
	 * @return
	 */
	public BasicConstraints getBasicConstraints() {
		byte[] value ;
		if(null == myBasicConstraints  
				&& null != (value=getExtensionValue(X509.theBasicConstraints) )){
			try {
				myBasicConstraints = new BasicConstraints(value) ;
			} catch (AsnException e) {
				myBasicConstraints = null ;
			}
		}	
		return myBasicConstraints ;
	}
	
	/**
	 * This value is not cached: it decodes on every call and returns null when absent or
	 * undecodable. The hold instruction code, invalidity date, issuing distribution point and
	 * reason getters work the same way.
	 */
	public GeneralNames getCertificateIssuer() {
		GeneralNames names = null ;
		byte[] value ;
		if( null != (value=getExtensionValue(X509.theCertificateIssuer)) ) {
			try {
				names = new GeneralNames(value);
			} catch (AsnException e) {
				names = null ;
			}
		}
		return names ;
	}
	
	/** Certificate Policies  - OID = 2.5.29.32
	 * 	List the purposes that are appropriate for a particular type of application.
	 *       ASN.1 definition of the extension:
	 *                   certificatePolicies        EXTENSION ::= {
     *                         SYNTAX CertificatePoliciesSyntax
     *                         IDENTIFIED BY id-ce-certificatePolicies  }

     *               CertificatePoliciesSyntax ::=
     *                       SEQUENCE SIZE (1..MAX) OF PolicyInformation

     *               PolicyInformation ::= SEQUENCE {
     *                                    policyIdentifier  CertPolicyId,
     *                                    policyQualifiers
     *                                            SEQUENCE SIZE (1..MAX) OF
     *                                                    PolicyQualifierInfo OPTIONAL }

     *               CertPolicyId ::= OBJECT IDENTIFIER

     *               PolicyQualifierInfo ::= SEQUENCE {
     *                                    policyQualifierId  PolicyQualifierId,
     *                                    qualifier   ANY DEFINED BY policyQualifierId }

     *               -- Implementations that recognize additional policy qualifiers MUST
     *               -- augment the following definition for PolicyQualifierId

     *               PolicyQualifierId ::=
     *                       OBJECT IDENTIFIER ( id-qt-cps | id-qt-unotice)

     *               Qualifier ::= CHOICE {
     *                                    cPSuri           CPSuri,
     *                                    userNotice       UserNotice }

     *               CPSuri ::= IA5String

     *               UserNotice ::= SEQUENCE {
     *                                    noticeRef        NoticeReference OPTIONAL,
     *                                    explicitText     DisplayText OPTIONAL}

     *               NoticeReference ::= SEQUENCE {
     *                                    organization     DisplayText,
     *                                    noticeNumbers    SEQUENCE OF INTEGER }

     *               DisplayText ::= CHOICE {
     *                                    ia5String        IA5String      (SIZE (1..200)),
     *                                    visibleString    VisibleString  (SIZE (1..200)),
     *                                    bmpString        BMPString      (SIZE (1..200)),
     *                                    utf8String       UTF8String     (SIZE (1..200)) }
	 */
	public CertificatePolicies getCertificatePolicies() {
		byte[] value ;
		if(null == myCertificatePolicies  
				&& null != (value=getExtensionValue(X509.theCertificatePolicies))  ){
			try {
				myCertificatePolicies = new CertificatePolicies(value) ;
			} catch (AsnException e) {
				myCertificatePolicies = null ;
			}
		}	
		return myCertificatePolicies ;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509Extension#getCriticalExtensionOIDs()
	 */
	@Override
	public Set<String> getCriticalExtensionOIDs() {
		// Filling myExtensions is a side effect of getExtensionArray, and the loop below reads the
		// field directly, so that call must come first. The other lookups follow the same order.
		// When no extensions exist the result is null, not an empty set; when none are critical
		// the set is empty.
		if(null == getExtensionArray() ) 
			return null ;
		ArraySet<String> set = new ArraySet<String>() ;
		for( int i = 0 ; i<myExtensions.length ; ++i ) {
			if( myExtensions[i].isCritical() )
				set.add(myExtensions[i].getOid().getString() ) ;
		}
		return set;
	}

	/** CRLDistributionPoints
	 * =================================================================
	              CRLDistributionPoints ::= SEQUENCE SIZE (1..MAX) OF DistributionPoint

               DistributionPoint ::= SEQUENCE {
                    distributionPoint       [0]     
                             DistributionPointName OPTIONAL,
                    reasons                 [1]     
                             ReasonFlags OPTIONAL,
                    cRLIssuer               [2]     
                             GeneralNames OPTIONAL }

             DistributionPointName ::= CHOICE{
                    fullName                [0] 
                             GeneralNames,
                    nameRelativeToCRLIssuer [1] 
                             RelativeDistinguishedName }

             ReasonFlags ::= BIT STRING {
                    unused                  (0),
                    keyCompromise           (1),
                    cACompromise            (2),
                    affiliationChanged      (3),
                    superseded              (4),
                    cessationOfOperation    (5),
                    certificateHold         (6),
                    privilegeWithdrawn      (7),
                    aACompromise            (8) }
	 *  =================================================================
	 */
	public CrlDistributionPoints getCrlDistributionPoints() {
		byte[] value ;
		if(null == myCrlDistPoints  
				&& null != (value=getExtensionValue(X509.theCrlDistributionPoints ))  ){
			try {
				myCrlDistPoints = new CrlDistributionPoints(value) ;
			} catch (AsnException e) {
				myCrlDistPoints = null ;
			}
		}	
		return myCrlDistPoints ;
	}

	/**
	 * Returns the CRL number extension data given the DER encoded data as a
	 * CrlNumber object.
	 * @return CrlNumber object representing the CRL number, or CrlNumber.ZERO if
	 * not set or not decodable
	 */
	public CrlNumber getCrlNumber() {
		byte[] value ;
		if(null == myCrlNumber  
				&& null != (value=getExtensionValue(X509.theCrlNumber ))  ){
			try {
				// A value that does not decode returns CrlNumber.ZERO without being cached, so an
				// undecodable CRL number looks the same as an absent one.
				myCrlNumber = new CrlNumber( 
									( new AsnInteger(new DerDecode(value))).getInt() ) ;
			} catch (AsnException e) {
				return CrlNumber.ZERO ;
			}
		}	
		return (null == myCrlNumber) ? CrlNumber.ZERO : myCrlNumber ;
	}

	/**
	 * Get the Delta CRL indicator extension.
	 * @return The CRL number if the Delta CRL Indicator CRL extension is present;
	 * otherwise, -1 is returned .
	 */
	public int getDeltaCrlIndicator() {
		byte[] value ;
		if(null == myDeltaCrlIndicator  
				&& null != (value=getExtensionValue(X509.theDeltaCrlIndicator ))  ){
			try {
				myDeltaCrlIndicator = new AsnEnumInteger(new DerDecode(value)) ;
			} catch (AsnException e) {
			}
		}	
		// -1 covers both absence and a decode failure. A failure is not cached, so decoding is
		// retried on each call.
		return (null == myDeltaCrlIndicator) ? -1 : myDeltaCrlIndicator.getInt() ;
	}

	public ExtKeyUsage getExtendedKeyUsage() {
		byte[] value ;
		if(null == myExtKeyUsage  
				&& null != (value=getExtensionValue(X509.theExtendedKeyUsage ))  ){
			try {
				myExtKeyUsage = new ExtKeyUsage(value) ;
			} catch (AsnException e) {
				myExtKeyUsage = null ;
			}
		}	
		return myExtKeyUsage ;
	}

	/**
	 * Return the Extension object representing the key/value pair with
	 * the given OID, or null if not found.
	 * @param oid - AsnObjectIdentifier A ASN.1 OID specifying the extension to obtain.
	 * @return Extension representing the designated OID
	 */
	public Extension getExtension(AsnObjectIdentifier oid) {
		if( null != getExtensionArray() ) 
			for( int i = 0 ; i<myExtensions.length ; ++i ) {
				// The first match in array order is returned.
				if( oid.equals(myExtensions[i].getOid()) )
					return  myExtensions[i] ;
			}
		return null ;
	}

	/**
	 * Provide extension objects as an array of Extension.
	 * @return The array of extension objects.
	 */
	public Extension[] getExtensionArray() {
		// The cached array is rebuilt lazily after addElement or changeElement clears it. With no
		// elements this returns null rather than an empty array, and every caller tests for null
		// before indexing myExtensions.
		if(null == myExtensions ) { 
			if( 0 == size() ) {
				return null ;
			}
			Extension[] extensions = new Extension[size()] ; 
			copyInto( extensions ) ;
			myExtensions = extensions ;
		}
		return myExtensions ;
	}

	/**
	 * Return extension value given the extension OID.
	 * @param oid ASN.1 OID defining extension.  
	 * @return Byte array of extension value.
	 */
	protected byte[] getExtensionValue( AsnObjectIdentifier oid ) 
	{
		if(null == getExtensionArray() ) 
			return null ;
		for( int i = 0 ; i<myExtensions.length ; ++i ) {
			// The returned bytes are the OCTET STRING content that the extension-specific
			// constructors decode.
			if( oid.equals(myExtensions[i].getOid()) )
				return  myExtensions[i].getData().getValue() ;
		}
		return null ;
	}
	
	/**
	 * Return extension value given the extension OID.
	 * @param oid ASN.1 OID defining extension.  
	 * @return Encoded extension.
	 */
	@Override
	public byte[] getExtensionValue(String oid)
	{
		if(null == getExtensionArray() ) 
			return null ;
		for( int i = 0 ; i<myExtensions.length ; ++i ) {
			if( oid.equals( myExtensions[i].getOid().getString() ) ) {
				try {
					// The java.security.cert.X509Extension contract returns the DER-encoded OCTET
					// STRING, so this returns the whole wrapper.
					// getExtensionValue(AsnObjectIdentifier) and getExtensionInnerValue return
					// only its content. An encoding failure skips this entry, and the search ends
					// in null unless a later entry has the same OID.
					return  myExtensions[i].getData().toByteArray() ;
				} catch (AsnException e) {
				}
			}
		}
		return null ;
	}

	public byte[] getExtensionInnerValue(String oid)
	{
		if(null == getExtensionArray() ) 
			return null ;
		for( int i = 0 ; i<myExtensions.length ; ++i ) {
			if( oid.equals( myExtensions[i].getOid().getString() ) ) {
				// This returns the content of the OCTET STRING, the form the extension decoders
				// take, not the DER wrapper returned by getExtensionValue(String).
				return  myExtensions[i].getData().getValue() ;
			}
		}
		return null ;
	}

	public AsnObjectIdentifier getHoldInstructionCode() {
		AsnObjectIdentifier id = null ;
		byte[] value ;
		if(null != (value=getExtensionValue(X509.theInstructionCode) )) {
			try {
				id = new AsnObjectIdentifier(new DerDecode(value)) ;
			} catch (AsnException e) {
			}
		}
		return id ;
	}

	/**
	 * Get the Invalidity Date extension.
	 * @return A Date object if the Invalidity Date CRL Entry extension is present;
	 * otherwise, a null Date object is returned.
	 */
	public Date getInvalidityDate() {
		AsnTime time = null ;
		byte[] value ;
		if(null != (value=getExtensionValue(X509.theInvalidityDate) )) {
			try {
				time = new AsnTime(new DerDecode(value)) ;
			} catch (AsnException e) {
			}
		}
		return (null == time) ? null : time.getTime() ;
	}
	
	public GeneralNames getIssuerAltName() {
		byte[] value ;
		if(null == myIssuerAltName 
				&& null != (value=getExtensionValue(X509.theIssuerAltName) )) {
			try {
				myIssuerAltName = new GeneralNames(value) ;
			} catch (AsnException e) {
				myIssuerAltName = null ;
			}
		}
		return myIssuerAltName ;
	}

/**
 * Get the CRL issuer distribution point extension.
 * @return The distribution point if the CRL certificate issuer distribution point
 * extension is supported and present; otherwise, a null object is returned.
 */
	public IssuingDistributionPoint getIssuingDistributionPoint() {
		IssuingDistributionPoint issDistp = null ;
		byte[] value ;
		if(null != (value=getExtensionValue(X509.theIssuingDistributionPoint)) ) {
			try {
				issDistp = new IssuingDistributionPoint(value) ;
			} catch (AsnException e) {
				// Invalid extension value, return null
			}
		}
		return issDistp ;
	}

	public KeyUsage getKeyUsage() {
		byte[] value ;
		if(null == myKeyUsage 
				&& null != (value=getExtensionValue(X509.theKeyUsage) )) {
			try {
				myKeyUsage = new KeyUsage(value) ;
			} catch (AsnException e) {
				myKeyUsage = null ;
			}
		}
		return myKeyUsage ;
	}
	
	public NameConstraints getNameConstraints() {
		byte[] value ;
		if(null == myNameConstraints 
				&& null != (value=getExtensionValue(X509.theNameConstraints) )) {
			try {
				myNameConstraints = new NameConstraints(value) ;
			} catch (AsnException e) {
				// Handle invalid extension value
				myNameConstraints = null ;
			}
		}
		return myNameConstraints ;
	}
	
	/* (non-Javadoc)
	 * @see java.security.cert.X509Extension#getNonCriticalExtensionOIDs()
	 */
	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		// When there are no extensions at all the result is null; otherwise the set may be empty.
		if(null == getExtensionArray() ) 
			return null ;
		ArraySet<String> set = new ArraySet<String>() ;
		for( int i = 0 ; i<myExtensions.length ; ++i ) {
			if( ! myExtensions[i].isCritical() )
				set.add(myExtensions[i].getOid().getString() ) ;
		}
		return set;
	}	
	
	public PrivateKeyUsagePeriod getPrivateKeyUsagePeriod() {
		byte[] value ;
		if(null == myPrivateKeyUsagePeriod 
				&& null != (value=getExtensionValue(X509.thePrivateKeyUsagePeriod) )) {
			try {
				myPrivateKeyUsagePeriod = new PrivateKeyUsagePeriod(value) ;
			} catch (AsnException e) {
				// Handle invalid extension value
				myPrivateKeyUsagePeriod = null ;
			}
		}
		return myPrivateKeyUsagePeriod ;
	}

	public CrlReason getReason() {
		CrlReason reason = null ;
		byte[] value ;
		if(null != (value=getExtensionValue(X509.theCrlReason) )) {
			try {
				reason = new CrlReason(value) ;
			} catch (AsnException e) {
			}
		}
		return reason ;
	}

	/**
	 * Get the reason code CRL entry extension value.
	 * @return The reason code value if the Reason Code CRL Entry extension is
	 * present; otherwise, 0 (unspecified) is returned.
	 */
	public int getReasonCode() {
		CrlReason reason = getReason() ;
		// 0 is returned both when the extension is absent and when it does not decode.
		if( null == reason)
			return 0 ;
		else
			return reason.getEnum() ;
	}

	public GeneralNames getSubjectAltName() {
		byte[] value ;
		if( null == mySubjectAltName 
				&& null != (value=getExtensionValue(X509.theSubjectAltName) )) {
			try {
				mySubjectAltName = new GeneralNames(value) ;
			} catch (AsnException e) {
				mySubjectAltName = null ;
			}
		}
		return mySubjectAltName ;
	}

	public AsnOctetString getSubjectKeyIdentifier() {
		byte[] value ;
		if( null == mySubjectKeyIdentifier 
				&& null != (value=getExtensionValue(X509.theSubjectKeyIdentifier)) ) {
			try {
				mySubjectKeyIdentifier  = new AsnOctetString(new DerDecode(value));
			} catch (AsnException e) {
				mySubjectKeyIdentifier  = null ;
			}
		}
		return mySubjectKeyIdentifier  ;
	}

	/* (non-Javadoc)
	 * @see java.security.cert.X509Extension#hasUnsupportedCriticalExtension()
	 */
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		if(null == getExtensionArray() ) 
			return false ;
		for( int i = 0 ; i<myExtensions.length ; ++i ) {
			// Only critical extensions count; a non-critical extension with an unknown OID never
			// makes this true.
			if( myExtensions[i].isCritical() 
					&& ! Oid.knownOid( myExtensions[i].getOid() )  )
				return true ;
		}
		return false ;
	}
	
	@Override
	public String toString() {
		// Each extension is preceded by a newline, so non-empty output starts with one; no
		// extensions gives "".
		Extension ext[] = getExtensionArray() ;
		if(null == ext || 0 == ext.length )
			return "" ;
		
		StringBuffer sb = new StringBuffer(100);
		for( int i = 0 ; i < ext.length ; ++i ) {
			sb.append("\n") ;
			sb.append(ext[i].toString()) ;
		}
		return new String(sb) ;
	}
	
	/**
	 * Return extension value given the extension OID.
	 * @param ext - X509 certificate extension.  
	 * @param oid - the extension OID as a string
	 * @return Byte array of extension value.
	 */
	public static byte[] getExtensionValue( X509Extension ext, String oid ) {
		// Instances of this class skip the unwrap step because getExtensionInnerValue already
		// returns the content inside the OCTET STRING. Any other X509Extension returns the full
		// encoding, so the OCTET STRING (tag 4) header is stripped here.
		if( ext instanceof X509ExtensionImpl )
			return ((X509ExtensionImpl)ext).getExtensionInnerValue(oid) ;
		byte[] value = ext.getExtensionValue(oid) ;
		if( value != null ) {
			try {
				DerDecode decoder = new DerDecode(value) ;
				// Unwrap the OCTET STRING (tag 4) holding the extension value.
				return decoder.getValue(4) ;
			} catch (AsnException e) {
				return null ;
			}
		}
		return null ;
	}
}
