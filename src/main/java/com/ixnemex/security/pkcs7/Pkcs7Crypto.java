/*
 * Holds a fixed set of content-encryption algorithm descriptors, each pairing an OID with a JCA
 * transformation and a key length in bytes. It uses them to make random content keys, to wrap and
 * unwrap those keys with a recipient's public or private key, and to build ready-initialised
 * content ciphers. Callers first resolve a descriptor with of() from an AlgorithmId, then use its
 * instance methods; the static key-wrapping and digest helpers need no descriptor. Both
 * key-wrapping directions turn the key-encryption AlgorithmId into a cipher name and an optional
 * OAEP spec through the same two helpers, so wrap and unwrap stay consistent.
 */
package com.ixnemex.security.pkcs7;

import com.ixnemex.security.JcaAlgorithmNameLookUp;
import com.ixnemex.security.pkcs1.RsaEsOaepParams;
import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.provider.PrivateKeyImpl;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class wraps the key used to encrypt/decrypt messages and the
 * AlgorithmIdentifier used for it. It can be used as a factory to create
 * new content encryption keys and to decrypt and encrypt a key.
 *
 */
public class Pkcs7Crypto {
	
	/**
	 * JCA key algorithm name given to SecretKeySpec, cut from the transformation before its first
	 * slash, so "DESede/CBC/Pkcs5Padding" gives "DESede" while "RC4", having no slash, stays
	 * whole.
	 */
	protected String myAlgName;
	protected AsnObjectIdentifier myOid;
	protected String myCipherName;
	/**
	 * Key length in bytes and the size of keys from createKey; the RC2 descriptors use 16, 8 and
	 * 5.
	 */
	protected int myKeyLength;
	
	/**
	 * Fallback transformations used by getCipherAlgorithmName when the lookup table has no name
	 * for an rsaEncryption or RSAES-OAEP AlgorithmId.
	 */
	protected static final String theRsaCipher = "RSA/ECB/PKCS1Padding";
	protected static final String theRsaOaep = "RSA/ECB/OAEPPadding";
	
	/** All our supported algorithms */
	protected static final Pkcs7Crypto theAlgAes128Cbc = new Pkcs7Crypto(Pkcs7.theAes128Cbc, "AES/CBC/Pkcs5Padding", 16);
	protected static final Pkcs7Crypto theAlgAes192Cbc = new Pkcs7Crypto(Pkcs7.theAes192Cbc, "AES/CBC/Pkcs5Padding", 24);
	protected static final Pkcs7Crypto theAlgAes256Cbc = new Pkcs7Crypto(Pkcs7.theAes256Cbc, "AES/CBC/Pkcs5Padding", 32);
	protected static final Pkcs7Crypto theAlg3DesCbc = new Pkcs7Crypto(Pkcs7.theDesEde3Cbc, "DESede/CBC/Pkcs5Padding", 24);
	protected static final Pkcs7Crypto theAlgRc2Cbc128 = new Pkcs7Crypto(Pkcs7.theRc2Cbc, "RC2/CBC/Pkcs5Padding", 16);
	/**
	 * The three RC2 descriptors share one OID, so they stay out of theAlgMap and of() picks one
	 * from the RC2 parameter version instead.
	 */
	protected static final Pkcs7Crypto theAlgRc2Cbc64 = new Pkcs7Crypto(Pkcs7.theRc2Cbc, "RC2/CBC/Pkcs5Padding", 8);
	protected static final Pkcs7Crypto theAlgRc2Cbc40 = new Pkcs7Crypto(Pkcs7.theRc2Cbc, "RC2/CBC/Pkcs5Padding", 5);
	protected static final Pkcs7Crypto theAlgRc4 = new Pkcs7Crypto(Pkcs7.theRc4, "RC4", 16);
	protected static final Pkcs7Crypto theAlgDesCbc = new Pkcs7Crypto(Pkcs7.theOiwSecDesCbc, "DES/CBC/Pkcs5Padding", 8);
	
	/**
	 * Maps each non-RC2 OID to its single shared descriptor; filled once in the static block and
	 * only read afterwards.
	 */
	protected static final Map<AsnObjectIdentifier,Pkcs7Crypto> theAlgMap = new HashMap<AsnObjectIdentifier,Pkcs7Crypto>();

	static {
		theAlgMap.put(theAlgAes128Cbc.myOid, theAlgAes128Cbc);
		theAlgMap.put(theAlgAes192Cbc.myOid, theAlgAes192Cbc);
		theAlgMap.put(theAlgAes256Cbc.myOid, theAlgAes256Cbc);
		theAlgMap.put(theAlg3DesCbc.myOid, theAlg3DesCbc);
		theAlgMap.put(theAlgRc4.myOid, theAlgRc4);
		theAlgMap.put(theAlgDesCbc.myOid, theAlgDesCbc);
	}
	
	private Pkcs7Crypto(AsnObjectIdentifier oid, String cipherName, int keyLength) {
		myOid = oid;
		myCipherName = cipherName;
		myKeyLength = keyLength;
		myAlgName = cipherName;
		int i = cipherName.indexOf('/');
		if (i > 0) myAlgName = cipherName.substring(0, i);
	} 

