/*
 * Checks that CamelCase splits a camel-case name into lower-case words and joins them back, with
 * the boolean constructor giving an upper-case first letter. It also checks that
 * TruncatingSeparatedStringIterator yields a dotted name with its last part dropped one step at a
 * time, down to the empty string.
 */
package com.ixnemex.text;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class CamelCaseTest {

	@Test
	void splitsJoinsAndTruncates() {
		SplitJoin lower = new CamelCase();
		SplitJoin upper = new CamelCase(true);
		String[] words = lower.split("fooBarX");
		assertArrayEquals(new String[] { "foo", "bar", "x" }, words);
		assertEquals("fooBarX", lower.join(words));
		assertEquals("FooBarX", upper.join(upper.split("FooBarX")));
		// An empty string gives no words at all, not one empty word.
		assertEquals(0, lower.split("").length);

		List<String> names = new ArrayList<>();
		TruncatingSeparatedStringIterator it = new TruncatingSeparatedStringIterator(".a.b.c");
		it.forEachRemaining(names::add);
		assertEquals(List.of(".a.b.c", ".a.b", ".a", ""), names);
		assertThrows(NoSuchElementException.class, it::next);
	}
}
