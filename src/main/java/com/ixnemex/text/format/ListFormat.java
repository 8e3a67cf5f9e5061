/*
 * Formats a List by building a pattern with one placeholder per element and passing it, with the
 * list's elements as an array, to MessageFormat.format.
 */
package com.ixnemex.text.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.List;

/**
 * Provides a Format for List to string conversion.
 */
public class ListFormat extends Format {
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		List<?> t = (List<?>)obj;
		Object[] o = t.toArray();
		String s = MessageFormat.format(makeFormat(o), o);
		return toAppendTo.append(s);
	}

	public static Format getInstance(String spec) {
		return new ListFormat();
	}

	protected String makeFormat(Object obj) {
		if (obj instanceof Object[]) {
			int n = ((Object[])obj).length;
			// Three elements give the pattern "[{0}, {1}, {2}]", and an empty list gives "[]".
			String s = "[";
			for (int i = 0; i < n; i++) {
				s += "{" + i + "}";
				if (i < n - 1)
					s += ", ";
			}
			s += "]";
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