	/** Creates a random key to be used to encrypt/decrypt the content */
	public SecretKey createKey() {
		// Filled from a fresh SecureRandom, e.g. 24 random bytes for DESede or 5 for 40-bit RC2.
		byte[] key = new byte[myKeyLength];
		new SecureRandom().nextBytes(key);
		return new SecretKeySpec(key, myAlgName);
	}
	
	/** Retrieve the key from the digital envelope */
	public SecretKey decryptKey(AlgorithmId keyEncrAlg, byte[] encryptedKey, PrivateKey wrappingKey, String provider) throws 
	NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// id2: wrappingKey는 id2 프로바이더가 있을 경우만 사용됨 따라서,
		// wrappingKey가 PrivateKeyImpl 클래스 선언이 붙으면 id2 프로바이더로 인식 강제
		if (ID2.hasAddedId2Provider() && wrappingKey instanceof PrivateKeyImpl) {
			// Replaces whatever provider the caller passed, including null.
			provider = "iD2";
		}

		String alg = getCipherAlgorithmName(keyEncrAlg);
		// Null except for RSAES-OAEP carrying parameters, so init usually gets a null spec.
		AlgorithmParameterSpec params = getAlgorithmParameterSpec(keyEncrAlg);
		Cipher c;
		if (provider != null) {
			c = Cipher.getInstance(alg, provider);
		}
		else {
			c = Cipher.getInstance(alg);
		}
		c.init(Cipher.DECRYPT_MODE, wrappingKey, params);
		byte[] key = c.doFinal(encryptedKey);
		return new SecretKeySpec(key, myAlgName);
	}

	/** Decrypt the key when it was encrypted with a RSA key */
	public SecretKey decryptKey(byte[] encryptedKey, PrivateKey wrappingKey, String provider) 
	throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		String alg = wrappingKey.getAlgorithm();
		// Only RSA private keys are accepted; any other key algorithm is reported as
		// NoSuchAlgorithmException carrying its name.
		if (!alg.equals("RSA")) throw new NoSuchAlgorithmException(alg);
		// Assumes PKCS#1 v1.5 rsaEncryption, which getCipherAlgorithmName turns into
		// RSA/ECB/PKCS1Padding unless the lookup table names it otherwise.
		AlgorithmId algId = AlgorithmId.theRsaEncryption;
		return decryptKey(algId, encryptedKey, wrappingKey, provider);
	}
	
	/** Encrypts this key using the Public key extracted from the certificate */
	static public byte[] encryptKey(SecretKey key, AlgorithmId keyEncrAlg, X509Certificate cert, String provider) throws
	NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		PublicKey wrappingKey = cert.getPublicKey();
		String alg = getCipherAlgorithmName(keyEncrAlg);
		AlgorithmParameterSpec params = getAlgorithmParameterSpec(keyEncrAlg);
		Cipher c;
		if (provider != null) {
			c = Cipher.getInstance(alg, provider);
		}
		else {
			c = Cipher.getInstance(alg);
		}
		c.init(Cipher.ENCRYPT_MODE, wrappingKey, params);
		// Wraps the raw encoded key bytes; decryptKey with the matching private key and the same
		// AlgorithmId feeds these bytes back to doFinal.
		return c.doFinal(key.getEncoded());
	}

	
	/** Given that the key encryption algorithm in Pkcs7 is the OID of for example RSAES-OAEP, then
	 * we need to be able to find the cipher algorithm name that was originally java's from the OID
	 */
	static public String getCipherAlgorithmName(AlgorithmId algId) {
		// The shared name table wins; the RSA fallbacks and the OID's own name are used only when
		// it returns null.
		String alg = JcaAlgorithmNameLookUp.getCipherAlgorithmName(algId);
		if (alg == null) {
			AsnObjectIdentifier oid = algId.getOid();
			if (Oid.theRsaEncryption.equals(oid)) {
				alg = theRsaCipher;
			}
			else if (Oid.theRsaEsOaep.equals(oid)) {
				alg = theRsaOaep;
			}
			else {
				// Any other OID is passed through by its name, so Cipher.getInstance throws
				// NoSuchAlgorithmException if no provider knows that name.
				alg = oid.getName();
			}
		}
		return alg;
	}

	
	/**
	 * Returns an OAEP spec only when the OID is RSAES-OAEP and a parameter is present, treating
	 * that parameter as RsaEsOaepParams; every other case gives null.
	 */
	private static AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmId keyEncrAlg) {
		AlgorithmParameterSpec params = null;
		if (Oid.theRsaEsOaep.equals(keyEncrAlg.getOid()) && keyEncrAlg.getParameter() != null) {
			RsaEsOaepParams oaep = (RsaEsOaepParams)keyEncrAlg.getParameter();
			params = oaep.getOaepParameterSpec();
		}
		return params;
	}


	/**
	 * Builds a cipher ready to decrypt content, reading the IV and, for RC2, the effective key
	 * bits from the given AlgorithmId's parameter, which must match what getEncryptCipher stored.
	 */
	public Cipher getDecryptCipher(AlgorithmId alg, SecretKey key, String provider) 
	throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidAlgorithmParameterException, InvalidKeyException {		
		Cipher c;
		if (provider != null) {
			c = Cipher.getInstance(myCipherName, provider);
		}
		else {
			c = Cipher.getInstance(myCipherName);
		}
		AlgorithmParameterSpec algSpec = null;
		// Only CBC transformations take an IV; RC4 has none and is initialised with a null spec.
		if (myCipherName.indexOf("/CBC")>0) {
			AsnObject param = alg.getParameter();
			// Reference comparison works because every RC2 descriptor was built with the
			// Pkcs7.theRc2Cbc object itself.
			if (myOid == Pkcs7.theRc2Cbc) {
				Rc2CbcParameter rc2p = (Rc2CbcParameter)param;
				algSpec = new RC2ParameterSpec(rc2p.getEffectiveKeyBits(), rc2p.getIv());
			}
			else {
				// For AES, DES and DESede the parameter is the IV as an octet string.
				algSpec = new IvParameterSpec(param.getValue());
			}
		}
		c.init(Cipher.DECRYPT_MODE, key, algSpec);
		return c;
	}

	/**
	 * Builds a cipher ready to encrypt content and writes this descriptor's OID and, for CBC
	 * modes, a fresh random IV into the given AlgorithmId so it can be encoded with the
	 * ciphertext; alg is changed in place.
	 */
	public Cipher getEncryptCipher(AlgorithmId alg, SecretKey key, String provider) 
	throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidAlgorithmParameterException, InvalidKeyException {		
		Cipher c;
		if (provider != null) {
			c = Cipher.getInstance(myCipherName, provider);
		}
		else {
			c = Cipher.getInstance(myCipherName);
		}
		AlgorithmParameterSpec algSpec = null;
		alg.setOid(myOid);
		if (myCipherName.indexOf("/CBC")>0) {
			// IV length follows the cipher's block size, e.g. 16 bytes for AES and 8 for DES,
			// DESede and RC2.
			byte[] iv = new byte[c.getBlockSize()];
			new SecureRandom().nextBytes(iv);
			if (myOid == Pkcs7.theRc2Cbc) {
				Rc2CbcParameter param = (Rc2CbcParameter)alg.getParameter();
				// Used when alg has no RC2 parameter; the new parameter's version 58 equals
				// Rc2CbcParameter.theKeySize128, which getEffectiveKeyBits maps back to 128, so
				// both sides agree.
				int effectiveKeyBits = 128;
				if (null != param) {
					// An existing parameter keeps its version and only gets the new IV, so its
					// effective key bits drive the spec.
					param.setIv(iv);
					effectiveKeyBits = param.getEffectiveKeyBits();
				}
				else {
					alg.setParameter(new Rc2CbcParameter(58, iv));
				}
				algSpec = new RC2ParameterSpec(effectiveKeyBits, iv);
			}
			else {
				// Replaces any previous parameter with the IV octet string that getDecryptCipher
				// reads back.
				alg.setParameter(new AsnOctetString(iv));
				algSpec = new IvParameterSpec(iv);
			}
		}
		c.init(Cipher.ENCRYPT_MODE, key, algSpec);
		return c;
	}
	

	/**
	 * One-shot digest of the whole message with the named algorithm, e.g. "SHA-256".
	 */
	public static byte[] messageDigest(String digestAlgorithmName, byte[] msg) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(digestAlgorithmName);
		md.update(msg);
		return md.digest();
	}
	

	/** Returns one of the instances for the particular algorithm OID */
	public static Pkcs7Crypto of(AlgorithmId alg) throws NoSuchAlgorithmException {
		AsnObjectIdentifier oid = alg.getOid();
		// Non-RC2 OIDs resolve straight from the map; RC2 falls through because it has no entry.
		Pkcs7Crypto info = theAlgMap.get(oid);
		if (info != null) return info;
		// A missing RC2 parameter means 128-bit; otherwise the version picks the key size, e.g.
		// version theKeySize64 gives the 8-byte descriptor.
		if (oid.equals(Pkcs7.theRc2Cbc)) {
			AsnObject param = alg.getParameter();
			if (null == param) {
				info = theAlgRc2Cbc128;
			}
			else if (param instanceof Rc2CbcParameter) {
				int version = ((Rc2CbcParameter)param).getVersion();
				switch (version) {
				case Rc2CbcParameter.theKeySize128: 
					info = theAlgRc2Cbc128;
					break;
				case Rc2CbcParameter.theKeySize64:
					info = theAlgRc2Cbc64;
					break;
				case Rc2CbcParameter.theKeySize40:
					info = theAlgRc2Cbc40;
					break;
				}				
			}
			// Reached for an RC2 parameter of another class or with an unknown version.
			if (null == info) {
				throw new NoSuchAlgorithmException("Invalid parameter for " + oid);
			}
		}
		// Any OID that is neither mapped nor RC2 ends here.
		if (null == info) {
			throw new NoSuchAlgorithmException("Unsupported algorithm: " + oid);
		}
		return info;
	}
	

}
