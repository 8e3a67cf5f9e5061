/*
 * Checks how CommandLine parses dash switches with optional values and trailing arguments, and
 * that it refuses a switch outside a given list.
 */
package com.ixnemex.util.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

public class CommandLineTest {

	@Test
	public void switchesValuesAndArguments() {
		CommandLine cl = new CommandLine(new String[] { "-a", "1", "-b", "-c", "x", "y", "-d" });
		assertEquals(List.of("a", "b", "c"), cl.getSwitches());
		assertEquals("1", cl.get("a"));
		// A switch followed by another switch has no value and reads back as the string true.
		assertEquals("true", cl.get("b"));
		assertEquals("x", cl.get("c"));
		// once an argument is found, every later word is an argument
		assertEquals(List.of("y", "-d"), cl.getArguments());
	}

	@Test
	public void unknownSwitchIsRefused() {
		// The second argument lists the allowed switch names separated by spaces, and z is not
		// among them.
		assertThrows(SwitchUnknownException.class,
			() -> new CommandLine(new String[] { "-a", "-z" }, "a b"));
	}
}
