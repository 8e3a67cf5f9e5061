/*
 * Checks this package's MessageFormat: the bean type following getters and indexes, default
 * rendering of lists, sets, arrays, byte arrays, exceptions and dates, the base64 type and quote
 * doubling. It also covers map arguments keyed by the whole brace content, null argument arrays,
 * choice patterns, and errors for a broken or unknown element.
 */
package com.ixnemex.text.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MessageFormatTest {

	/**
	 * Public so the bean format can call its getters; items[1] is a list and items[5] is out of
	 * range, printing as <Unknown>.
	 */
	public static class Box {
		public String getName() {
			return "box";
		}

		public Object[] getItems() {
			return new Object[] { "a", Arrays.asList("b", "c") };
		}
	}

	@Test
	void formatsBeanElementsAndDefaultFormats() {
		TimeZone zone = TimeZone.getDefault();
		// UTC makes new Date(0L) print the same on every machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Object[] args = { new Box(), Arrays.asList("a", 7), new TreeSet<>(Set.of("x", "y")), new Object[] { "p", null },
				new byte[] { 1, (byte)0xAB }, new FileNotFoundException("f"), "hi".getBytes(), new Date(0L) };
		// Index 9 has no argument and stays as written, and each doubled quote gives one quote.
		assertEquals("box, [b, c], <Unknown> | [a, 7] | x y  | p (null)  | 01AB | file not found (f) | aGk= | 1970-01-01 00:00 | 'q' {9}",
				MessageFormat.format("{0,bean,name,items[1],items[5]} | {1} | {2} | {3} | {4} | {5} | {6,base64} | "
						+ "{7,date} {7,time,HH:mm} | ''q'' {9}", args));
		TimeZone.setDefault(zone);
	}

	@Test
	void mapKeysHoldNestedBracesAndNullArgsStayUnfilled() {
		// The get method echoes its key in angle brackets, so the output shows which text, nested
		// braces included, was taken as the key.
		Map<String, Object> map = new AbstractMap<String, Object>() {
			@Override
			public Set<Map.Entry<String, Object>> entrySet() {
				return null;
			}

			@Override
			public Object get(Object key) {
				return "<" + key + ">";
			}
		};
		assertEquals("<date;;{other}> '{x}' <a>", new MessageFormat("{date;;{other}} '''{x}''' {a}").format(map));
		// With a null argument array each element stays as written, and its format type is
		// dropped.
		assertEquals("n={0} {x}", MessageFormat.format("n={0} {x,number}", (Object[])null));
		assertEquals("2 files", MessageFormat.format("{0,choice,0#no files|1#one file|1<{0} files}", 2));
		assertThrows(IllegalArgumentException.class, () -> MessageFormat.format("{0", 1));
		assertThrows(IllegalArgumentException.class, () -> MessageFormat.format("{0,nosuchtype}", 1));
	}
}
