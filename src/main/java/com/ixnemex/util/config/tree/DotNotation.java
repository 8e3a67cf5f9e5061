package com.ixnemex.util.config.tree;

import com.ixnemex.security.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * <p> This class implements the specifications from the {@link ConfigFileSyntax}.
 * </p><p>
 * Below follows an example of this syntax.
 * </p>
 * <blockquote><pre>
 * # sample file for the storage reads/writes
 * store.use_typing_information=true
 *
 * # configuration common for the server and client
 * # both acts as server and client
 * bi.enabled=true
 *
 * # these two settings are applicable for SERVER
 * bi.use_name_service=true
 * bi.use_binary_protocol=true
 *
 * </pre></blockquote>
 *
 */
public class DotNotation extends ConfigFileSyntax {

	/**
	 * Returns the name of the configuration tree storage syntax.
	 *
	 * @return The informal name of the syntax.
	 */
	@Override
	public String name() {
		return "Dot separated tree syntax";
	}

	/**
	 * Reads a configuration syntax from a string reader, storing all read properties in the
	 * configuration file passed.
	 *
	 * @param in The reader to read from.
	 * @param target The destination configuration file.
	 * @throws IOException Thrown if the source cannot be read.
	 * @throws ConfigFileParsingException Thrown if the source syntax cannot be parsing.
	 */
	@Override
	public void readFrom(Reader in, ConfigFile target)
		throws IOException, ConfigFileParsingException {

		LineNumberReader reader = new LineNumberReader(in);
		String line;
		StringBuilder b64sig = new StringBuilder();
		boolean inSignature = false;

		try {
			while ((line = reader.readLine()) != null) {
				try {
					line = line.trim();
					// Trimming first lets indented comments and signature markers be recognised.
					if ((line.length() == 0) || (line.charAt(0) == myCommentStarter)) {
						// empty lines and comment lines are ignored
						continue;
					}

					// Lines between the -----BEGIN and -----END markers are collected as base64
					// signature text, not properties. The marker lines themselves are dropped.
					if (line.startsWith("-----BEGIN")) {
						inSignature = true;
						continue;
					}

					if (line.startsWith("-----END")) {
						inSignature = false;
						continue;
					}

					if (inSignature) {
						b64sig.append(line);
						continue;
					}

					// This line is a real property
					int splitIndex = line.indexOf('=');
					if (splitIndex < 0) {
						doSyntaxError(reader.getLineNumber(), "does not contain =, nor is it a comment");
					}
					// The split is at the first '=', so a value may contain '='. For example, "a.b
					// = x=y" gives key "a.b" and value "x=y".
					String key = line.substring(0, splitIndex).trim();
					String value = line.substring(splitIndex + 1).trim();
					target.addEntry(key, value);
				} catch (NoSuchElementException e) {
					// ignored
				}
			}
		} catch (IOException e) {
			// read errors are passed on to the caller
			throw e;
		}
		// The signature is decoded once, after all lines are read, and only if any signature text
		// was collected.
		if (b64sig.length() > 0) {
			target.setSignature(Base64.decode(b64sig.toString().getBytes()));
		}
	}

	/**
	 * Writes the given configuration file to the given writer using the
	 * configuration tree storage syntax supported by this syntaxparser.
	 *
	 * @param source The source configuration file to be stored.
	 * @param target The destination writer.
	 * @throws IOException Thrown if the source configuration cannot be stored to
	 *                     the destination writer.
	 */
	@Override
	public void writeTo(ConfigFile source, BufferedWriter target)
		throws IOException {

		List<ConfigNode> e = source.elements();
		this.writeTo(target, e);
		String sig = source.getSignatureInPemFormat();
		// The signature goes after all properties, separated by an empty line.
		if (sig != null) {
			target.newLine();
			target.write(sig);
		}
		target.flush();
	}

	private void writeTo(BufferedWriter target, List<ConfigNode> e)
		throws IOException {

		if (e != null) {
			for (ConfigNode n : e) {
				// Nodes without a value, such as pure branches, produce no line.
				if (n.getValue() != null) {
					target.write(ConfigNodeUtil.getFullKey(n) + "=" + n.getValue());
					target.newLine();
				}
			}
		}
	}

	/**
	 * Writes the given configuration tree to a writer.
	 *
	 * @param source The configuration node to write to the file.
	 * @param target The destination writer.
	 * @throws IOException Thrown if the configuration could not be written.
	 */
	public void writeTo(ConfigNode source, BufferedWriter target)
		throws IOException {

		// The node itself is written before its descendants.
		if (source.getValue() != null) {
			target.write(ConfigNodeUtil.getFullKey(source) + "=" + source.getValue());
			target.newLine();
		}
		List<ConfigNode> descendants = source.descendants();
		this.writeTo(target, descendants);
		target.flush();
	}
}
