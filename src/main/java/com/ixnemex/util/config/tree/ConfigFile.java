package com.ixnemex.util.config.tree;

import com.ixnemex.security.pkcs7.ContentInfo;
import com.ixnemex.security.pkcs7.ContentTypeAttribute;
import com.ixnemex.security.pkcs7.MessageDigestAttribute;
import com.ixnemex.security.pkcs7.Pkcs7;
import com.ixnemex.security.pkcs7.Pkcs7Exception;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.pkcs7.SignedMessage;
import com.ixnemex.security.pkcs7.SigningTimeAttribute;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.Base64;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Attribute;
import com.dorbevia.util.config.UnicodeReader;
import com.dorbevia.util.config.UnicodeWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Encapsulation of config file.
 * Most config file methods default to case-insensitivity.
 * 
 */
public class ConfigFile {
	protected File myFile;
	protected ConfigFileSyntax mySyntax = new DotNotation();
	protected ConfigNode       myRoot   = new ConfigNode();
	
	/**
	 * Signature of entire config file content.
	 */
	protected SignedData       mySignedData = null;
	
	/**
	 * SignedData content at time of signature or verification, see getCanonical().
	 */
	protected String myCanonical = null;
	
	/** Set when the signature read from the file could not be parsed. */
	protected boolean hasFailedSignature = false;
	
	public ConfigFile() {
	}

	public ConfigFile(File file) {
		this(file, null);
	}
	
	public ConfigFile(File file, ConfigFileSyntax syntax) {
		if (syntax != null) {
			mySyntax = syntax;
		}
		// Set before reading so the case rule applies to entries added while parsing.
		setCaseIgnore();
	    try {
			// A missing file leaves the config empty. Read and parse errors are not reported here;
			// call read() to see them.
			myFile = file;
			if (file.exists()) {
		    	read(file);
			}
		} catch (IOException e) {
		} catch (ConfigFileParsingException e) {
		}
	}
	
	public ConfigFile(Reader initial) {
		setCaseIgnore();
	    try {
			read(initial);
		} catch (IOException e) {
		} catch (ConfigFileParsingException e) {
		}
	}
	
	public ConfigFile(String file) {
	    this(new File(file));
	}
	
	/**
	 * Set node at given key, to given entry value.
	 * Overwrites any existing entry value.
	 */
	public void addEntry(String key, String value) {
		myRoot.set(key, value);
		
		// Marks the entries as there to sign; getCanonical() builds the text from the tree.
		myCanonical = "";
	}
	
	/**
	 * Adds a signature with the standard authenticated attributes.
	 * @throws SignatureException 
	 */
	public void addSignature(X509Certificate cert, PrivateKey key) throws SignatureException {
		Attribute attr[] = new Attribute[3];
        attr[0] = new ContentTypeAttribute();
        attr[1] = new MessageDigestAttribute();
        attr[2] = new SigningTimeAttribute();
        
        addSignature(cert, key, attr);
	}
	
	public void addSignature(X509Certificate cert, PrivateKey key, Attribute[] authenticatedAttributes) throws SignatureException {
		// Null until an addEntry call follows the last read(), clear() or remove().
		if (getCanonical() == null) {
			throw new SignatureException("Need to read() before signature can be made");
		}
		try {
			if (mySignedData == null) {
				// Created once, so later calls add further signers to the same SignedData.
				// getBytes() uses the platform charset here and in verifySignature.
				mySignedData = new SignedData(myCanonical.getBytes(), true);
			}
			// The content is attached only while adding the signer so the digest covers the
			// canonical bytes.
			mySignedData.setContentInfo(new ContentInfo(Pkcs7.theData, new AsnOctetString(myCanonical.getBytes())));
			mySignedData.addSigner(key, cert, authenticatedAttributes, null, null);
			// Keep the signature detached from the content
			mySignedData.setContentInfo(new ContentInfo(Pkcs7.theData, null));
		} catch (Exception e) {
			// Any failure is wrapped, and only its message is kept.
			throw new SignatureException("Cannot create config file signature : " + e.getMessage());
		}
		
	}
	
	/**
	 * Clear all nodes with their values.
	 * This also clears the signed content.
	 */
	public void clear() {
		myRoot = new ConfigNode();
		// The signature object is kept, so verifySignature then fails with "No data to verify".
		myCanonical = null;
	}
	
    /**
     * Returns a list with all entries.
     * Entries are at the entry level, not the content level.
     */
	public List<ConfigNode> elements() {
        return myRoot.descendants();
	}
	
