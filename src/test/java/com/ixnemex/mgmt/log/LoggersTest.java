/*
 * Checks notification logging built from a configuration tree. The first test gives the agent five
 * "log.N" loggers that inherit format, source and filter from "log.loggerdef" unless they set
 * their own. It fires two Probe notifications and reads them back from captured stdout, a loopback
 * TCP socket, a loopback UDP socket, the Recorder and rotating files. The other tests build single
 * loggers through LoggerFactory to check format parameters and setting errors, and check that
 * CriticalLogger appends.
 */
package com.ixnemex.mgmt.log;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.mgmt.Agent;
import com.ixnemex.mgmt.Broadcaster;
import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.util.config.tree.ConfigNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.ObjectName;

class LoggersTest {

	/** A logger named by class in the configuration (type java:...). */
	public static class Recorder extends Logger {
		/**
		 * Both tests that build a Recorder share this list, so each clears it first; copy-on-write
		 * lets the test stream over it while lines are being added.
		 */
		static final List<String> theLines = new CopyOnWriteArrayList<>();

		public Recorder(ConfigNode config) throws Exception {
			super(config);
		}

		@Override
		public void handleNotification(Notification not, Object handbackObject) {
			theLines.add(formatFullText(not));
		}
	}

	/**
	 * The test expects probe.full (oper, level 4) to log with severity 'e' and probe.step (trace,
	 * level 2) with 'f'; {0} takes the first argument given to fireNotification.
	 */
	static class Probe extends Broadcaster {
		Probe() {
			init("probe");
			myNotificationTable.put("probe.full", new ID2Notification(this, "oper", 4, "probe.full", "Disk {0} full", myObjectName));
			myNotificationTable.put("probe.step", new ID2Notification(this, "trace", 2, "probe.step", "step {0}", myObjectName));
		}
	}

