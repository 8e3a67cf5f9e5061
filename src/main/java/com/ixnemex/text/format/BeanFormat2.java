/*
 * Formats an object by following the comma-separated property paths in spec, such as
 * "address.street,orders[0].id". It appends each resolved value in the default format for its
 * class, separated by ", ". Each dotted segment is looked up through a case-insensitive getter
 * found by BeanUtil2, falling back to a Map lookup. Bracketed indexes then pick elements from
 * lists, collections or arrays. An exception on one path appends "<Unknown>" for that path only.
 */
package com.ixnemex.text.format;

import com.ixnemex.util.types.BeanUtil2;

import java.lang.reflect.Method;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class BeanFormat2 extends Format {

	String spec;
	Locale myLocale;

	public BeanFormat2(String spec, Locale locale) {
		myLocale = locale;
		this.spec = spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	/**
	 * Matches a segment ending in bracketed indexes, such as "items[2]" or "grid[1][3]".
	 */
	Pattern listIndex = Pattern.compile(".+\\[\\d+\\]");

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		BeanUtil2 bu = new BeanUtil2();
		bu.setCaseInSensitive(true);
		StringTokenizer tok = new StringTokenizer(spec, ",");
		while (tok.hasMoreTokens()) {
			Object target = obj;
			String key = tok.nextToken();
			StringTokenizer subs = new StringTokenizer(key, ".");
			try {
				while (subs.hasMoreTokens()) {
					String token = subs.nextToken();
					List<Integer> indexes = new LinkedList<Integer>();

					if (listIndex.matcher(token).matches()) {
						// Splitting "grid[1][3]" gives "grid", "1", "3"; the final "]" leaves no
						// empty element because split drops trailing empty strings.
						String[] parts = token.split("\\]\\[|\\[|\\]");
						token = parts[0];
						for (int i = 1; i < parts.length; i++)
							indexes.add(Integer.parseInt(parts[i]));
					}

					Method getter = bu.getXer(token, "get", target.getClass(), false, 0);
					if (getter != null)
						target = getter.invoke(target);
					else if (target instanceof Map) {
						Object tmpTarget = target;
						target = ((Map)target).get(token);
						// On a Map miss the key is retried with its first letter uppercased, so
						// "name" also finds "Name".
						if (target == null) {
							token = token.substring(0, 1).toUpperCase() + token.substring(1);
							target = ((Map)tmpTarget).get(token);
						}
					}
					else
						break;

					for (Integer index : indexes) {
						if (target instanceof List)
							target = ((List<?>)target).get(index);
						else if (target instanceof Collection)
							target = ((Collection<?>)target).toArray()[index];
						else if (target instanceof Object[])
							target = ((Object[])target)[index];
					}

				} // end of subs

				Format formatter = null;
				if (target != null)
					formatter = MessageFormat.getDefaultFormat(target.getClass());
				else
					formatter = MessageFormat.getDefaultFormat(Null.class);
				if (formatter instanceof BeanFormat2)
					((BeanFormat2)formatter).setSpec(spec);

				toAppendTo.append(formatter.format(target));
			}
			catch (Exception e) {
				toAppendTo.append("<Unknown>");
			}

			if (tok.hasMoreElements())
				toAppendTo.append(", ");
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}
}
