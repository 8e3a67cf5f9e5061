/*
 * Exercises the configuration tree. A SimpleConfigNode is built from dotted keys with typed
 * setters and found again without regard to case. Wrapping nodes are then layered on it: defaults
 * under a primary tree, locked values over it, key shadowing, and ${name} substitution through a
 * chain of substituters. Each wrapper is built over trees made earlier in the same method, and the
 * substitution section changes root, so the later sections depend on the state the earlier ones
 * leave.
 */
package com.ixnemex.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ConfigTreeTest {

	@Test
	void treeOverlaysAndSubstitution() {
		SimpleConfigNode root = new SimpleConfigNode();
		root.getsOrCreate("server.port").setInt(8080);
		root.getsOrCreate("server.Host").setString("${host}");
		root.getsOrCreate("server.secure").setString(" Yes ");
		root.getsOrCreate("server.mask").setString("0x10");
		// Setting an int over a node that holds "0x10" keeps the hexadecimal form, so the string
		// reads back as "0xff" while the int is 255.
		root.getsOrCreate("server.mask").setInt(255);
		root.getsOrCreate("key").setByteArray(new byte[] {1, (byte) 0xab});
		assertEquals(8080, root.getMandatory("SERVER").get("port").getInt());
		assertTrue(root.get("server").get("secure").getBoolean());
		assertEquals("0xff", root.getsOrCreate("server.mask").getString());
		assertEquals(255, root.getsOrCreate("server.mask").getInt());
		assertArrayEquals(new byte[] {1, (byte) 0xab}, root.get("key").getByteArray());
		List<String> seen = new ArrayList<>();
		for (Iterator<ConfigNode> it = root.descendants(); it.hasNext();) seen.add(ConfigNodeUtil.getFullKey(it.next()));
		// Descendants come in insertion order, each parent before its children, and full keys keep
		// the case they were created with ("Host").
		assertEquals(List.of("server", "server.port", "server.Host", "server.secure", "server.mask", "key"), seen);
		assertEquals("server", ConfigNodeUtil.allButLastKeyOf("server.port"));
		assertThrows(NoSuchElementException.class, () -> root.getMandatory("missing"));

		// defaults fill gaps, writes go to primary
		SimpleConfigNode defaults = new SimpleConfigNode();
		defaults.getsOrCreate("server.port").setString("1");
		defaults.getsOrCreate("server.timeout").setString("30");
		SimpleConfigNode primary = new SimpleConfigNode();
		primary.getsOrCreate("server.port").setString("2");
		ConfigNode withDefault = new ConfigNodeWithDefault(primary, defaults);
		assertEquals("2", withDefault.get("server").get("port").getString());
		assertEquals("30", withDefault.get("server").get("timeout").getString());
		// A node reached through the default layer is written into primary, which creates
		// server.timeout there, while the defaults tree keeps its "30".
		withDefault.get("server").get("timeout").setString("5");
		assertEquals("5", primary.getsOrCreate("server.timeout").getString());
		assertEquals("30", defaults.getsOrCreate("server.timeout").getString());
		assertEquals("server.timeout", ConfigNodeUtil.getFullKey(withDefault.get("server").get("timeout")));
		SimpleConfigNode other = new SimpleConfigNode();
		other.getsOrCreate("server.port").setString("3");
		ConfigNode removed = new ConfigNodeWithDefault(other, defaults).remove("server");
		assertEquals(Set.of("port", "timeout"), Set.copyOf(removed.keys()));
		assertEquals("30", removed.get("timeout").getString());

		// locked values hide writable ones
		ConfigNode locks = new ConfigNodeWithLocks(primary, defaults);
		// The locks node gives the value "1" from its second tree over the "2" held in primary.
		assertEquals("1", locks.get("server").get("port").getString());

		// shadowing hides keys at every depth, in any case
		ConfigNode shadow = new ShadowingConfigNode(root, Set.of("PORT"));
		assertNull(shadow.get("server").get("port"));
		// Shadowed names are compared without case and also disappear from keys(), which lists
		// "host" in lower case although it was created as "Host".
		assertEquals(List.of("host", "secure", "mask"), shadow.get("server").keys());

		// substitution: first substituter wins, unknown references stay
		MapTextSubstituter first = new MapTextSubstituter();
		first.add("host", "a$1\\b");
		MapTextSubstituter second = new MapTextSubstituter();
		second.add("host", "ignored");
		second.add("other", "x");
		SerialSubstituter serial = new SerialSubstituter();
		serial.addSubstituter(first);
		serial.addSubstituter(second);
		ConfigNode subst = new TextSubstitutingConfigNode(root, serial);
		// The replacement text is inserted as it stands, so "$1" and the backslash are not taken
		// as group references or escapes.
		assertEquals("a$1\\b", subst.get("server").get("host").getString());
		root.getsOrCreate("server.Host").setString("${other}-${none}");
		assertEquals("x-${none}", subst.get("server").get("host").getString());
	}
}
