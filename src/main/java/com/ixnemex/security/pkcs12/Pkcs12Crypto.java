package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs.Pbes2Params;
import com.ixnemex.security.pkcs.Pbkdf2Params;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption for PKCS#12: the PKCS#12 PBE algorithms (keys and IV-s derived
 * by Pbe from SHA-1) and PBES2 with PBKDF2 and AES-CBC.
 *
 */
public class Pkcs12Crypto {

	protected String myCipherName;
	protected int myKeyLength;
	protected int myIvLength;

	/** Salt lengths for new PKCS#12 PBE and PBKDF2 parameters */
	protected static final int thePbeSaltLength = 8;
	protected static final int thePbkdf2SaltLength = 16;
	/** PRF for new PBES2 parameters */
	protected static final AsnObjectIdentifier thePbkdf2Prf = Oid.theHmacSha256;

	/** The PKCS#12 PBE algorithms, and the AES algorithms of PBES2 */
	protected static final Map<AsnObjectIdentifier,Pkcs12Crypto> theAlgMap = new HashMap<AsnObjectIdentifier,Pkcs12Crypto>();

	static {
		theAlgMap.put(Pkcs12.thePbeWithSha1And128BitRc4, new Pkcs12Crypto("ARCFOUR", 16, 0));
		theAlgMap.put(Pkcs12.thePbeWithSha1And40BitRc4, new Pkcs12Crypto("ARCFOUR", 5, 0));
		theAlgMap.put(Pkcs12.thePbeWithSha1And3KeyTripleDesCbc, new Pkcs12Crypto("DESede/CBC/PKCS5Padding", 24, 8));
		theAlgMap.put(Pkcs12.thePbeWithSha1And2KeyTripleDesCbc, new Pkcs12Crypto("DESede/CBC/PKCS5Padding", 16, 8));
		theAlgMap.put(Pkcs12.thePbeWithSha1And128BitRc2Cbc, new Pkcs12Crypto("RC2/CBC/PKCS5Padding", 16, 8));
		theAlgMap.put(Pkcs12.thePbeWithSha1And40BitRc2Cbc, new Pkcs12Crypto("RC2/CBC/PKCS5Padding", 5, 8));
		theAlgMap.put(Oid.theAes128_CBC_PAD, new Pkcs12Crypto("AES/CBC/PKCS5Padding", 16, 16));
		theAlgMap.put(Oid.theAes192_CBC_PAD, new Pkcs12Crypto("AES/CBC/PKCS5Padding", 24, 16));
		theAlgMap.put(Oid.theAes256_CBC_PAD, new Pkcs12Crypto("AES/CBC/PKCS5Padding", 32, 16));
	}

	private Pkcs12Crypto(String cipherName, int keyLength, int ivLength) {
		myCipherName = cipherName;
		myKeyLength = keyLength;
		myIvLength = ivLength;
	}

	/**
	 * Create the algorithm identifier for encrypting with the given algorithm. The salt (and
	 * IV) are left out; getEncryptCipher fills them in.
	 *
	 * @param encryptAlg	A PKCS#12 PBE algorithm, or an AES algorithm to use with PBES2
	 * @param iterations	Number of iterations
	 * @return	The algorithm identifier
	 */
	public static AlgorithmId getEncryptAlgorithm(AsnObjectIdentifier encryptAlg, int iterations) {
		if (Oid.theAes128_CBC_PAD.equals(encryptAlg) || Oid.theAes192_CBC_PAD.equals(encryptAlg)
				|| Oid.theAes256_CBC_PAD.equals(encryptAlg)) {
			AlgorithmId kdf = new AlgorithmId(Oid.thePBKDF2, new Pbkdf2Params(null, iterations, 0, thePbkdf2Prf));
			return new AlgorithmId(Oid.thePBES2, new Pbes2Params(kdf, new AlgorithmId(encryptAlg)));
		}
		return new AlgorithmId(encryptAlg, new PbeParameter(null, iterations));
	}

	/**
	 * Create a cipher for decryption with the algorithm and parameters given.
	 *
	 * @param alg	The algorithm identifier stored with the encrypted data
	 * @param password	Password
	 * @param providerName	Name of a Security Provider or null for default provider
	 * @return	The initialized cipher
	 * @throws NoSuchAlgorithmException if the algorithm is not available or the parameters are wrong
	 */
	public static Cipher getDecryptCipher(AlgorithmId alg, String password, String providerName)
		throws NoSuchAlgorithmException {
		return getCipher(Cipher.DECRYPT_MODE, alg, password, providerName);
	}

