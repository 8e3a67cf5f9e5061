/*
 * Converts between camel-case identifiers and arrays of lowercase words. Split breaks "fooBar"
 * into "foo" and "bar", and join title-cases every word after the first. The initialUppercase
 * flag, set at construction, decides whether join title-cases the first word too.
 */
package com.ixnemex.text;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines conversions between camel case and named format.
 */
public class CamelCase implements SplitJoin {
	boolean initialUppercase = false;

	public CamelCase() {
	}

	public CamelCase(boolean initialUppercase) {
		this.initialUppercase = initialUppercase;
	}

	public String[] split(String camelCase) {
		List<String> result = new LinkedList<String>();

		StringBuffer word = null;
		for (int i = 0; i < camelCase.length(); i++) {
			char c = camelCase.charAt(i);
			// A new word starts at the first character and at each uppercase one, so "URLPath"
			// splits into "u", "r", "l", "path".
			if (Character.isUpperCase(c) || word == null) {
				if (word != null)
					result.add(word.toString());
				word = new StringBuffer();
			}
			word.append(Character.toLowerCase(c));
		}
		// An empty input never creates a word and yields an empty array.
		if (word != null)
			result.add(word.toString());
		return result.toArray(new String[result.size()]);
	}

	public String join(String[] words) {
		boolean initial = true;
		StringBuffer result = new StringBuffer();
		for (String word : words) {
			if (initial) {
				if (initialUppercase)
					word = titleCase(word);
				initial = false;
			}
			else
				word = titleCase(word);
			result.append(word);
		}
		return result.toString();
	}

	/**
	 * Returns word with first character set to uppercase.
	 */
	public static String titleCase(String word) {
		if (word.length() == 0)
			return word;
		if (word.length() == 1)
			return word.toUpperCase();

		return word.substring(0, 1).toUpperCase() + word.substring(1, word.length());
	}
}
