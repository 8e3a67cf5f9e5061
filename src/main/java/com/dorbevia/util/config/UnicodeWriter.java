/*
 * Wraps an OutputStreamWriter so that, just before the first characters are written, a byte order
 * mark matching the writer's charset goes straight to the underlying stream. Both write overrides
 * call writeBOM first, and a flag keeps this to one mark per instance. Flush and close only pass
 * through, so a writer closed without any write emits no mark.
 */
package com.dorbevia.util.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes byte order marks for Unicode streams.
 */
public class UnicodeWriter extends Writer {

	private OutputStreamWriter myOstreamWriter;
	private OutputStream myOstream;
	/**
	 * Set after the first writeBOM call even when the charset gets no mark, so later writes skip
	 * the check.
	 */
	private boolean myBomWritten;

	// UTF-8, UTF-16BE, UTF-16LE, UTF-32BE, and UTF-32LE.
	
	private final static byte[] UTF8BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	private final static byte[] UTF16EBOM = { (byte) 0xFE, (byte) 0xFF };
	private final static byte[] UTF16LEBOM = { (byte) 0xFF, (byte) 0xFE };
	private final static byte[] UTF32BEBOM = { (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF };
	private final static byte[] UTF32LEBOM = { (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00 };

	public UnicodeWriter(OutputStream stream, String encoding) throws UnsupportedEncodingException, IOException {
		this.myOstream = stream;
		myOstreamWriter = new OutputStreamWriter(stream, encoding);
	}

	private void writeBOM() throws IOException {
		if (myBomWritten) {
			return;
		}

		// Compares Charset objects rather than names, because getEncoding may return a historical
		// alias that differs from the names below. Charsets not listed, such as plain UTF-16, get
		// no mark here.
		Charset encoding = Charset.forName(myOstreamWriter.getEncoding());
		if (Charset.forName("ISO-8859-1").equals(encoding)) {
			// no BOM for ISO-8859-1
		} else if (Charset.forName("UTF-8").equals(encoding)) {
			// Writes to the raw stream, bypassing the writer; the mark still comes first because
			// nothing has gone through the writer yet.
			myOstream.write(UTF8BOM, 0, UTF8BOM.length);
		} else if (Charset.forName("UTF-16BE").equals(encoding)) {
			myOstream.write(UTF16EBOM, 0, UTF16EBOM.length);
		} else if (Charset.forName("UTF-16LE").equals(encoding)) {
			myOstream.write(UTF16LEBOM, 0, UTF16LEBOM.length);
		} else if (Charset.forName("UTF-32BE").equals(encoding)) {
			myOstream.write(UTF32BEBOM, 0, UTF32BEBOM.length);
		} else if (Charset.forName("UTF-32LE").equals(encoding)) {
			myOstream.write(UTF32LEBOM, 0, UTF32LEBOM.length);
		}

		myBomWritten = true;
	}
	
	@Override
	public void close() throws IOException {
		myOstreamWriter.close();
	}

	@Override
	public void flush() throws IOException {
		myOstreamWriter.flush();
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		writeBOM();
		myOstreamWriter.write(cbuf, off, len);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		writeBOM();
		myOstreamWriter.write(str, off, len);
	}

	
}
