package com.ixnemex.license;

import com.ixnemex.file.ReadAll;
import com.ixnemex.security.pkcs7.Pkcs7Exception;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.pkcs7.SignedMessage;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.util.conv.Base64InputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * A {@code Reader} which consumes config files with a trailing or inline
 * signature.
 * 
 */
public class SignatureVerifyingReader extends java.io.Reader {

	private static final String BEGIN = "-----BEGIN";
	private static final String END = "-----END";

	private boolean eof = false;

	private static final int initial = 0;
	private static final int inline = 1;
	private int state = initial;

	private BufferedReader inner;

	private Writer c14nr;

	private byte[] signature;

	SignedData signedData;

	/**
	 * Creates a new license config {@code Reader}
	 * 
	 * @param inner
	 *            the inner {@code Reader} to delegate to. If this is already a
	 *            {@code BufferedReader} it will not be wrapped.
	 * @param c14nr
	 *            secondary {@code Writer} the canonicalized output will be
	 *            written to. If this is {@code null} the canonicalized output
	 *            will not be available.
	 */
	public SignatureVerifyingReader(Reader inner, Writer c14nr) {
		// Reusing an existing BufferedReader avoids double buffering; mark/reset in read() need a
		// BufferedReader either way.
		if (inner instanceof BufferedReader) {
			this.inner = (BufferedReader) inner;
		} else {
			this.inner = new BufferedReader(inner);
		}
		this.c14nr = c14nr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Reader#read(char[], int, int)
	 */
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (this.eof) {
			return -1;
		}
		int n = 0;
		// While the state is initial, every character position is checked for a signature block
		// before the character is read.
		for (int i = off; i < off + len; i++) {
			if (this.state == initial) {

				// try to detect a cms signature
				inner.mark(BEGIN.length());
				// peek consumes characters even when it fails, so the mark set just before lets
				// reset restore them.
				if (peek(BEGIN)) {
					// we found a signature
					inner.reset();
					readSignature();
					// The rest of the line after the signature block is dropped, so it reaches
					// neither the caller nor the canonical writer.
					inner.readLine();
				} else {
					inner.reset();
				}
				inner.mark(END.length());
			}
			int b = inner.read();
			if (b == -1) {
				// Later calls return -1 at once without touching the inner reader.
				this.eof = true;
				break;
			}
			cbuf[i] = (char) b;
			if (c14nr != null) {
				// Only characters handed to the caller are copied here, so the signature block is
				// excluded from the data that is verified.
				c14nr.write(cbuf[i]);
			}
			n++;
		}
		return (n == 0 && this.eof) ? -1 : n;
	}

	/**
	 * The signature is parsed once and the result is cached for later calls.
	 */
	public SignedData getSignedData() throws SignatureException {
		if (this.signature == null) {
			throw new SignatureException("Config file not signed");
		}
		try {
			if (this.signedData == null) {
				this.signedData = new SignedMessage(new DerDecode(this.signature))
						.getSignedData();
			}
			return this.signedData;
		} catch (AsnException e) {
			throw new SignatureException("Signature does not parse");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Reader#close()
	 */
	public void close() throws IOException {
		inner.close();
	}

	/**
	 * Reads the base64 encoded signature block from the inner reader.
	 * 
	 * @return the length of the decoded signature
	 * @throws IOException
	 */
	private int readSignature() throws IOException {
		Base64InputStream b64s = new Base64InputStream(inner, "DIGITAL SIGNATURE");
		this.signature = ReadAll.fromStream(b64s);
		return signature.length;
	}

	/**
	 * Reads from the inner reader and checks whether the next characters
	 * match the given string.
	 * 
	 * @param s
	 * @return {@code true} if all characters of {@code s} matched
	 * @throws IOException
	 */
	private boolean peek(String s) throws IOException {
		// At end of stream read() returns -1, which never equals a char, so a short stream gives
		// false.
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != inner.read()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifies the signature, throws a {@link SignatureException} if the verification fails.
	 */
	public void verifySignature() throws SignatureException {
		if (this.signature == null) {
			throw new SignatureException("Config file not signed");
		}
		// Relies on the writer's toString() returning the collected text, as a StringWriter does.
		if (c14nr == null || c14nr.toString().length() == 0) {
			throw new SignatureException("No data to verify");
		}
		try {
			// The verified bytes are the UTF-8 encoding of the canonical text.
			getSignedData().verifySignatures(
					new AsnOctetString(c14nr.toString().getBytes("UTF-8")));
		} catch (Pkcs7Exception e) {
			throw new SignatureException("Signature is malformed : " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureException("Signature cannot be verified : " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SignatureException("Signature cannot be verified : " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch cannot be reached.
			throw new RuntimeException(e);
		}
	}

}
