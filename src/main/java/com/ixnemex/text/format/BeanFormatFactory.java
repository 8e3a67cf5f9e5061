/*
 * Chooses how JavaBeans are formatted. A null or blank spec yields BeanFormat, which lists every
 * readable property. Any other spec yields BeanFormat2, which prints only the property paths the
 * spec names.
 */
package com.ixnemex.text.format;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Format factory which creates an instance of the Format which formats JavaBeans.
 */
public class BeanFormatFactory implements FormatFactory {

	class BeanFormat extends Format {
		Locale myLocale;

		public BeanFormat(String spec, Locale locale) {
			myLocale = locale;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			Method methods[] = obj.getClass().getMethods();
			boolean first = true;
			for (int i = 0; i < methods.length; i++) {
				try {
					// Only public, non-static, no-argument methods that return a value and are
					// named longer than "get" or "is" count as getters; getClass is excluded.
					if (methods[i].getParameterTypes().length != 0 || methods[i].getReturnType().equals(void.class) ||
							Modifier.isStatic(methods[i].getModifiers()) || methods[i].getName().equals("getClass"))
						continue;
					int prefixLength = 0;
					if (methods[i].getName().length() > 3 && methods[i].getName().startsWith("get"))
						prefixLength = 3;
					else if (methods[i].getName().length() > 2 && methods[i].getName().startsWith("is"))
						prefixLength = 2;
					else
						continue;
					Object rv = methods[i].invoke(obj);
					// Properties whose value is null are left out, along with their separator.
					if (rv == null)
						continue;
					if (!first)
						toAppendTo.append(", ");
					else
						first = false;
					// The name after the prefix is lowercased entirely, so getFirstName gives
					// "firstname=" followed by the value in its default format.
					toAppendTo.append(methods[i].getName().substring(prefixLength, prefixLength + 1).toLowerCase()).append(
							methods[i].getName().substring(prefixLength + 1).toLowerCase());
					toAppendTo.append("=");
					toAppendTo.append(MessageFormat.getDefaultFormat(rv.getClass()).format(rv));
				}
				catch (Exception e) {}
			}
			return toAppendTo;
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return null;
		}
	}

	@Override
	public Format getInstance(String spec) {
		if (spec == null || spec.trim().length() == 0)
			return new BeanFormat(spec, null);
		return new BeanFormat2(spec, null);
	}
}