	/**
	 * Create a cipher for encryption. A fresh salt (and IV) is put in the algorithm identifier,
	 * which must be stored beside the encrypted data.
	 *
	 * @param alg	The algorithm identifier from getEncryptAlgorithm
	 * @param password	Password
	 * @param secureRandom	Random number generator for the salt and IV, or null
	 * @param providerName	Name of a Security Provider or null for default provider
	 * @return	The initialized cipher
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 */
	public static Cipher getEncryptCipher(AlgorithmId alg, String password, SecureRandom secureRandom,
					String providerName) throws NoSuchAlgorithmException {
		SecureRandom random = (null != secureRandom) ? secureRandom : new SecureRandom();
		if (alg.getParameter() instanceof Pbes2Params) {
			Pbes2Params pbes2 = (Pbes2Params)alg.getParameter();
			byte[] salt = new byte[thePbkdf2SaltLength];
			random.nextBytes(salt);
			((Pbkdf2Params)pbes2.getKeyDerivationFunc().getParameter()).setSalt(salt);
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			pbes2.getEncryptionScheme().setParameter(new AsnOctetString(iv));
		} else if (alg.getParameter() instanceof PbeParameter) {
			byte[] salt = new byte[thePbeSaltLength];
			random.nextBytes(salt);
			((PbeParameter)alg.getParameter()).setSalt(salt);
		}
		return getCipher(Cipher.ENCRYPT_MODE, alg, password, providerName);
	}

	private static Cipher getCipher(int mode, AlgorithmId alg, String password, String providerName)
		throws NoSuchAlgorithmException {
		try {
			if (Oid.thePBES2.equals(alg.getOid())) {
				// PBKDF2 with the PRF given derives the AES key, which works for every AES key
				// length and keeps the password as UTF-8.
				Pbes2Params pbes2 = (Pbes2Params)alg.getParameter();
				Pbkdf2Params kdf = (Pbkdf2Params)pbes2.getKeyDerivationFunc().getParameter();
				AlgorithmId scheme = pbes2.getEncryptionScheme();
				Pkcs12Crypto crypto = theAlgMap.get(scheme.getOid());
				if (null == crypto || !Oid.thePBKDF2.equals(pbes2.getKeyDerivationFunc().getOid())) {
					throw new NoSuchAlgorithmException("Unsupported PBES2 algorithm: " + pbes2);
				}
				String kdfName = "PBKDF2With" + kdf.getPrfOid().getName();
				SecretKeyFactory skf = (null != providerName) ? SecretKeyFactory.getInstance(kdfName, providerName) :
					SecretKeyFactory.getInstance(kdfName);
				byte[] key = skf.generateSecret(new PBEKeySpec(password.toCharArray(), kdf.getSalt(),
					kdf.getIterationCount(), 8 * crypto.myKeyLength)).getEncoded();
				Cipher cipher = getInstance(crypto.myCipherName, providerName);
				cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(scheme.getParameter().getValue()));
				return cipher;
			}
			Pkcs12Crypto crypto = theAlgMap.get(alg.getOid());
			if (null == crypto || !(alg.getParameter() instanceof PbeParameter)) {
				throw new NoSuchAlgorithmException("Unsupported encryption algorithm: " + alg.getOid());
			}
			PbeParameter param = (PbeParameter)alg.getParameter();
			Pbe pbe = new Pbe("SHA-1", password, param.getSalt(), param.getIterations());
			byte[] key = pbe.derive(crypto.myKeyLength, Pbe.theCipherKeyId);
			if (key.length == 16 && crypto.myCipherName.startsWith("DESede")) {
				// Two key triple DES: K1 K2 K1
				byte[] key3 = new byte[24];
				System.arraycopy(key, 0, key3, 0, 16);
				System.arraycopy(key, 0, key3, 16, 8);
				key = key3;
			}
			String keyAlg = crypto.myCipherName.split("/")[0];
			Cipher cipher = getInstance(crypto.myCipherName, providerName);
			if (0 == crypto.myIvLength) {
				cipher.init(mode, new SecretKeySpec(key, keyAlg));
			} else {
				byte[] iv = pbe.derive(crypto.myIvLength, Pbe.theCipherIvId);
				AlgorithmParameterSpec spec = "RC2".equals(keyAlg) ? new RC2ParameterSpec(8 * key.length, iv) :
					new IvParameterSpec(iv);
				cipher.init(mode, new SecretKeySpec(key, keyAlg), spec);
			}
			return cipher;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			// Wrong parameters or keys are reported as an unusable algorithm.
			throw new NoSuchAlgorithmException(e.toString(), e);
		}
	}

	private static Cipher getInstance(String name, String providerName) throws GeneralSecurityException {
		return (null != providerName) ? Cipher.getInstance(name, providerName) : Cipher.getInstance(name);
	}
}
