package com.ixnemex.text.format;

import com.ixnemex.security.KeyStoreFormatfactory;

import java.security.cert.X509Certificate;
import java.text.ChoiceFormat;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Formats a pattern of literal text and elements "{name[,type[,spec]]}", quoted as in
 * java.text.MessageFormat ("''" is one quote, text between single quotes is literal). The
 * arguments are either an Object[], where the name is the index, or a Map, where the name is the
 * key (only Map.get is used). The spec is everything after the second comma, so it may hold
 * commas itself, as in "{1,bean,name,version,class}"; braces nest inside an element. An element
 * without a type uses the default format of its value's class (see getDefaultFormat).
 */
public class MessageFormat extends Format {

	/**
	 * Element types and the factories making their formats. The spec is passed on unchanged, and
	 * is null when the element has no spec.
	 */
	private static final Map<String, FormatFactory> theFormatFactories = new HashMap<String, FormatFactory>();

	private static final String[] theDateStyles = { "full", "long", "medium", "short" };

	static {
		theFormatFactories.put("bean", new BeanFormatFactory());
		theFormatFactories.put("base64", new Base64FormatFactory());
		theFormatFactories.put("hex", HexStringFormat::getInstance);
		theFormatFactories.put("exception", ExceptionFormat::getInstance);
		theFormatFactories.put("certificate", CertificateFormat::getInstance);
		theFormatFactories.put("list", ListFormat::getInstance);
		theFormatFactories.put("set", SetFormat::getInstance);
		theFormatFactories.put("array", ObjectArrayFormat::getInstance);
		theFormatFactories.put("keystore", new KeyStoreFormatfactory());
		theFormatFactories.put("number", spec -> {
			String style = spec == null ? "" : spec.trim().toLowerCase();
			if (style.isEmpty())
				return NumberFormat.getInstance();
			if (style.equals("integer"))
				return NumberFormat.getIntegerInstance();
			if (style.equals("currency"))
				return NumberFormat.getCurrencyInstance();
			if (style.equals("percent"))
				return NumberFormat.getPercentInstance();
			return new DecimalFormat(spec);
		});
		theFormatFactories.put("date", spec -> {
			int style = dateStyle(spec);
			return style >= 0 ? DateFormat.getDateInstance(style) : new SimpleDateFormatFactory("yyyy-MM-dd").getInstance(spec);
		});
		theFormatFactories.put("time", spec -> {
			int style = dateStyle(spec);
			return style >= 0 ? DateFormat.getTimeInstance(style) : new SimpleDateFormatFactory("HH:mm:ss").getInstance(spec);
		});
		theFormatFactories.put("choice", spec -> new ChoiceFormat(spec));
	}

	/**
	 * Default format of null values and of classes without a format of their own: the string
	 * form, and "(null)" for null.
	 */
	private static final Format theToStringFormat = new Format() {
		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(obj == null ? new Null() : obj);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return null;
		}
	};

	/**
	 * The parsed pattern: a String for literal text, an Element for each "{...}".
	 */
	private List<Object> myParts = new ArrayList<Object>();

	private static class Element {
		String myName;
		/** null without a type */
		Format myFormat;
	}

	public MessageFormat(String pattern) {
		StringBuilder text = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
					text.append(c);
					i++;
				}
				else
					quoted = !quoted;
			}
			else if (c == '{' && !quoted) {
				// Quotes inside an element are kept for the spec (e.g. a date pattern), and quoted
				// braces do not count.
				StringBuilder element = new StringBuilder();
				int depth = 1;
				boolean elementQuoted = false;
				int j = i + 1;
				for (; j < pattern.length(); j++) {
					char e = pattern.charAt(j);
					if (e == '\'')
						elementQuoted = !elementQuoted;
					else if (e == '{' && !elementQuoted)
						depth++;
					else if (e == '}' && !elementQuoted && --depth == 0)
						break;
					element.append(e);
				}
				if (j == pattern.length())
					throw new IllegalArgumentException("Unmatched braces in the pattern: " + pattern);
				if (text.length() > 0)
					myParts.add(text.toString());
				text.setLength(0);
				myParts.add(makeElement(element.toString()));
				i = j;
			}
			else
				text.append(c);
		}
		if (text.length() > 0)
			myParts.add(text.toString());
	}

	private static Element makeElement(String element) {
		Element e = new Element();
		int comma = element.indexOf(',');
		e.myName = (comma < 0 ? element : element.substring(0, comma)).trim();
		if (comma >= 0) {
			String rest = element.substring(comma + 1);
			int specComma = rest.indexOf(',');
			String type = (specComma < 0 ? rest : rest.substring(0, specComma)).trim().toLowerCase();
			FormatFactory factory = theFormatFactories.get(type);
			if (factory == null)
				throw new IllegalArgumentException("Unknown format type: " + type);
			e.myFormat = factory.getInstance(specComma < 0 ? null : rest.substring(specComma + 1));
		}
		return e;
	}

	private static int dateStyle(String spec) {
		if (spec == null || spec.trim().isEmpty())
			return -1;
		for (int i = 0; i < theDateStyles.length; i++)
			if (theDateStyles[i].equals(spec.trim().toLowerCase()))
				return i;
		return -1;
	}

	/**
	 * Formats pattern with args; a null args leaves the elements as "{name}".
	 */
	public static String format(String pattern, Object... args) {
		return new MessageFormat(pattern).format(args);
	}

	/**
	 * @param c class of the value, Null.class for null
	 * @return the format used for a value of class c in an element without a type
	 */
	public static Format getDefaultFormat(Class<?> c) {
		if (Throwable.class.isAssignableFrom(c))
			return new ExceptionFormat();
		if (c == byte[].class)
			return new HexStringFormat();
		if (Object[].class.isAssignableFrom(c))
			return new ObjectArrayFormat();
		if (List.class.isAssignableFrom(c))
			return new ListFormat();
		if (Set.class.isAssignableFrom(c))
			return new SetFormat();
		if (X509Certificate.class.isAssignableFrom(c))
			return new CertificateFormat();
		return theToStringFormat;
	}

	/**
	 * @param obj Object[] or Map of the arguments, or null
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		for (Object part : myParts) {
			if (part instanceof String) {
				toAppendTo.append((String)part);
				continue;
			}
			Element e = (Element)part;
			Object value;
			if (obj instanceof Map)
				value = ((Map<?, ?>)obj).get(e.myName);
			else {
				Object[] args = (Object[])obj;
				int index = -1;
				try {
					index = Integer.parseInt(e.myName);
				}
				catch (NumberFormatException ex) {
				}
				if (args == null || index < 0 || index >= args.length) {
					toAppendTo.append('{').append(e.myName).append('}');
					continue;
				}
				value = args[index];
			}
			if (value == null)
				theToStringFormat.format(null, toAppendTo, pos);
			else if (e.myFormat == null)
				toAppendTo.append(getDefaultFormat(value.getClass()).format(value));
			else {
				String s = e.myFormat.format(value);
				// As in java.text.MessageFormat, a choice result holding elements is formatted
				// again with the same arguments.
				if (e.myFormat instanceof ChoiceFormat && s.indexOf('{') >= 0)
					s = new MessageFormat(s).format(obj);
				toAppendTo.append(s);
			}
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}
}
