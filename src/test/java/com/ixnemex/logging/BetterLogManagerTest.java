/*
 * Starts small programs in child JVMs that use BetterLogManager as the java.util.logging manager
 * and read a properties file written to a temporary directory, then checks the files and console
 * output those programs leave. The first test defines handlers by name (h1, h2, h3) with their own
 * class, pattern, limit, level and formatter keys. It attaches them to the root and to "app" and
 * checks which records reach which file. The second test checks that the logger tree is relinked
 * when a middle logger is created after one of its descendants.
 */
package com.ixnemex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs {@link Main} in a JVM whose log manager is BetterLogManager. */
class BetterLogManagerTest {

	/**
	 * Logs through "app.sub", which inherits level FINE and the handlers h2, h3 and h1 from "app",
	 * and through "other", which only has the root's INFO level and its handler h1; "other.fine"
	 * is dropped by that level.
	 */
	public static class Main {
		public static void main(String[] args) {
			Logger app = Logger.getLogger("app.sub");
			app.fine("fine to app");
			app.info("info to app");
			Logger other = Logger.getLogger("other");
			other.fine("below root level");
			other.info("other info");
			other.info("other again");
		}
	}

	/**
	 * Creates "a" and "a.b.c" before "a.b", then prints the parent of "a.b.c", the parent of "a.b"
	 * and the name of "a", so that the output shows whether "a.b" was slotted in between.
	 */
	public static class Pivot {
		public static void main(String[] args) {
			Logger a = Logger.getLogger("a");
			Logger abc = Logger.getLogger("a.b.c");
			Logger ab = Logger.getLogger("a.b");
			System.out.print(abc.getParent().getName() + " " + ab.getParent().getName() + " " + a.getName());
		}
	}

	@TempDir
	Path dir;

	@Test
	void namedHandlersFromConfiguration() throws Exception {
		String c = "com.ixnemex.logging.";
		Path config = dir.resolve("logging.properties");
		// h1 gets its formatter from the class-wide SizeRollingFileHandler key and a limit of 120;
		// h2's own level FINE is expected to win over the class-wide WARNING of
		// TimeRollingFileHandler; h3 names a class that cannot be loaded.
		Files.writeString(config, String.join("\n", ".level=INFO", ".handlers=h1",
				"h1.class=" + c + "SizeRollingFileHandler", "h1.pattern=" + dir + "/h1-%4$d.log", "h1.limit=120",
				c + "SizeRollingFileHandler.formatter=" + c + "OneLineMessageFormatFormatter",
				"app.level=FINE", "app.useParentHandlers=false", "app.handlers=h2, h3,h1", "h3.class=no.such.Handler",
				"h2.class=" + c + "TimeRollingFileHandler", "h2.pattern=" + dir + "/h2.log", "h2.level=FINE",
				"h2.formatter=java.util.logging.SimpleFormatter", c + "TimeRollingFileHandler.level=WARNING", ""));
		// The child uses the current JVM's java binary and this test's class path; stdout and
		// stderr both go to out.txt, so the handler load failure can be read back, and that text
		// is shown if the exit code is not 0.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.logging.manager=" + c + "BetterLogManager", "-Djava.util.logging.config.file=" + config,
				"-cp", System.getProperty("java.class.path"), Main.class.getName())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("out.txt")));
		// h1 is one instance shared by the root and "app"; its limit and the class-wide formatter apply
		String[] h1 = Files.readString(dir.resolve("h1-0.log")).split(System.lineSeparator());
		// h1-0.log takes the two "app.sub" records and the first "other" INFO; the limit of 120
		// sends the last "other" record on to h1-1.log.
		assertEquals(3, h1.length);
		assertTrue(h1[0].endsWith(" - FINE: fine to app ") && h1[1].endsWith(" - INFO: info to app ")
				&& h1[2].endsWith(" - INFO: other info "), String.join("|", h1));
		assertTrue(Files.readString(dir.resolve("h1-1.log")).endsWith(" - INFO: other again " + System.lineSeparator()));
		String h2 = Files.readString(dir.resolve("h2.log"));
		// h2 is attached only to "app", so records of "other" never reach it, and h1's formatter
		// does not apply to it.
		assertTrue(h2.contains("FINE: fine to app") && h2.contains("INFO: info to app") && !h2.contains("other"), h2);
		// The unloadable h3 is reported once on the console and skipped, while h2 and h1 on "app"
		// still receive records.
		assertEquals("Unable to load log handler no.such.Handler", Files.readString(dir.resolve("out.txt")).trim());
		// Besides those two, only h1-0.log, h1-1.log and h2.log were written.
		assertEquals(5, new File(dir.toString()).list().length); // with the configuration and out.txt
	}

	@Test
	void aLoggerAddedBetweenBecomesTheParentOfExistingDescendants() throws Exception {
		Path config = dir.resolve("logging.properties");
		Files.writeString(config, ".level=INFO\n");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.logging.manager=com.ixnemex.logging.BetterLogManager", "-Djava.util.logging.config.file=" + config,
				"-cp", System.getProperty("java.class.path"), Pivot.class.getName())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// "a.b.c" was first linked straight to "a"; once "a.b" exists it must be the parent of
		// "a.b.c", and "a.b" itself must hang under "a".
		assertEquals("a.b a a", Files.readString(dir.resolve("out.txt")));
	}
}