	/**
	 * Polls for about 10 s (100 tries of 100 ms), then asserts once more, so a timeout fails the
	 * test instead of passing quietly.
	 */
	static void await(BooleanSupplier b) throws InterruptedException {
		for (int i = 0; i < 100 && !b.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	static ConfigNode config(String... keyValues) {
		ConfigNode cn = new ConfigNode();
		cn.setCaseIgnore();
		for (int i = 0; i < keyValues.length; i += 2) cn.set(keyValues[i], keyValues[i + 1]);
		return cn;
	}

	@Test
	void agentLogsToEveryLoggerType(@TempDir File dir) throws Exception {
		Recorder.theLines.clear();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ServerSocket tcp = new ServerSocket(0, 1, loopback); DatagramSocket udp = new DatagramSocket(0, loopback)) {
			System.setOut(new PrintStream(buf, true, "ISO-8859-1"));
			// Format parameters act as width, start and length (worked in loggerRulesAndErrors),
			// so "{severity;,,1}" keeps one letter; log.4 and log.5 replace the format and filter
			// they inherit, and log.5 opens a new file every 2 s, offset by 1 s.
			Agent.init(config("domain", "loggers",
					"log.loggerdef.format.fields", "{severity;,,1} {source} {message}",
					"log.loggerdef.format.source", "displayName",
					"log.loggerdef.filter", "type=probe",
					"log.1.type", "stdout",
					"log.2.type", "stream", "log.2.host", loopback.getHostName(), "log.2.port", "" + tcp.getLocalPort(),
					"log.3.type", "syslog", "log.3.host", loopback.getHostName(), "log.3.port", "" + udp.getLocalPort(),
					"log.3.facility", "local3",
					"log.4.type", "java:" + Recorder.class.getName(), "log.4.format.fields", "{class}|{type}|{threadname}|{message}",
					"log.5.type", "file", "log.5.prefix", dir + "/app", "log.5.filedate", "HHmmss",
					"log.5.period", "PT2S", "log.5.offset", "PT1S", "log.5.filter", "none"));
			Probe p = new Probe();
			await(() -> p.notificationHasLogger("probe.full"));
			p.fireNotification("probe.full", new Object[] {"/var"});
			p.fireNotification("probe.step", new Object[] {1});
			await(() -> buf.toString().contains("e probe Disk /var full"));
			// The stream logger connects as a client; its lines arrive in firing order, each as
			// severity letter, source display name and message.
			try (Socket s = tcp.accept()) {
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				assertEquals("e probe Disk /var full", in.readLine());
				assertEquals("f probe step 1", in.readLine());
			}
			udp.setSoTimeout(10000);
			DatagramPacket d = new DatagramPacket(new byte[2000], 2000);
			udp.receive(d);
			// local3 (19) * 8 + error (3) for an oper error, then debug (7) for a trace
			assertTrue(new String(d.getData(), 0, d.getLength(), StandardCharsets.ISO_8859_1).matches("<155>.{15} .+: e probe Disk /var full\n"));
			udp.receive(d);
			assertTrue(new String(d.getData(), 0, d.getLength(), StandardCharsets.ISO_8859_1).startsWith("<159>"));
			// The Recorder's own format gives the category padded to 8, the notification type, the
			// firing thread's name and the message.
			await(() -> Recorder.theLines.contains("oper    |probe.full|" + Thread.currentThread().getName() + "|Disk /var full"));
			assertTrue(Recorder.theLines.stream().allMatch(l -> l.contains("|probe.")), Recorder.theLines.toString());
			// the file logger starts a new file, named by its date format, every period past the offset
			await(() -> dir.list().length >= 3);
			// HHmmss names sort in time order within one day; files[0] was opened at start-up,
			// before the first boundary.
			String[] files = dir.list();
			java.util.Arrays.sort(files);
			String second = Files.readString(new File(dir, files[1]).toPath());
			assertTrue(second.contains("i Logger #5 Start logging to " + new File(dir, files[1])), second);
			assertTrue(Files.readString(new File(dir, files[0]).toPath()).contains("e probe Disk /var full"));
			// Boundaries every 2 s, offset by 1 s, fall on odd seconds, so each later file name
			// ends in an odd digit, such as app-120503.log.
			for (int i = 1; i < files.length; i++) assertTrue(files[i].matches("app-\\d{5}[13579]\\.log"), files[i]);
		} finally {
			// Runs even after a failed assertion, restoring System.out and re-initialising the
			// agent with no configuration.
			System.setOut(out);
			Agent.init(null);
		}
	}

	static Throwable cause(String... keyValues) {
		// LoggerFactory wraps a failing logger constructor in InvocationTargetException; the cause
		// carries the message the checks below match.
		return assertThrows(InvocationTargetException.class, () -> LoggerFactory.getLogger(config(keyValues))).getCause();
	}

	@Test
	void loggerRulesAndErrors() throws Exception {
		Recorder.theLines.clear();
		Recorder r = (Recorder) LoggerFactory.getLogger(config("type", "java:" + Recorder.class.getName(), "novalue", "?",
				"format.fields", "[{message;6,-4}] [{message;,2,3}] [{nothing;;{type;3}}] [{nothing}] [{severity}]"));
		r.handleNotification(new ID2Notification(this, "audit", 4, "t.x", "abcdefgh", new ObjectName("d", "type=t")), null);
		// From "abcdefgh", {message;6,-4} takes the last 4 and pads to 6, and {message;,2,3} takes
		// 3 from index 2. A missing field falls back to {type;3} or to the novalue "?". Audit at
		// level 4 prints "fail" padded to 8.
		assertEquals(List.of("[efgh  ] [cde] [t.x] [?] [fail    ]"), Recorder.theLines);

		// Unknown types and classes come unwrapped as IllegalArgumentException, and the type is
		// lower-cased in the message.
		assertEquals("Failure in : Unknown logger type: nosuch",
				assertThrows(IllegalArgumentException.class, () -> LoggerFactory.getLogger(config("type", "NoSuch"))).getMessage());
		assertEquals("Failure in : Class not found: no.Such",
				assertThrows(IllegalArgumentException.class, () -> LoggerFactory.getLogger(config("type", "java:no.Such"))).getMessage());
		assertTrue(cause("type", "file") instanceof NoSuchFieldException);
		assertTrue(cause("type", "file", "prefix", "x", "period", "daily").getMessage().startsWith("Failed to parse time period"));
		assertTrue(cause("type", "syslog", "facility", "bogus").getMessage().startsWith("Unknown syslog facility"));
		// The message shows the field with its commas turned into '_'.
		assertTrue(cause("type", "stdout", "format.fields", "{message;1,x}").getMessage().startsWith("Bad format parameter in: message;1_x"));
		assertTrue(cause("type", "stdout", "format.fields", "{message;1,2,3,4}").getMessage().startsWith("Too many format parameters"));
	}

	@Test
	void criticalLogKeepsEarlierEntries() throws Exception {
		// The path is relative to the working directory, and a file that existed before the test
		// is kept.
		File log = new File("critical.log");
		boolean existed = log.exists();
		try {
			CriticalLogger.log("first critical");
			CriticalLogger.log("second critical");
			String s = Files.readString(log.toPath(), StandardCharsets.ISO_8859_1);
			assertTrue(s.contains("  first critical") && s.contains("  second critical"), s);
		} finally {
			if (!existed) log.delete();
		}
	}
}
