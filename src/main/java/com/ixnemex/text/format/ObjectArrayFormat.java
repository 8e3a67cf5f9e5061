/*
 * Formats an Object[] by building a pattern with one placeholder per element and passing it, with
 * the array, to MessageFormat.format.
 */
package com.ixnemex.text.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Provides a Format for Object[] to string conversion.
 */
public class ObjectArrayFormat extends Format {
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		String s = MessageFormat.format(makeFormat(obj), (Object[])obj);
		return toAppendTo.append(s);
	}

	public static Format getInstance(String spec) {
		return new ObjectArrayFormat();
	}

	protected String makeFormat(Object obj) {
		if (obj instanceof Object[]) {
			int n = ((Object[])obj).length;
			String s = "";
			// Each placeholder is followed by a space, so two elements give "{0} {1} " and an
			// empty array gives an empty pattern.
			for (int i = 0; i < n; i++)
				s += "{" + i + "} ";
			return s;
		}
		else
			return "{0}";
	}

	@Override
	public Object parseObject(String source, ParsePosition status) {
		return null;
	}
}
