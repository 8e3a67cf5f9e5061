package com.dorbevia.util.config.obfuscation;

import com.ixnemex.util.config.tree.ConfigNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to obfuscate parameters in configuration files
 */
public class ConfigurationObfuscator {

	private static final String theObfuscatedPrefix = "encrypted:";
	private static final String theObfuscatedNodeName = "encrypted";
	private ConfigNode myRootNode;
	private IObfuscator myObfuscator;
	private Set<ConfigNode> myNodes;
	private String myObfuscatedFileContent;

	/**
	 * Constructor
	 * 
	 * @param configNode
	 * @param obfuscator
	 */
	public ConfigurationObfuscator(ConfigNode configNode, IObfuscator obfuscator) {
		setConfigNode(configNode);
		setObfuscator(obfuscator);
	}

	/**
	 * Constructor
	 */
	public ConfigurationObfuscator() {
	}

	/**
	 * @return a string that identifies this value as obfuscated
	 */
	public static String getObfuscatedValuePrefix() {
		return theObfuscatedPrefix;
	}

	/**
	 * Adds the given node to the list of nodes that should be obfuscated in the configuration.
	 * 
	 * @param node
	 *            to add
	 */
	private void addNode(ConfigNode node) {
		if (myNodes == null) {
			// Kept by identity: entries with the same key and value are still different nodes.
			myNodes = Collections.newSetFromMap(new IdentityHashMap<>());
		}
		myNodes.add(node);
	}

	/**
	 * Sets the configuration tree
	 * 
	 * @param configNode
	 */
	public void setConfigNode(ConfigNode configNode) {
		myRootNode = configNode;
	}

	/**
	 * Set the code that handles the obfuscation
	 * 
	 * @param obfuscator
	 */
	public void setObfuscator(IObfuscator obfuscator) {
		myObfuscator = obfuscator;
	}

	/**
	 * If the node holds an unobfuscated value, replaces it in the file content with its obfuscated variant.
	 * 
	 * @param fileContent
	 * @param node
	 * @return {@link String} with the file content
	 * @throws ObfuscatorException
	 */
	private String obfuscate(String fileContent, ConfigNode node) throws ObfuscatorException {
		String newValue;

		String value = node.getValue();
		if (value == null || value.isEmpty()) { // parameter does not have a value
			return fileContent;
		}

		if (isObfuscated(value)) {
			return fileContent;
		}

		newValue = myObfuscator.obfuscate(value);
		node.setValue(newValue);
		node.getParent().setValue(value);

		String parameter = node.getPath() + "." + node.getKey();

		return replace(fileContent, parameter, value, newValue);
	}

	/**
	 * De-obfuscates the parameter if it is encrypted.
	 * 
	 * @param parameter
	 * @return has the parameter been deobfuscated?
	 * @throws ObfuscatorException
	 */
	private boolean deobfuscate(ConfigNode parameter) throws ObfuscatorException {
		if (parameter == null) {
			return false;
		}

		String value = parameter.getValue();
		if (value == null || value.isEmpty()) {
			return false;
		}

		if (!isObfuscated(value)) {
			return false;
		}

		String deobfuscatedValue = myObfuscator.deobfuscate(removeObfuscationPrefix(value));
		parameter.getParent().setValue(deobfuscatedValue);
		return true;
	}

	/**
	 * Decrypt obfuscated values.
	 * 
	 * @throws IOException
	 * @throws ObfuscatorException
	 */
	public void deobfuscate() throws IOException, ObfuscatorException {
		if ((myNodes == null) || myNodes.isEmpty()) {
			findObfuscatedNodes(myRootNode);
		}

		if (myNodes != null) {
			for (ConfigNode node : myNodes) {
				deobfuscate(node);
			}
		}
	}

	/**
	 * Read the configuration file and obfuscate all parameters found under encrypted nodes.
	 * 
	 * @param reader
	 *            the reader of the configuration file
	 * @return true if the content has changed
	 * @throws IOException
	 * @throws ObfuscatorException
	 */
	public boolean obfuscate(Reader reader) throws IOException, ObfuscatorException {
		String fileContent = readTextFile(reader);

		if (myNodes == null || myNodes.isEmpty()) {
			findObfuscatedNodes(myRootNode);
		}

		myObfuscatedFileContent = fileContent;
		if (myNodes != null) {
			for (ConfigNode node : myNodes) {
				myObfuscatedFileContent = obfuscate(myObfuscatedFileContent, node);
			}
		}

		if (fileContent.equals(myObfuscatedFileContent)) {
			myObfuscatedFileContent = null;
			return false;
		}
		return true;
	}

	public String getObfuscatedConfigurationContent() {
		return myObfuscatedFileContent;
	}

	/**
	 * Search for the parameter in the fileContent and replace the old with the new value
	 * 
	 * @param fullText
	 * @param parameterToFind
	 * @param oldValue
	 * @param newValue
	 * @return {@link String} with the value replaced
	 */
	private String replace(String fullText, String parameterToFind, String oldValue, String newValue) {
		Pattern p = Pattern
				.compile(("^\\s*" + Pattern.quote(parameterToFind) + "\\s*=\\s*" + Pattern.quote(oldValue)),
						Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(fullText);

		if (m.find()) {
			String paramterFromFile = fullText.substring(m.start(), m.end());
			paramterFromFile = paramterFromFile.trim();
			paramterFromFile = paramterFromFile.substring(0, parameterToFind.length());
			return m.replaceAll(Matcher.quoteReplacement(getObfuscatedParameterAndValue(paramterFromFile, newValue)));
		}

		// return old content if no parameter has been replaced
		return fullText;
	}

	/**
	 * @param parameter
	 * @param newValue
	 * @return new string with the parameter and the obfuscated value
	 */
	private static String getObfuscatedParameterAndValue(String parameter, String newValue) {
		return parameter + " = " + getObfuscatedValuePrefix() + newValue;
	}

	/**
	 * @param value
	 * @return false if the value is not encrypted
	 */
	private static boolean isObfuscated(String value) {
		return value.startsWith(theObfuscatedPrefix);
	}

	/**
	 * @param value
	 * @return the obfuscated value without the prefix
	 */
	private static String removeObfuscationPrefix(String value) {
		return value.substring(theObfuscatedPrefix.length());
	}

	/**
	 * Read the contents of the file to which the reader points.
	 * 
	 * @param reader
	 * @return a String will the file content
	 * @throws FileNotFoundException
	 */
	public String readTextFile(Reader reader) throws FileNotFoundException {
		String content = null;
		Scanner scanner = null;
		try {
			scanner = new Scanner(reader);
			content = scanner.useDelimiter("\\Z").next();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return content;
	}

	private void findObfuscatedNodes(ConfigNode node) {
		ConfigNode ofuscatedNode = node.getNode(theObfuscatedNodeName);
		if (ofuscatedNode != null) {
			addNode(ofuscatedNode);
		}

		for (ConfigNode sub : node.children()) {
			findObfuscatedNodes(sub);
		}
	}

}
