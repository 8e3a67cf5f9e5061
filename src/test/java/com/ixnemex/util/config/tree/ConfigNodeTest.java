/*
 * Checks three ConfigNode behaviours: a child created through a default wrapper is attached under
 * the primary tree, a clone of a locked view keeps the locked values and leaves the locked tree
 * unchanged, and equal nodes give equal hash codes.
 */
package com.ixnemex.util.config.tree;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigNodeTest {

	@Test
	void childCreatedThroughDefaultWrapperHangsUnderPrimary() {
		ConfigNode primary = new ConfigNode();
		primary.set("x.y", "1");
		new ConfigNodeWithDefault(primary.getNode("x"), new ConfigNode()).getNodeOrCreate("z");
		assertEquals("x.z", ConfigNodeUtil.getFullKey(primary.getNode("x.z")));
	}

	@Test
	void cloneKeepsLocksAndLeavesLockedTreeAlone() {
		ConfigNode locked = new ConfigNode();
		locked.set("a", "1");
		ConfigNode copy = (ConfigNode) new ConfigNodeWithLocks(locked, new ConfigNode()).clone();
		copy.set("a", "9");
		assertEquals("1", copy.get("a"));
		assertEquals("1", locked.get("a"));
	}

	@Test
	void equalNodesHashAlike() {
		ConfigNode a = new ConfigNode(), b = new ConfigNode();
		a.set("x.y", "1");
		b.set("x.y", "1");
		assertEquals(a, b);
		// Two equal subtrees collapse to one set element only if hashCode agrees with equals.
		assertEquals(1, new java.util.HashSet<>(java.util.List.of(a.getNode("x"), b.getNode("x"))).size());
	}
}
