/*
 * Formats a Set by taking its elements as an array in iteration order and filling a pattern with
 * one placeholder per element through MessageFormat.format.
 */
package com.ixnemex.text.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Set;

/**
 * Provides a Format for Set to string conversion.
 */
public class SetFormat extends Format {
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		Set<?> t = (Set<?>)obj;
		Object[] o = t.toArray();
		String s = MessageFormat.format(makeFormat(o), o);
		return toAppendTo.append(s);
	}

	public static Format getInstance(String spec) {
		return new SetFormat();
	}

	protected String makeFormat(Object obj) {
		if (obj instanceof Object[]) {
			int n = ((Object[])obj).length;
			String s = "";
			// Placeholders are separated by, and end with, a single space, without brackets, so a
			// two-element set gives "{0} {1} ".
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
