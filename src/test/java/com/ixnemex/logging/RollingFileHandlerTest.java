/*
 * Tests the size, thread and time rolling file handlers, which take their pattern, limit, level,
 * formatter and encoding from LogManager properties under com.ixnemex.logging. Each test writes
 * those properties into the running JVM's LogManager before it constructs a handler, attaches the
 * handler alone to a logger of its own, logs, and closes the handler before reading the files.
 * File names come from the pattern: %4$d is filled with the roll index, %4$s with the thread name
 * and %1$tQ with a time in milliseconds.
 */
package com.ixnemex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollingFileHandlerTest {

	@TempDir
	Path dir;

	/** Sets (or with "" removes) this package's properties in the JVM's LogManager, leaving the rest. */
	static void configure(String props) throws Exception {
		// Properties.load reads ISO-8859-1, hence that charset; updateConfiguration calls the
		// returned function with each key's old and new value, and for this package it returns the
		// new value, which is null when the stream lacks the key, so the key is removed.
		LogManager.getLogManager().updateConfiguration(new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)),
				k -> k.startsWith("com.ixnemex.logging.") ? (o, n) -> n : (o, n) -> o);
	}

	@AfterEach
	void unconfigure() throws Exception {
		configure("");
	}

	static Logger logger(String name, Handler h) {
		// Records stay with the given handler and pass at every logger level, so only the
		// handler's own level filters them.
		Logger log = Logger.getLogger(name);
		log.setUseParentHandlers(false);
		log.setLevel(Level.ALL);
		log.addHandler(h);
		return log;
	}

	static String read(Path p) throws Exception {
		// Tests that configure encoding=UTF-16BE read their files back with it; a wrong encoding
		// in the handler would garble the expected text.
		return Files.readString(p, StandardCharsets.UTF_16BE);
	}

	@Test
	void sizeRollsAtLimitWithConfiguredLevelFormatterAndEncoding() throws Exception {
		Level negative = Level2.NEGATIVE; // a custom level is known to Level.parse once its class is loaded
		String c = "com.ixnemex.logging.SizeRollingFileHandler.";
		// With a limit of 150, size-0.log holds the first two logged records and the third starts
		// size-1.log; the INFO record must appear in neither file, and the "ü" checks the UTF-16BE
		// encoding.
		configure(c + "pattern=" + dir + "/size-%4$d.log\n" + c + "limit=150\n" + c + "level=NEGATIVE\n"
				+ c + "formatter=com.ixnemex.logging.OneLineMessageFormatFormatter\n" + c + "encoding=UTF-16BE\n");
		SizeRollingFileHandler h = new SizeRollingFileHandler();
		Logger log = logger("logs.size", h);
		try {
			log.info("below");
			log.log(negative, "r\u00fc1");
			log.warning("r2");
			log.log(negative, "r3");
		}
		finally {
			log.removeHandler(h);
			h.close();
		}
		String first = read(dir.resolve("size-0.log"));
		assertTrue(first.matches("(?s)\\S+ - NEGATIVE: r\u00fc1 \\R\\S+ - WARNING: r2 \\R"), first);
		assertTrue(read(dir.resolve("size-1.log")).endsWith(" - NEGATIVE: r3 " + System.lineSeparator()));
		// The four calls roll the file only once.
		assertFalse(Files.exists(dir.resolve("size-2.log")));
	}

	@Test
	void threadAndTimeHandlersPickFilesFromPattern() throws Exception {
		// The expected file names show that '/' and ':' in thread names become '_', so both
		// threads named "w/1" write to t-w_1.log and "w:2" writes to t-w_2.log.
		configure("com.ixnemex.logging.ThreadRollingFileHandler.pattern=" + dir + "/t-%4$s.log\n"
				+ "com.ixnemex.logging.ThreadRollingFileHandler.encoding=UTF-16BE\n"
				+ "com.ixnemex.logging.ThreadRollingFileHandler.formatter=com.ixnemex.logging.OneLineMessageFormatFormatter\n"
				+ "com.ixnemex.logging.TimeRollingFileHandler.pattern=" + dir + "/time-%1$tQ.log\n"
				+ "com.ixnemex.logging.TimeRollingFileHandler.encoding=UTF-16BE\n"
				+ "com.ixnemex.logging.TimeRollingFileHandler.level=WARNING\n");
		ThreadRollingFileHandler th = new ThreadRollingFileHandler();
		TimeRollingFileHandler ti = new TimeRollingFileHandler();
		Logger log = logger("logs.thread", th);
		log.addHandler(ti);
		try {
			// Each thread is joined before the next starts, so the records arrive in a fixed
			// order.
			for (String name : new String[] { "w/1", "w:2", "w/1" }) {
				Thread t = new Thread(() -> log.warning("from " + Thread.currentThread().getName()), name);
				t.start();
				t.join();
			}
			log.info("main");
		}
		finally {
			log.removeHandler(th);
			log.removeHandler(ti);
			th.close();
			ti.close();
		}
		assertTrue(read(dir.resolve("t-w_1.log")).matches("(?s)\\S+ - WARNING: from w/1 \\R\\S+ - WARNING: from w/1 \\R"));
		assertTrue(read(dir.resolve("t-w_2.log")).contains("WARNING: from w:2"));
		assertTrue(read(dir.resolve("t-main.log")).contains("INFO: main"));
		// the time pattern is checked once per 10 s, so all records go to the first file; INFO is below its level
		try (var files = Files.list(dir)) {
			Path time = files.filter(p -> p.getFileName().toString().startsWith("time-")).findFirst().orElseThrow();
			String xml = read(time);
			// The time handler has no formatter configured and writes XML, one <record> element
			// per record: three WARNINGs pass, and the INFO "main" is below its level.
			assertEquals(3, xml.split("<record>").length - 1, xml);
			assertFalse(xml.contains("main"));
		}
	}

	@Test
	void patternWithoutIndexAppendsToTheOneFile() throws Exception {
		// The pattern has no %4$d index, so the handler appends after the existing "old" line and
		// never rolls, even though the first record already passes the limit of 10.
		Files.writeString(dir.resolve("one.log"), "old\n");
		String c = "com.ixnemex.logging.SizeRollingFileHandler.";
		configure(c + "pattern=" + dir + "/one.log\n" + c + "limit=10\n" + c + "formatter=java.util.logging.SimpleFormatter\n");
		SizeRollingFileHandler h = new SizeRollingFileHandler();
		Logger log = logger("logs.one", h);
		try {
			log.info("a");
			log.info("b");
		}
		finally {
			log.removeHandler(h);
			h.close();
		}
		String s = Files.readString(dir.resolve("one.log"));
		assertTrue(s.startsWith("old\n") && s.contains("INFO: a") && s.contains("INFO: b"), s);
		try (var files = Files.list(dir)) {
			assertEquals(1, files.count());
		}
	}

	@Test
	void closeEndsTheXmlLogOnce() throws Exception {
		configure("com.ixnemex.logging.SizeRollingFileHandler.pattern=" + dir + "/x-%4$d.log\n");
		SizeRollingFileHandler h = new SizeRollingFileHandler();
		Logger log = logger("logs.xml", h);
		try {
			log.info("a");
		}
		finally {
			log.removeHandler(h);
			h.close();
			// A second close must not add another tail, as the endsWith check on
			// "</record>\n</log>\n" shows.
			h.close();
		}
		String xml = Files.readString(dir.resolve("x-0.log"));
		assertTrue(xml.startsWith("<?xml") && xml.endsWith("</record>\n</log>\n"), xml);
	}

	@Test
	void threadsLoggingAtOnceEachWriteAllTheirRecordsToTheirOwnFile() throws Exception {
		// Two threads each log 300 records at once; every write failure goes to the ErrorManager
		// below, and each thread's file must hold exactly its own 300 records and none from the
		// other thread.
		configure("com.ixnemex.logging.ThreadRollingFileHandler.pattern=" + dir + "/thread-%4$s.log\n"
				+ "com.ixnemex.logging.ThreadRollingFileHandler.formatter=java.util.logging.SimpleFormatter\n");
		ThreadRollingFileHandler h = new ThreadRollingFileHandler();
		java.util.List<Exception> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
		h.setErrorManager(new java.util.logging.ErrorManager() {
			@Override
			public void error(String msg, Exception ex, int code) {
				errors.add(ex);
			}
		});
		Logger log = logger("logs.threads", h);
		Thread[] threads = new Thread[2];
		try {
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new Thread(() -> {
					for (int n = 0; n < 300; n++) {
						log.info(Thread.currentThread().getName() + " " + n);
					}
				}, "t" + i);
			}
			for (Thread t : threads) {
				t.start();
			}
			for (Thread t : threads) {
				t.join();
			}
		}
		finally {
			log.removeHandler(h);
			h.close();
		}
		assertEquals(0, errors.size(), () -> errors.get(0).toString());
		for (Thread t : threads) {
			String s = Files.readString(dir.resolve("thread-" + t.getName() + ".log"));
			assertEquals(300, s.split("INFO: " + t.getName() + " ").length - 1, s);
			// Counting all "INFO: " markers as well as the thread's own shows that no record from
			// the other thread landed here.
			assertEquals(300, s.split("INFO: ").length - 1, s);
		}
	}
}
