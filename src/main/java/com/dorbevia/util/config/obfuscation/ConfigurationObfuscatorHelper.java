/*
 * Encrypts the configuration file's marked values in place, then decrypts them in the loaded
 * configuration tree. The key parameters are kept in a seed file beside the configuration file.
 */
package com.dorbevia.util.config.obfuscation;

import com.ixnemex.util.config.tree.ConfigFile;
import com.dorbevia.util.config.UnicodeReader;
import com.dorbevia.util.config.UnicodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Class with common functions
 */
public class ConfigurationObfuscatorHelper {
	/**
	 * Obfuscates the configuration file in place, using a seed file next to it, then deobfuscates the
	 * values in the loaded configuration.
	 */
	public static void doObfuscation(File file, ConfigFile config) 
			throws FileNotFoundException, IOException, ObfuscatorException, UnsupportedEncodingException {
		ConfigurationObfuscator configurationObfuscator = new ConfigurationObfuscator(config.getNode(),
				new PBEObfuscator(new File(file.getAbsolutePath() + ".seed")));

		UnicodeReader reader = new UnicodeReader(new FileInputStream(file), "ISO-8859-1");
		
		if (configurationObfuscator.obfuscate(reader)) {
			Writer writer = null;
			try {
				// Opening the output stream truncates the file. The writer reuses the reader's
				// reported encoding, so the text is written back in the encoding it was read with.
				writer = new UnicodeWriter(new FileOutputStream(file), reader.getEncoding());
				writer.write(configurationObfuscator.getObfuscatedConfigurationContent());
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
		configurationObfuscator.deobfuscate();
	}

}
