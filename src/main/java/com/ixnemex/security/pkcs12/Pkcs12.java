/*
 * Reads and writes PKCS#12 PFX data through Pfx, and defines the PKCS#12 PBE and bag-type object
 * identifiers. Its static initializer registers those identifiers with Oid and rebinds some Pkcs9
 * attribute syntaxes when the class loads. decodePfx optionally checks the MAC, opens each
 * SafeContents of the AuthenticatedSafe, unwraps shrouded key bags, and collects every bag and
 * local key id. encodePfx shrouds key bags, adds the public bags unencrypted and the private bags
 * encrypted, then MACs and encodes. The last Pfx built by either call stays available through
 * getPfx.
 */
package com.ixnemex.security.pkcs12;

import com.ixnemex.security.etsi.Etsi;
import com.ixnemex.security.pkcs.EncryptedPrivateKeyInfo;
import com.ixnemex.security.pkcs.Pbes2Params;
import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.pkcs.PrivateKeyInfo;
import com.ixnemex.security.pkcs7.ContentInfo;
import com.ixnemex.security.pkcs7.EncryptedData;
import com.ixnemex.security.pkcs7.Pkcs7;
import com.ixnemex.security.pkix.ocsp.OCSP;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.BerDecode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.sigi.Sigi;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Pkcs12 {

	/**
	 * A single shared identifier that attaches PbeParameter as the parameter syntax of every PBE
	 * algorithm identifier below.
	 */
	private static final TypeIdentifier pbeParam = new TypeIdentifier( PbeParameter.class );
	public static final AsnObjectIdentifier theCmSecretKey		= new AsnObjectIdentifier("1.2.752.36.2.2.3","SecretKey",AsnOctetString.class);
	public static final String thePkcs12Pbe						= "1.2.840.113549.1.12.1";
	public static final AsnObjectIdentifier thePbeWithSha1And128BitRc4	= new AsnObjectIdentifier("1.2.840.113549.1.12.1.1","PbeWithSha1And128BitRc4",pbeParam);
	public static final AsnObjectIdentifier thePbeWithSha1And40BitRc4	= new AsnObjectIdentifier("1.2.840.113549.1.12.1.2","PbeWithSha1And40BitRc4",pbeParam);
	public static final AsnObjectIdentifier thePbeWithSha1And3KeyTripleDesCbc = new AsnObjectIdentifier("1.2.840.113549.1.12.1.3","PbeWithSha1And3KeyTripleDesCbc",pbeParam);
	public static final AsnObjectIdentifier thePbeWithSha1And2KeyTripleDesCbc = new AsnObjectIdentifier("1.2.840.113549.1.12.1.4","PbeWithSha1And2KeyTripleDesCbc",pbeParam);

	public static final AsnObjectIdentifier thePbeWithSha1And128BitRc2Cbc = new AsnObjectIdentifier("1.2.840.113549.1.12.1.5","PbeWithSha1And128BitRc2Cbc",pbeParam);
	public static final AsnObjectIdentifier thePbeWithSha1And40BitRc2Cbc = new AsnObjectIdentifier("1.2.840.113549.1.12.1.6","PbeWithSha1And40BitRc2Cbc",pbeParam);
	public static final AsnObjectIdentifier theKeyBag = new AsnObjectIdentifier("1.2.840.113549.1.12.10.1.1","KeyBag",PrivateKeyInfo.class);
	public static final AsnObjectIdentifier thePkcs8ShroudedKeyBag = new AsnObjectIdentifier("1.2.840.113549.1.12.10.1.2","Pkcs8ShroudedKeyBag",EncryptedPrivateKeyInfo.class);
	public static final AsnObjectIdentifier theCertBag	= new AsnObjectIdentifier("1.2.840.113549.1.12.10.1.3","CertBag",CertBag.class);
	public static final AsnObjectIdentifier theCrlBag = new AsnObjectIdentifier("1.2.840.113549.1.12.10.1.4","CrlBag",CrlBag.class);
	public static final AsnObjectIdentifier theSecretBag = new AsnObjectIdentifier("1.2.840.113549.1.12.10.1.5","SecretBag",SecretBag.class);
	public static final AsnObjectIdentifier theSafeContentsBag = new AsnObjectIdentifier("1.2.840.113549.1.12.10.1.6","SafeContentsBag");

	// Override attribute syntax class registered by Pkcs9
	static {
		Pkcs9.theX509Certificate.setSyntaxClass(AsnOctetString.class);
		Pkcs9.theSdsiCertificate.setSyntaxClass(AsnIa5String.class);
		Pkcs9.theX509Crl.setSyntaxClass(AsnOctetString.class);
		Oid.addOid(thePbeWithSha1And128BitRc4);
		Oid.addOid(thePbeWithSha1And40BitRc4);
		Oid.addOid(thePbeWithSha1And3KeyTripleDesCbc);
		Oid.addOid(thePbeWithSha1And2KeyTripleDesCbc);
		Oid.addOid(thePbeWithSha1And128BitRc2Cbc);
		Oid.addOid(thePbeWithSha1And40BitRc2Cbc);
		Oid.addOid(theKeyBag);
		Oid.addOid(thePkcs8ShroudedKeyBag);
		Oid.addOid(theCertBag);
		Oid.addOid(theCrlBag);
		Oid.addOid(theSecretBag);
		Oid.addOid(theSafeContentsBag);
		// Also register some known additional extensions
		X509.theAuthorityKeyIdentifier.getString();
		OCSP.theNoCheck.getString();
		Etsi.theEtsiQcsQcCompliance.getString();
		Sigi.theAdditionalInformation.getString();
	}

/**
 * These defaults are used by the no-argument constructor, and by Pfx when it is given null or
 * zero; the static block above does not read them.
 */
static public final AsnObjectIdentifier theEncryptAlgorithm = thePbeWithSha1And3KeyTripleDesCbc;
static public final AsnObjectIdentifier theHashAlgorithm = Oid.theSha1;
public static final int theIterationCount	= 8192;

public static void main( String[] args ) {
	Pkcs12Tool.main(args);
}

/**
 * myPublicSafe accumulates every bag opened by decodePfx, and myLocalKeyIds holds their local key
 * ids; decodePfx replaces both at the start of each call.
 */
SafeContents myPublicSafe;
AsnObjectIdentifier myEncryptAlg;
AsnObjectIdentifier myHashAlg;
int myIterations;
String myProviderName;
private Pfx myPfx;
/**
 * Ids are stored as ISO-8859-1 strings, which map each byte to one char, so bytes 0x01 0xFF become
 * a two-char string and equal byte arrays give one set entry.
 */
Set<String> myLocalKeyIds;
private SecureRandom mySecureRandom;
/**
 * When set, decodePfx prints the MAC, encryption and shrouding algorithms to standard output as it
 * goes.
 */
boolean myPrintInfo;

public Pkcs12() {
	this(theEncryptAlgorithm,theHashAlgorithm,theIterationCount,null,null);
}
/**
 * Arguments are stored as given; null algorithms or a zero count are replaced with defaults only
 * inside Pfx.
 */
public Pkcs12( AsnObjectIdentifier encryptAlg, AsnObjectIdentifier hashAlg,
				int iterations, SecureRandom secureRandom, String providerName ) {
	myEncryptAlg = encryptAlg;
	myHashAlg = hashAlg;
	myIterations = iterations;
	mySecureRandom = secureRandom;
	myProviderName = providerName;
	myPublicSafe = new SafeContents();
	myLocalKeyIds = new HashSet<String>();
}
/**
 * A null password skips MAC verification and opens only SafeContents that need no password. A
 * wrong password fails with SignatureException before any bag is read. The returned object is the
 * one held in myPublicSafe.
 */
public SafeContents decodePfx( byte[] encoded, String password )
	throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, SignatureException {

	myPfx = new Pfx(myEncryptAlg,myHashAlg,myIterations,mySecureRandom,myProviderName);
	myPfx.decode( new BerDecode(new ByteArrayInputStream(encoded)) );
	myPublicSafe = new SafeContents();
	myLocalKeyIds = new HashSet<String>();
	if (myPrintInfo) {
		printInfo(myPfx.getMacData());
	}
	if ( null != password) {
		boolean ok = myPfx.verifyMac(password);
		if (!ok) {
			throw new SignatureException("Bad password");
		}
	}
	AuthenticatedSafe authSafe = myPfx.getAuthenticatedSafe();
	if (myPrintInfo) {
		printInfo(authSafe);
	}
	for (int authIndex = 0; authIndex < authSafe.size(); authIndex++) {
		// A null result means the entry could not be opened; it is skipped and reported only when
		// a password was given.
		SafeContents safeContents = null != password ? authSafe.safeContentsAt(authIndex,password) :
			authSafe.safeContentsAt(authIndex);
		if (null == safeContents) {
			if (null != password) {
				// Only report if password was specified
				ContentInfo ci = authSafe.elementAt(authIndex);
				System.out.println("Unknown SafeContents." + authIndex + ": " + ci.getContentType());
			}
			continue;
		}
		if (myPrintInfo) {
			printInfo(safeContents);
		}
		if ( null != password) {
			// Shrouded key bags are swapped in place for plain key bags before the bags are
			// collected.
			myPfx.decryptKeyBags(safeContents,password);
		}
		myPublicSafe.addAll(safeContents);
		for (SafeBag safeBag : safeContents) {
			byte[] id = safeBag.getLocalKeyId();
			if (id != null) {
				myLocalKeyIds.add(new String(id,StandardCharsets.ISO_8859_1));
			}
		}
	}
	return myPublicSafe;
}
/**
 * Key bags in both sets are shrouded with the password, but only privateBags is added as an
 * encrypted SafeContents; publicBags goes in plain. Null or empty sets are left out, and the bags
 * passed in are modified in place. The MAC is generated last so it covers the final safe.
 */
public byte[] encodePfx( SafeContents publicBags, SafeContents privateBags, String password )
	throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {

	myPfx = new Pfx(myEncryptAlg,myHashAlg,myIterations,mySecureRandom,myProviderName);
	if ( null != publicBags && 0 != publicBags.size() ) {
		myPfx.encryptKeyBags(publicBags, password);
		myPfx.addSafeContents(publicBags);
	}
	if ( null != privateBags && 0 != privateBags.size() ) {
		myPfx.encryptKeyBags(privateBags, password);
		myPfx.addSafeContents(privateBags,password);
	}
	myPfx.generateMac(password);
	return myPfx.toByteArray();
}
public Pfx getPfx() {
	return myPfx;
}
private void printInfo( String type, AlgorithmId alg ) {
	AsnObjectIdentifier oid = alg.getOid();
	// For PBES2, the key derivation function and the encryption scheme are printed recursively on
	// lines prefixed with a dash; any other algorithm prints its identifier and parameter on one
	// line.
	if (Oid.thePBES2.equals(oid)) {
		System.out.println(String.format(Locale.ENGLISH,"%s %s",type,oid));
		Pbes2Params pbes2 = (Pbes2Params)alg.getParameter();
		printInfo("-",pbes2.getKeyDerivationFunc());
		printInfo("-",pbes2.getEncryptionScheme());
	} else {
		System.out.println(String.format(Locale.ENGLISH,"%s %s, %s",type,oid,alg.getParameter()));
	}
}
private void printInfo( MacData macData ) {
	if (macData != null) {
		System.out.println(String.format(Locale.ENGLISH,"MacData: %s, salt: %s, count: %s",
							macData.getMac().getAlgorithm().getOid(),
							HexConv.toHexString( macData.getSalt() ),
							macData.getIterations()));
	}
}
private void printInfo( AuthenticatedSafe authSafe ) {
	for (ContentInfo ci : authSafe ) {
		// Only EncryptedData entries carry an encryption algorithm, so plain data entries print
		// nothing.
		if ( Pkcs7.theEncryptedData.equals(ci.getContentType()) ) {
			printInfo("EncryptedData:",((EncryptedData)ci.getContent()).getEncryptedContentInfo().getAlgorithm());
		}
	}
}
private void printInfo( SafeContents safeContents ) {
	for (SafeBag bag : safeContents ) {
		// Only shrouded key bags carry an algorithm, so other bag types are skipped.
		if (thePkcs8ShroudedKeyBag.equals(bag.getId())) {
			printInfo("ShroudedKeyBag:",((EncryptedPrivateKeyInfo)bag.getBagValue()).getAlgorithm());
		}
	}
}
}