	/**
	 * Returns null where setting is not found at given path key. 
	 * Paths are dot-separated.
	 */
	public String get(String key) {
		if (myRoot.myChildren == null) {
			return null;
		}
		
	    StringTokenizer tok = new StringTokenizer(myRoot.isCaseIgnore() ? key.toLowerCase() : key, ".");
	    Vector<String> keys = new Vector<String>();
    	while (tok.hasMoreTokens()) {
    		keys.addElement(tok.nextToken());
    	}
    	
    	// The key needs at least one non-dot segment. "" or "..." leaves keys empty and
    	// elementAt(0) throws.
    	String firstKey = keys.elementAt(0);
    	if (myRoot.isCaseIgnore()) {
    		firstKey = firstKey.toLowerCase();
    	}
	    ConfigNode node = myRoot.myChildren.get(firstKey);
	    keys.removeElementAt( 0);
	    // For "a.b.c", child "a" is looked up and [b, c] is passed on.
	    return node == null ? null : node.get(keys);
	}
	

	/**
	 * All strings typically displayable to GUI as a boolean field.
	 * <p>
	 * <pre>
	      (yes | no)|(true|false)|(on|off)  
      </pre>
	 * @param key path to the setting
	 * @return the boolean value, or the default value when missing or not recognized
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String s = get(key);
		if (s == null) {
			return defaultValue;
		}
		// Matching ignores case. Values such as "1" or "0" are not recognized and return the
		// default.
		if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on")) {
			return true;
		}
		if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off")) {
			return false;
		}
		return defaultValue;
	}
	
	/**
	 * Hex if starts with 0x, decimal otherwise; default value when missing or malformed.
	 */
	public int getInt(String key, int defaultValue) {
		String s = get(key);
		if (s == null) {
			return defaultValue;
		} else {
			try {
				// Only lowercase "0x" selects hex: "0x1F" gives 31, while "0X1F" fails to parse
				// and returns the default.
				if (s.startsWith("0x")) {
					return Integer.parseInt(s.substring(2), 16);
				} else {
					return Integer.parseInt(s);
				}
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
	}
	
	
	/**
	  * The root ConfigNode of given config file.
	 */
	public ConfigNode getNode() {
		return myRoot;
	}
	
	/**
	  * @param path dot-separated path of the node.
	 */
	public ConfigNode getNode(String path) {
		ConfigNode root = getNode();
		return root == null ? null : root.getNode(path);
	}
	
	/** The cryptographic signature, if any.
	 */
	public SignedData getSignature() {
		return mySignedData;
	}
	
	/**
	 * Signature in PEM format.
	 */
	public String getSignatureInPemFormat() {
		if (mySignedData == null) {
			return null;
		}
		
		SignedMessage message = new SignedMessage(mySignedData);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			message.encode(new DerEncode(out));
		} catch (AsnException e) {
			// impossible
		}
		
		String sig = new String(Base64.encode(out.toByteArray()));
		String pem = "-----BEGIN DIGITAL SIGNATURE-----\r\n";
		
		// Splits into 64-character lines ending in CRLF, e.g. 150 characters give lines of 64, 64
		// and 22.
		while (sig != null) {
			if (sig.length() <= 64) {
				pem += sig;
				sig = null;
			} else {
				pem += sig.substring(0, 64);
				sig  = sig.substring(64);
			}
			pem += "\r\n";
		}
		
		pem += "-----END DIGITAL SIGNATURE-----\r\n";
		
		return pem;
	}
	
	/**
	 * Value at given key, or the given default value when not found.
	 */
	public String getString(String key, String defaultValue) {
		String v = get(key);
		return v == null ? defaultValue : v;
	}
	
	public void read() throws IOException, ConfigFileParsingException {
		if (myFile == null) {
			throw new IOException("No file defined.");
		}
		read(myFile);
	}
	
	public void read(File file) throws IOException, ConfigFileParsingException {
		myFile = file;
        
        // ISO-8859-1 is passed as the encoding here, while save() writes utf-8.
        UnicodeReader r = new UnicodeReader(new FileInputStream(file), "ISO-8859-1");
		read(r);
	}
	
	public void read(Reader reader) throws IOException, ConfigFileParsingException {
		// Null until this read adds an entry. Entries kept in the tree from an earlier read are then
		// signed and verified along with the new ones.
		myCanonical = null;
		hasFailedSignature = false;
		
		BufferedReader br = new BufferedReader(reader);
		// The syntax reads the raw reader; br serves only to close it.
		try {
			mySyntax.readFrom(reader, this);
		} finally {
			br.close();
		}
	}
	
	public void read(String file) throws IOException, ConfigFileParsingException {
		read(new File(file));
	}
	
	/**
	 * Removes entry and its descendants at given path.
	 */
	public void remove(String key) {
		myRoot.remove(key);
		// Removing an entry drops the canonical text, so signing or verifying needs the entries
		// added again.
		myCanonical = null;
	}
	
	
	public void save() throws IOException {
		if (myFile == null) {
			throw new IOException("No file to write to.");
		}
		// save() writes utf-8, while write(File) uses FileWriter's platform default encoding.
		write(myFile, "utf-8");
	}
	
	
	/**
	 * Returns a list with all sections.
	 */
	public List<ConfigNode> sections() {
		return myRoot.children();
	}
	
	public void setCaseIgnore() {
		myRoot.setCaseIgnore();
	}
	
	public void setCaseIgnore(boolean ci) {
		myRoot.setCaseIgnore(ci);
	}
	
	public void setFile(File file) {
		myFile = file;
	}
	
	public void setFile(String fileName) {
		myFile = new File(fileName);
	}
	
	/**
	 * External to this class only used by parser.
	 */
	protected void setSignature(byte[] detachedPkcs7) {
		// Null means the file carried no signature, which also clears the failure flag.
		if (detachedPkcs7 == null) {
			mySignedData = null;
			hasFailedSignature = false;
			return;
		}
		try {
			mySignedData = new SignedMessage(new DerDecode(detachedPkcs7)).getSignedData();
		} catch (Exception e) {
			// The previous mySignedData stays in place, but the flag makes verifySignature refuse.
			hasFailedSignature = true;
		}
	}
	

	public void setSyntax(ConfigFileSyntax syntax) {
		mySyntax = syntax;
	}
	
	@Override
	public String toString() {
		String s="";
		
	    try {
	    	if (myFile != null) {
	    		s += "--- FILE ---\n" + myFile.getCanonicalPath();
	    	}
	    } catch (IOException e) {
	    	// cannot issue error message at toString
	    }
	    s += "\n--- CONFIG NODE ---" + myRoot;
	    s += "\n--- SIGNATURE ---\n" + (mySignedData == null ? "<null>" : mySignedData.toString());
	    
	    return s;
	}
	
	public X509Certificate[] verifySignature() throws SignatureException {
		// Checked before the null test so an unparsable signature is reported apart from a missing
		// one.
		if (hasFailedSignature) {
			throw new SignatureException("Config file has non-parsing signature");
		}
		if (mySignedData == null) {
			throw new SignatureException("Config file not signed");
		}
		if (getCanonical() == null || myCanonical.length() == 0) {
			throw new SignatureException("No data to verify");
		}
		
		try {
			// Returns the certificates from verification. Deciding whether they are acceptable is
			// left to the caller.
			return mySignedData.verifySignatures(new AsnOctetString(myCanonical.getBytes()));
		} catch (Pkcs7Exception pke) {
			throw new SignatureException("Signature is malformed : " + pke.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureException("Signature cannot be verified : " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SignatureException("Signature cannot be verified : " + e.getMessage());
		}
	}
	public void write(File file) throws IOException {
		write(new FileWriter(file));
	}

	public void write(File file, String encoding) throws IOException {
		write(new UnicodeWriter(new FileOutputStream(file), encoding));
	}
	
	public void write(Writer writer) throws IOException {
		BufferedWriter br = new BufferedWriter(writer);
		try {
			mySyntax.writeTo(this, br);
		} finally {
			// Closing the buffer closes the underlying writer and file as well.
			br.close();
		}
	}

	/**
	 * The text that gets signed and verified: one "key=value\n" line per valued node, keys as the
	 * tree stores them (lower-case when case is ignored), lines sorted. It so follows neither the
	 * order nor the case of the entries added, and a saved file read back gives the same text.
	 * Null until an entry is added after read(), clear() or remove().
	 */
	public String getCanonical() {
		if (myCanonical != null) {
			myCanonical = myRoot.descendants().stream().map(n -> ConfigNodeUtil.getFullKey(n) + "=" + n.getValue() + "\n")
					.sorted().collect(Collectors.joining());
		}
		return myCanonical;
	}
}
