package com.ixnemex.util.config.tree;

import com.ixnemex.security.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This class implements the WIN ini-file storage format as a
 * {@link ConfigFileSyntax}. The tree structure is being represented with
 * key groups, which has to be in the beginning of the line
 * surrounded with squere parantheses, for example: <code>[key.subkey]</code>.
 * Key/value pairs following a key group belongs to that key, until another
 * key group is found, or until the end of the file.</p>
 * <p> Key/value pair occurs in form key=value. Whitespace surrounding the
 * keys and values is trimmed. Keys and values may contain whitespace.
 * Key values pairs defined before any key group (gloabl key values) is valid.
 * Comments in a ini-file is indicated by a ';' sign in the beginning of the
 * line. A multiline base64 signature can be used.</p>
 */
public class IniFileSyntax extends ConfigFileSyntax {

	/** The line reader used for parsing the document.*/
	private LineNumberReader myScanner;
	/** The current section tag name, after dots replacing the separator. */
	private String myCurrentSection = "";

	/**
	 * Sections use a backslash separator and comments start with ';'.
	 */
	public IniFileSyntax() {
		mySeparator = '\\';
		myCommentStarter = ';';
	}

	/**
	 * Returns the name of this configuration file syntax.
	 *
	 * @return The name of this configuration file syntax.
	 */
	@Override
	public String name() {
		return "ini-file syntax";
	}

	/**
	 * Reads a file from the given reader, storing the parsed result in the
	 * configuration tree passed.
	 *
	 * @param in The reader to read from.
	 * @param target The destination configuration tree.
	 * @throws IOException Thrown if an error observed upon reading.
	 * @throws ConfigFileParsingException Thrown if the document is mal-formated.
	 */
	@Override
	public void readFrom(Reader in, ConfigFile target)
		throws IOException, ConfigFileParsingException {

		myScanner = new LineNumberReader(in);
		myCurrentSection = "";
		String line;
		String trimmed;
		StringBuilder b64sig = new StringBuilder();

		// Branch order matters. Section and comment tests come before the '=' test, so "[a=b]" is
		// read as a section and "; x=y" as a comment. A "-----BEGIN" line that contains '=' is
		// read as a key/value pair.
		for (line = myScanner.readLine(); line != null; line = myScanner.readLine()) {
			trimmed = line.trim();
			if (trimmed.startsWith("[")) {
				this.readSectionLine(trimmed);
			} else if (trimmed.startsWith(String.valueOf(myCommentStarter))) {
				readCommentLine(trimmed);
			} else if (trimmed.indexOf('=') != -1) {
				// The untrimmed line is passed. readKeyValueLine trims the key and the value
				// itself.
				this.readKeyValueLine(line, target);
			} else if (trimmed.startsWith("-----BEGIN")) {
				// The signature block consumes lines up to the -----END line. Without an END line
				// it reads to the end of the input.
				line = myScanner.readLine();
				while ((line != null) && !line.trim().startsWith("-----END")) {
					b64sig.append(line.trim());
					line = myScanner.readLine();
				}
			} else if (trimmed.length() != 0) {
				// Blank lines fall through all branches and are ignored.
				this.doSyntaxError(myScanner.getLineNumber(), " does not start with a [ or a ; nor does it contain a =");
			}
		}
		if (b64sig.length() > 0) {
			target.setSignature(Base64.decode(b64sig.toString().getBytes()));
		}
	}

	/**
	 * Reads a key-value file in the configuration tree.
	 *
	 * @param line The line to read.
	 * @param target The configuration file to store the extracted information to.
	 */
	protected void readKeyValueLine(String line, ConfigFile target)
		throws ConfigFileParsingException {

		int splitIndex = line.indexOf('=');
		String key = line.substring(0, splitIndex).trim();
		String value = line.substring(splitIndex + 1).trim();
		// The entry key is the current section plus a dot plus the key. For example, section "net"
		// and line "port = 80" give key "net.port" and value "80".
		target.addEntry(myCurrentSection + "." + key, value);
	}

	/**
	 * Reads a section line.
	 *
	 * @param trimmedLine The trimmed version of the line (no \r\n characters)
	 * @throws ConfigFileParsingException If the line provided does not contain a section.
	 */
	protected void readSectionLine(String trimmedLine)
		throws ConfigFileParsingException {

		if (!trimmedLine.endsWith("]")) {
			this.doSyntaxError(myScanner.getLineNumber(), "starts with a [ but does not end with a ]");
		}
		// The line already ends with ']'. If the first ']' is that last character, there is
		// exactly one ']'.
		if (trimmedLine.indexOf(']') != (trimmedLine.length() - 1)) {
			this.doSyntaxError(myScanner.getLineNumber(), "starts with a [ but contains more than one ]");
		}
		// Brackets are stripped and the inner text is trimmed, so "[ net ]" gives "net".
		myCurrentSection = trimmedLine.substring(1, trimmedLine.length() - 1).trim();
		myCurrentSection = separator2dotted(myCurrentSection);
	}

	/** Writes one section group (or the global section) to the destination
	 * buffered writer.
	 * @param section The key/value-map to write
	 * @param target The destination for writing
	 * @throws IOException Thrown if writing errors occur
	 */
	protected void writeSection(HashMap<String, Object> section, BufferedWriter target) throws IOException {
		Iterator<String> keys = section.keySet().iterator();
		String key;
		while (keys.hasNext()) {
			key = keys.next();
			// Lines within a section come out in HashMap order, not input order.
			target.write(dotted2separator(key) + "=" + section.get(key));
			target.newLine();
		}
		target.flush();
	}

	/**
	 * Writes a configuration tree to a output stream.
	 *
	 * @param source The source configuration file.
	 * @param target The destination output stream.
	 * @throws IOException Thrown if writing errors occur
	 */
	@Override
	public void writeTo(ConfigFile source, BufferedWriter target)
		throws IOException {

		Map<String, HashMap<String, Object>> tableOfSections =
			new HashMap<>();

		ConfigNode n;
		String section, key;
		Iterator<ConfigNode> elems = source.elements().iterator();
		while (elems.hasNext()) {
			n = elems.next();
			if (n.getValue() != null) {
				key = ConfigNodeUtil.getRelativeKey(source.getNode(), n);
				int splitIndex;
				try {
					// The section is the text before the last dot. For example, "db.host" gives
					// section "db" and key "host", and "a.b.c" gives section "a.b" and key "c".
					splitIndex = key.lastIndexOf('.');
					section = key.substring(0,splitIndex);
				} catch(StringIndexOutOfBoundsException x) {
					section = "";
					splitIndex = -1;
				}
				HashMap<String, Object> t = tableOfSections.get(section);
				if (t == null) {
					t = new HashMap<>();
				}
				t.put(key.substring(splitIndex + 1), n.getValue());
				tableOfSections.put(section, t);
			}
		}

		// Global entries are written first and without a header. Written after a header, they
		// would belong to that section when read back.
		HashMap<String, Object> t = tableOfSections.get("");
		if (t != null) {
			this.writeSection(t, target);
		}

		// Named sections follow in HashMap order, not sorted.
		Iterator<String> keys = tableOfSections.keySet().iterator();
		while (keys.hasNext()) {
			section = keys.next();
			if (section.isEmpty()) {
				continue;
			}
			target.write("[" + dotted2separator(section) + "]");
			target.newLine();
			t = tableOfSections.get(section);
			this.writeSection(t, target);
		}
		String sig = source.getSignatureInPemFormat();
		if (sig != null) {
			target.newLine();
			target.write(sig);
		}
	}
}
