/*
 * Describes a Throwable in words: its simple class name is split at capitals and lowercased, with
 * any trailing "Exception" dropped. The message follows in parentheses when present. For an
 * InvocationTargetException, the wrapped target is formatted recursively inside square brackets.
 */
package com.ixnemex.text.format;

import java.lang.reflect.InvocationTargetException;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a Format for converting an exception object into a formatted string.
 */
public class ExceptionFormat extends Format {
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (!(obj instanceof Throwable))
			throw new IllegalArgumentException("Argument must be Throwable");
		Throwable t = (Throwable)obj;
		toAppendTo.append(friendly(t));
		if (t.getMessage() != null)
			toAppendTo.append(" (").append(t.getMessage()).append(")");

		if (t instanceof InvocationTargetException) {
			toAppendTo.append("[");
			format(((InvocationTargetException)t).getTargetException(), toAppendTo, pos);
			toAppendTo.append("]");
		}
		return toAppendTo;
	}

	protected String friendly(Throwable t) {
		List<String> v = new LinkedList<String>();
		int lastUppercase = 0;
		String s = t.getClass().getName();
		if (s.length() == 1)
			return s.toLowerCase();

		int endAt = -1;
		if (s.endsWith("Exception"))
			endAt = s.length() - "Exception".length();
		else
			endAt = s.length();

		// split the simple class name into words at each uppercase letter
		int startAt = s.lastIndexOf('.') + 1;
		lastUppercase = startAt;
		// Starting one past the name's first letter avoids an empty first word;
		// "java.io.FileNotFoundException" gives "file", "not", "found".
		for (int i = startAt + 1; i < endAt; i++) {
			if (Character.isUpperCase(s.charAt(i))) {
				v.add(s.substring(lastUppercase, i).toLowerCase());
				lastUppercase = i;
			}
		}
		v.add(s.substring(lastUppercase, endAt).toLowerCase());

		Iterator i = v.listIterator();
		String r = "";
		while (i.hasNext())
			r += i.next() + " ";
		// Removes the space appended after the last word, leaving "file not found".
		return r.substring(0, r.length() - 1);
	}

	public static Format getInstance(String spec) {
		return new ExceptionFormat();
	}

	@Override
	public Object parseObject(String source, ParsePosition status) {
		return null;
	}
}
