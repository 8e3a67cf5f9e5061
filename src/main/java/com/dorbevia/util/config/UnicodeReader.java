package com.dorbevia.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads a stream in the encoding its byte order mark names, skipping the mark, as UnicodeWriter
 * writes it; a stream without a mark is read in the default encoding.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 4;

	private InputStreamReader myReader;
	private String myEncoding;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		PushbackInputStream pin = new PushbackInputStream(in, BOM_SIZE);
		byte[] bom = new byte[BOM_SIZE];
		int n = pin.readNBytes(bom, 0, BOM_SIZE);
		String encoding;
		int bomLength;
		if (n >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
			encoding = "UTF-32BE";
			bomLength = 4;
		} else if (n >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
			encoding = "UTF-32LE";
			bomLength = 4;
		} else if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		} else {
			encoding = defaultEncoding;
			bomLength = 0;
		}
		if (n > bomLength) {
			pin.unread(bom, bomLength, n - bomLength);
		}
		myReader = new InputStreamReader(pin, encoding);
		myEncoding = myReader.getEncoding();
	}

	/**
	 * Returns the encoding the stream is read in, by a name that UnicodeWriter accepts.
	 */
	public String getEncoding() {
		return myEncoding;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return myReader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		myReader.close();
	}
}
