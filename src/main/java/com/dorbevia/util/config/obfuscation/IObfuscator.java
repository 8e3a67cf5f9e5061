package com.dorbevia.util.config.obfuscation;

/**
 * Interface for code that deals with the encryption
 */
public interface IObfuscator {

	/**
	 * @param value
	 * @return {@link String} with the value encrypted 
	 */
	public String obfuscate(String value) throws ObfuscatorException;

	/**
	 * Decrypt the given value
	 * 
	 * @param value
	 * @return {@link String} with the value decrypted
	 */
	public String deobfuscate(String value) throws ObfuscatorException;
	
}
