/*
 * Formats a byte array as an uppercase hex string. getInstance ignores its spec, and any other
 * input type throws IllegalArgumentException.
 */
package com.ixnemex.text.format;

import com.ixnemex.util.types.ByteArray;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Provides a Format for byte[] to hex string conversion.
 */
public class HexStringFormat extends Format {
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(transform(obj));
	}

	public static Format getInstance(String spec) {
		return new HexStringFormat();
	}

	@Override
	public Object parseObject(String source, ParsePosition status) {
		return null;
	}

	public String transform(Object o) {
		if (!(o instanceof byte[]))
			throw new IllegalArgumentException("HexStringFormat expects byte[] value");
		String hexString = ByteArray.bin2hex((byte[])o).toUpperCase();
		// An odd-length result from bin2hex is left-padded with "0", so "ABC" becomes "0ABC".
		if (hexString.length() % 2 != 0)
			return "0" + hexString;
		return hexString;
	}
}
