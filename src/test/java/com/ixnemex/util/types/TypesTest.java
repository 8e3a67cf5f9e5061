/*
 * Exercises the util.types helpers through JUnit assertions: a case-insensitive map wrapper and a
 * properties loader that uses it, a blocking queue, an iterator with pushback, name-ordered codes,
 * a vector with a hit count, and reflective bean accessors. Each test builds fresh objects. The
 * Bean class is the one piece shared, used by the reflection test. The queue test starts a helper
 * thread that pushes after a delay, so pop has to wait for it.
 */
package com.ixnemex.util.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class TypesTest {

	@Test
	void caseInsensitiveMapsAndProperties(@TempDir Path dir) throws Exception {
		// The map is copied into a HashMap because the wrapper rewrites the keys of the map it is
		// given, as the next assertion shows, and a Map.of result could not be changed.
		Map<String, Integer> backing = new HashMap<>(Map.of("Foo", 1, "Bar", 2));
		Map<String, Integer> m = new CaseInsensitiveMap<>(backing);
		assertEquals(Map.of("foo", 1, "bar", 2), backing); // re-keyed in place
		m.put("BAR", 3);
		assertEquals(3, m.get("bAr"));
		// put("BAR") overwrites the lower-cased "bar" entry instead of adding one. With keys foo
		// and bar, remove("FOO") returns 1 and leaves one entry.
		assertTrue(m.containsKey("FOO") && m.remove("FOO") == 1 && m.size() == 1);

		Path f = dir.resolve("p.properties");
		// The padded "DB.Url = jdbc:x " is expected back as "jdbc:x". DB.Empty is expected to be
		// dropped because SkipEmptyStringValues=true sits in the same file. Bad=x is there only to
		// give a non-numeric value.
		Files.writeString(f, "SkipEmptyStringValues=true\nDB.Url = jdbc:x \nDB.Empty=\nFlag=yes\nNum=12\nBad=x\n");
		Properties defaults = new Properties();
		defaults.setProperty("Def.Key", "d");
		PropertiesIgnoreCase p = new PropertiesIgnoreCase(f.toString());
		// The defaults are passed as a PropertiesIgnoreCase, and the upper-case DEF.KEY lookup
		// below reaches the "Def.Key" entry through them.
		p.setDefaults(new PropertiesIgnoreCase(defaults));
		assertEquals("jdbc:x", p.getProperty("db.URL"));
		assertEquals("d", p.getProperty("DEF.KEY"));
		assertFalse(p.containsKey("db.empty")); // skipped as the file asked
		// Each call returns its own default, so the stored "yes" is not read as either boolean
		// value here.
		assertTrue(p.getBooleanValue("flag", true) && !p.getBooleanValue("flag", false));
		assertEquals(12, p.getIntValue("NUM", 0));
		assertEquals(7, p.getIntValue("none", 7));
		// A missing key falls back to the default (7), but a present value that is not a number
		// throws instead of falling back.
		assertThrows(NumberFormatException.class, () -> p.getIntValue("bad", 0));
		// The prefix matches without regard to case. The result keys are the lower-cased rest of
		// each key ("DB.Url" gives "url"), and DB.Empty is absent because it was skipped on load.
		assertEquals(Map.of("url", "jdbc:x"), p.startsWith("Db."));
		// Wrapping a PropertiesIgnoreCase in a CaseInsensitiveMap keeps p itself as the backing
		// map instead of wrapping it a second time.
		assertSame(p, ((CaseInsensitiveMap<Object, Object>) new CaseInsensitiveMap<>(p)).myMap);
	}

	/**
	 * The timeout runs the test on its own thread, so a pop that never returns fails after 20
	 * seconds instead of hanging the run.
	 */
	@Test
	@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void queueIteratorAndCodeNames() throws Exception {
		NxQueue<String> q = new NxQueue<>();
		Thread t = new Thread(() -> {
			try {
				// The delay gives pop time to start waiting before anything is pushed.
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
				// ends early
			}
			q.push("late");
		});
		t.start();
		// Thread.interrupted() below both checks the flag and clears it, so the interrupt does not
		// leak into later tests.
		Thread.currentThread().interrupt(); // pop waits on through an interrupt and keeps the flag
		assertEquals("late", q.pop());
		assertTrue(Thread.interrupted());
		// push returns true, and peek returns the head without removing it: FIFO order, two
		// entries.
		assertTrue(q.push("a") && q.push("b") && "a".equals(q.peek()) && q.getSize() == 2);

		PushbackIterator<String> it = new PushbackIterator<>(new ArrayList<>(List.of("x", "y")).iterator());
		assertEquals("x", it.next());
		it.pushback("p1");
		it.pushback("p2");
		// remove discards the latest pushed-back item even though next() never returned it. The
		// remaining p1 then comes before the underlying "y".
		it.remove(); // drops p2
		List<String> rest = new ArrayList<>();
		it.forEachRemaining(rest::add);
		assertEquals(List.of("p1", "y"), rest);

		// The ordering ignores case and the code: "alpha" (3) counts as a duplicate of "Alpha"
		// (1), which was added first and is kept. "beta" still sorts after "Alpha" despite its
		// lower code.
		TreeSet<CodeName> names = new TreeSet<>(List.of(new CodeName(2, "beta"), new CodeName(1, "Alpha"), new CodeName(3, "alpha")));
		assertEquals("[Alpha, beta]", names.toString());
		// equals, unlike the ordering, is case-sensitive and ignores the code, so the two can
		// disagree.
		assertFalse(new CodeName(1, "Alpha").equals(new CodeName(1, "alpha")));
		assertEquals(new CodeName(1, "x"), new CodeName(2, "x"));

		VectorPlus<String> v = new VectorPlus<>(List.of("a"));
		// A hit count of zero still counts as set, and setting it leaves the elements alone.
		v.setNumberOfHits(0);
		assertTrue(v.hasNumberOfHitsBeenSet() && v.size() == 1);
	}

	/**
	 * The method names mix case and prefixes. setFOOBAR and getFooBar name one property only when
	 * matching ignores case, and addItem throws so that the adder's invoke path can be observed.
	 */
	public static class Bean {
		String foo;

		public void setFOOBAR(String s) {
			foo = s;
		}

		public String getFooBar() {
			return foo;
		}

		public boolean isOn() {
			return true;
		}

		public void addItem(String s) {
			throw new IllegalStateException(s);
		}

		public void doRun() {
		}
	}

	@Test
	void beanProperties() throws Exception {
		// The get, set, is and do prefixes are cut and only the next letter is lower-cased, so
		// FOOBAR becomes fOOBAR. A name without one of these prefixes, such as wait, comes back
		// unchanged.
		assertEquals(Arrays.asList("fooBar", "fOOBAR", "on", "run", "wait"),
				Arrays.asList(BeanUtil.getProperty(Bean.class.getMethod("getFooBar")),
						BeanUtil.getProperty(Bean.class.getMethod("setFOOBAR", String.class)),
						BeanUtil.getProperty(Bean.class.getMethod("isOn")),
						BeanUtil.getProperty(Bean.class.getMethod("doRun")), BeanUtil.getProperty(Object.class.getMethod("wait"))));

		BeanUtil2 bu = new BeanUtil2();
		Bean b = new Bean();
		// Matching is case-sensitive until setCaseInSensitive(true), so "fooBar" finds no setter
		// and maybeSetOn quietly does nothing.
		assertNull(bu.getSetter(b, "fooBar"));
		bu.maybeSetOn(b, "fooBar", "ignored");
		assertNull(b.foo);
		bu.setCaseInSensitive(true);
		bu.maybeSetOn(b, "fooBar", "v");
		assertEquals("v", bu.getGetter(b, "FOOBAR").invoke(b));
		assertEquals("isOn", bu.getIser(b, "on").getName());
		// Method.invoke wraps the adder's own exception in an InvocationTargetException, and the
		// original exception is its cause.
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> bu.getAdder(b, "item").invoke(b, "boom"));
		assertEquals("boom", e.getCause().getMessage());
	}
}
