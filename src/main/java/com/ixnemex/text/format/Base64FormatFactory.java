/*
 * Supplies a Format that appends byte arrays as Base64 text. getInstance ignores its spec and
 * returns a new Base64Format each time.
 */
package com.ixnemex.text.format;

import com.ixnemex.util.conv.Base64;

import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format factory which creates an instance of the Base64Format.
 */
public class Base64FormatFactory implements FormatFactory {
	public static class Base64Format extends Format {
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			try {
				// Values other than byte[] are appended through StringBuffer.append(Object), so
				// they appear in their toString() form.
				if (!(obj instanceof byte[]))
					return toAppendTo.append(obj);
				return toAppendTo.append(new String(Base64.encode((byte[])obj), "ASCII"));
			}
			catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return null;
		}
	}

	@Override
	public Format getInstance(String spec) throws IllegalArgumentException {
		return new Base64Format();
	}
}
