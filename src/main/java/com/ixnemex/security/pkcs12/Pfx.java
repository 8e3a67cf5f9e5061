/*
 * Builds and parses a PKCS#12 PFX: a SEQUENCE of version, a data ContentInfo wrapping the encoded
 * AuthenticatedSafe, and optional MacData. To write one, callers add SafeContents (plain or
 * password-encrypted), may shroud key bags, and then call generateMac before encoding. generateMac
 * freezes the current safe bytes into the ContentInfo and computes the HMAC over them. To read
 * one, decode fills version, ContentInfo and MacData, and then parses the AuthenticatedSafe from
 * the content bytes; verifyMac recomputes the HMAC over those same bytes.
 */
package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs.PrivateKeyInfo;
import com.ixnemex.security.pkcs7.ContentInfo;
import com.ixnemex.security.pkcs7.Pkcs7;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.BerDecode;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.DigestInfo;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pfx extends AsnObject implements Cloneable {

	/**
	 * Written when no version was decoded, and reported by getVersion in that case.
	 */
	static public final int theVersion = 3;
	private AsnEnumInteger myVersion;
	private ContentInfo myContentInfo;
	private MacData myMacData;
	private AuthenticatedSafe myAuthSafe;
	private AsnObjectIdentifier myEncryptAlg;
	private AsnObjectIdentifier myHashAlg;
	private int myIterations;
	private String myProviderName;
	private SecureRandom mySecureRandom;

public Pfx() {
	this(null,null,0,null,null);
}
/**
 * Null algorithms and a zero count fall back to the Pkcs12 defaults, so iterations 0 becomes
 * Pkcs12.theIterationCount (8192). The AuthenticatedSafe is created here so that decodeInner has
 * one to fill.
 */
public Pfx( AsnObjectIdentifier encryptAlg, AsnObjectIdentifier hashAlg,
				int iterations, SecureRandom secureRandom, String providerName ) {
	super (Asn.theTagSequence);
	myEncryptAlg = encryptAlg != null ? encryptAlg : Pkcs12.theEncryptAlgorithm;
	myHashAlg = hashAlg != null ? hashAlg : Pkcs12.theHashAlgorithm;
	myIterations = iterations != 0 ? iterations : Pkcs12.theIterationCount;
	mySecureRandom = secureRandom;
	myProviderName = providerName;
	myAuthSafe = new AuthenticatedSafe(providerName);
}
public Pfx( DerDecode decoder ) throws AsnException {
	this(null,null,0,null,null);
	decode( decoder );
}
public void addSafeContents( SafeContents bags )
	throws AsnException {

	if (null == myAuthSafe) {
		myAuthSafe = new AuthenticatedSafe(myProviderName);
	}
	myAuthSafe.addSafeContents(bags);
}
public void addSafeContents( SafeContents bags, String password )
	throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {

	if (null == myAuthSafe) {
		myAuthSafe = new AuthenticatedSafe(myProviderName);
	}
	// The algorithm is built from myEncryptAlg and myIterations at call time, so
	// setEncryptAlgorithm or setIterations only affect bags added afterwards.
	AlgorithmId alg = getEncryptAlgorithm();
	myAuthSafe.addSafeContents(bags,alg,password,mySecureRandom);
}
@Override
public void decodeInner( DerDecode decoder ) throws AsnException {
	myVersion =	new AsnEnumInteger( decoder );
	myContentInfo =	new ContentInfo( decoder );
	// MacData is read only when the decoder reports a nonzero tag; otherwise myMacData keeps its
	// prior value, which is null on a fresh instance.
	if (0 != decoder.tag() ) {
		// Optional
		myMacData = new MacData( decoder );
	}
	// This check runs only after all three fields have been read.
	if (!myContentInfo.getContentType().equals( Pkcs7.theData ) ) {
		throw new AsnException("Only password integrity mode supported");
	}
	// Decode the authenticated safe from the content bytes
	myAuthSafe.decode( new BerDecode( myContentInfo.getContent().getValue() ) );
}
public void decryptKeyBags( SafeContents bags, String password )
	throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {

	for (int i = 0; i < bags.size(); i++) {
		SafeBag bag = bags.bagAt(i);
		PrivateKeyInfo key = bag.getKeyBag(password,myProviderName);
		if (null != key) {
			// Though this seems pointless, it actually swaps to the plain key bag
			// if the content was encrypted.
			bag.setKeyBag(key);
		}
	}
}
@Override
public int encodeInner( DerEncode encoder ) throws AsnException {
	// Version and ContentInfo are created lazily, so an instance that never ran generateMac still
	// encodes its current safe, but without MacData unless one was set.
	if (null == myVersion) {
		myVersion = new AsnEnumInteger(theVersion);
	}
	if (null == myContentInfo) {
		myContentInfo = new ContentInfo(Pkcs7.theData,new AsnOctetString(myAuthSafe.toByteArray()));
	}
	int l = myVersion.encode(encoder);
	l += myContentInfo.encode(encoder);
	if (myMacData != null) {
		l += myMacData.encode(encoder);
	}
	return l;
}
public void encryptKeyBags( SafeContents bags, String password )
	throws AsnException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException {

	for (int i = 0; i < bags.size(); i++) {
		SafeBag bag = bags.bagAt(i);
		PrivateKeyInfo key = bag.getKeyBag();
		if (null != key) {
			AlgorithmId alg = getEncryptAlgorithm();
			bag.setKeyBag(key,alg,password,mySecureRandom,myProviderName);
		}
	}
}
/**
 * Returns the HMAC value itself, not a key. The key comes from Pbe over the password, the salt and
 * the MacData iteration count, and the MAC is taken over the ContentInfo content bytes, so
 * myContentInfo must already be set. A missing salt is filled with random bytes of the MAC length
 * and stored back into macData. An InvalidKeyException is rethrown as NoSuchAlgorithmException.
 */
private byte[] deriveMacKey( MacData macData, String password ) throws NoSuchAlgorithmException {

	String hashName = macData.getMac().getAlgorithm().getOid().getName();
	Mac m = Mac.getInstance( getHmacAlgName(hashName) );
	byte[] salt = macData.getSalt();
	if (salt == null) {
		salt = new byte[m.getMacLength()];
		nextRandomBytes(salt);
		macData.setSalt(salt);
	}
	Pbe pbe = new Pbe( hashName, password, salt, macData.getIterations() );
	SecretKeySpec keySpec = new SecretKeySpec(pbe.deriveMacKey(),"MAC");
	try {
		m.init(keySpec);
	} catch (InvalidKeyException e) {
		throw new NoSuchAlgorithmException(e.getMessage());
	}
	return m.doFinal(myContentInfo.getContent().getValue());
}
public void generateMac( String password )
	throws AsnException, NoSuchAlgorithmException {

	// The ContentInfo is rebuilt from the safe here so the MAC covers exactly the bytes that
	// encodeInner will write.
	myContentInfo = new ContentInfo( Pkcs7.theData, new AsnOctetString( myAuthSafe.toByteArray() ) );
	MacData macData = new MacData( new DigestInfo( new AlgorithmId( myHashAlg ), null ), null, myIterations );
	byte[] macValue = deriveMacKey(macData, password);
	macData.getMac().setDigest(new AsnOctetString(macValue));
	myMacData = macData;
}
public AuthenticatedSafe getAuthenticatedSafe() throws AsnException {
	return myAuthSafe;
}
private AlgorithmId getEncryptAlgorithm() {
	return Pkcs12Crypto.getEncryptAlgorithm(myEncryptAlg,myIterations);
}
/**
 * A name without the SHA3- prefix loses its hyphens, so SHA-256 becomes HmacSHA256, while SHA3-256
 * becomes HmacSHA3-256.
 */
private String getHmacAlgName( String hashAlgorithm ) {
	if  (!hashAlgorithm.startsWith("SHA3-") ) {
		// To accommodate the SHA3 alg names
		hashAlgorithm = hashAlgorithm.replace("-","");
	}
	return "Hmac" + hashAlgorithm;
}
public MacData getMacData() {
	return myMacData;
}
public int getVersion() {
	return null == myVersion ? theVersion : myVersion.getInt();
}
private void nextRandomBytes( byte[] bytes ) {
	if (mySecureRandom != null) {
		mySecureRandom.nextBytes(bytes);
	} else {
		new SecureRandom().nextBytes(bytes);
	}
}
public void setEncryptAlgorithm( AsnObjectIdentifier encryptAlg ) {
	myEncryptAlg = encryptAlg;
}
public void setAuthenticatedSafe( AuthenticatedSafe authSafe ) throws AsnException {
	// Clearing the ContentInfo makes the next encode rebuild it from the new safe instead of
	// writing stale bytes.
	myContentInfo = null;
	myAuthSafe = authSafe;
}
public void setIterations( int iterations ) {
	myIterations = iterations;
}
public void setMacData( MacData macData ) {
	myMacData = macData;
}
@Override
public String toString() {
	String s = null;
	s = "Version=" + myVersion + "\nAuthSafe= " + myAuthSafe + "\nMac= " + myMacData;
	return s;
}
public boolean verifyMac( String password ) throws NoSuchAlgorithmException {

	// Only a missing MacData throws; a wrong password or altered content yields false.
	if (null == myMacData) {
		throw new NoSuchAlgorithmException("No macData present");
	}
	byte[] macValue = deriveMacKey(myMacData, password);
	return myMacData.getMac().getDigest().equals(new AsnOctetString(macValue));
}
}
