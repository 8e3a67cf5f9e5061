package com.dorbevia.util.config.obfuscation;

import com.ixnemex.util.conv.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Class to obfuscate and de-obfuscate strings
 * <P>
 * Uses Password based encryption with a static value as the password
 */
public class PBEObfuscator implements IObfuscator {

	/**
	 * Constants
	 */
	private static final String algorithm = "PBEWithSHA1AndDESede";
	private static final String mode = "CBC";
	private static final String padding = "Pkcs5Padding";
	private static final String transformation = algorithm + "/" + mode + "/" + padding;
	private static final String jceProvider = "SunJCE";

	private static final Charset encodingCharset = StandardCharsets.UTF_8;

	/**
	 * Variables for key management
	 */
	private static final int maxIterations = 2048;
	private static final int minIterations = 1024;
	private byte[] salt = new byte[8];
	private int iterationCount = -1;
	private byte[] bogus;
	private boolean dataReadFromFile;

	/**
	 * File holding the salt and the iteration count
	 */
	private File seedFile;

	/**
	 * The seed for building the cypher is the given class name
	 */
	private String myClassLoaderName = "com.dorbevia.config.class.loader.impl";

	/**
	 * Encryption Keys
	 */
	private SecretKey pbeKey;
	private PBEParameterSpec pbeSpec;

	/**
	 * @param seedFile file holding the encryption parameters
	 */
	public PBEObfuscator(File seedFile) {
		this.seedFile = seedFile;
	}

	/**
	 * Build the keys needed for encryption and decryption
	 * 
	 * @throws Exception
	 */
	private synchronized void init() throws Exception {
		if (!readParamtersFromFile()) {
			createParamters();
			saveParamters();
		}

		if (pbeKey == null) {
			// Obtain the secret key and parameter spec
			/* Create PBE parameter set */
			PBEKeySpec pbeKeySpec = new PBEKeySpec(myClassLoaderName.toCharArray(), salt, iterationCount);
			/* Convert PBE Key to SecretKey */
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
			pbeSpec = new PBEParameterSpec(salt, iterationCount);
			pbeKey = keyFac.generateSecret(pbeKeySpec);
		}
	}

	/**
	 * Reads the parameters from the seed file
	 * 
	 * @return true if the data has been read successfully from the file
	 * @throws IOException
	 */
	private boolean readParamtersFromFile() throws IOException {
		if (!dataReadFromFile && seedFile.exists() && seedFile.length() > 0) {
			try (DataInputStream dis = new DataInputStream(new FileInputStream(seedFile));) {
				dis.read(salt);
				iterationCount = dis.readInt();
				if (iterationCount < minIterations || iterationCount > maxIterations) {
					throw new IllegalArgumentException("iterationCount is wrong");
				}
				dataReadFromFile = true;
			}
		}

		return dataReadFromFile;
	}

	/**
	 * Initializes the parameters used in the PBE encoding
	 */
	private void createParamters() {
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(salt);
		iterationCount = rand.nextInt(minIterations + 1) + minIterations;
		bogus = new byte[rand.nextInt(24) + 8];
		rand.nextBytes(bogus);
	}

	/**
	 * Saves the random parameters to the seedFile
	 * 
	 * @throws IOException
	 */
	private void saveParamters() throws IOException {
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(seedFile));) {
			dos.write(salt);
			dos.writeInt(iterationCount);
			dos.write(bogus);
		}
	}

	@Override
	/**
	 * Encrypts a string.
	 */
	public String obfuscate(String value) throws ObfuscatorException {
		try {
			init();

			/* Create PBE Cipher */
			Cipher pbeCipher = Cipher.getInstance(transformation, jceProvider);

			/* Encrypt and Encode the data */
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec);
			byte[] encryptedData = pbeCipher.doFinal(value.getBytes(encodingCharset));
			return new String(Base64.encode(encryptedData), encodingCharset);
		} catch (Exception e) {
			throw new ObfuscatorException("Could not obfuscate: " + value, e);
		}
	}

	@Override
	/**
	 * Decrypts a string.
	 */
	public String deobfuscate(String value) throws ObfuscatorException {
		try {
			init();

			/* Create PBE Cipher */
			Cipher pbeCipher = Cipher.getInstance(transformation, jceProvider);

			/* Decode and Decrypt the data */
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeSpec);
			byte[] base64Decoded = Base64.decode(value.getBytes(encodingCharset));
			byte[] dcryptedData = pbeCipher.doFinal(base64Decoded);
			return new String(dcryptedData, encodingCharset);
		} catch (Exception e) {
			throw new ObfuscatorException("Could not deobfuscate: " + value, e);
		}
	}

}
