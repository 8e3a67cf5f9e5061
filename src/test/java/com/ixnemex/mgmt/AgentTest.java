/*
 * Exercises the management agent and its broadcasters. It covers a default agent that prints
 * notifications to stderr, and an agent built from layered configuration files that writes
 * filtered file logs and heartbeat status reports. It also covers template file parsing with its
 * error reports, severity and class lookup in ID2Notification, and registration of broadcasters
 * that share a display name. Probe writes its own template file and points Broadcaster.ResourceDir
 * at it while templates are read. Agent.init sets up the agent that Agent.getInstance returns.
 */
package com.ixnemex.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.util.config.tree.ConfigNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.jalrelin.javax.management.MBeanServer;
import se.jalrelin.javax.management.ObjectName;

class AgentTest {

	/** A broadcaster as the project writes them: types are public fields, templates come from a .notifications file. */
	public static class Probe extends Broadcaster {
		/**
		 * theDiskFull keeps its preset type, while theStarted starts as null, and the tests expect
		 * it to be set to "com.ixnemex.mgmt.started" once the templates are read.
		 */
		public String theDiskFull = "probe.diskFull";
		public String theStarted;
		public String theAwaitingConfiguration = "probe.awaitingConfiguration";
		/**
		 * volatile so that the test thread polling it sees a value stored by whichever thread
		 * calls setConfiguration.
		 */
		public volatile ConfigNode myGiven;

		/**
		 * init runs before the templates are read; the file is named after the binary class name
		 * AgentTest$Probe, which readNotificationTemplatesFromResource(null) finds under
		 * Broadcaster.ResourceDir. Each template is a header of field, class and severity, split
		 * by commas or spaces, followed by a MessageFormat message line.
		 */
		public Probe(String name, File templates) throws Exception {
			init(name);
			Files.writeString(new File(templates, "AgentTest$Probe.notifications").toPath(),
					"; probe templates\ntheDiskFull, oper, warning\nDisk {0} is {1}% full\n\n"
					+ "theStarted, audit.start pass\nStarted by {0}\ntheAwaitingConfiguration oper notice\n{0} waits\n");
			System.setProperty("Broadcaster.ResourceDir", templates.getPath());
			try {
				readNotificationTemplatesFromResource(null);
			} finally {
				// Cleared again because later tests in the same JVM read templates with other
				// settings.
				System.clearProperty("Broadcaster.ResourceDir");
			}
		}

		public void setConfiguration(ConfigNode cn) {
			myGiven = cn;
		}
	}

	static void await(BooleanSupplier b) throws InterruptedException {
		// Polls up to 100 times at 100 ms, so about ten seconds, then fails if the condition still
		// does not hold.
		for (int i = 0; i < 100 && !b.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	@Test
	void defaultAgentLogsToStderr(@TempDir File dir) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The buffer replaces System.err before Agent.init, and the expected output lands in it;
		// the finally block restores the real stream.
		System.setErr(new PrintStream(buf, true, "ISO-8859-1"));
		try {
			Agent.init(null);
			Probe p = new Probe("disk", dir);
			assertEquals("default", Agent.getInstance().getDomain());
			assertEquals("com.ixnemex.mgmt.started", p.theStarted);
			// the name Broadcaster.init completes carries the agent's domain, and the server finds it by it
			assertTrue(p.myObjectName.getCanonicalName().startsWith("[default]:displayName=disk,host="), p.myObjectName.toString());
			assertSame(p, MBeanServer.getInstance().getMBean(new ObjectName("default", p.myObjectName.getKeyPropertyList())));
			// Waits until a logger is attached to the type, so that the fired notification is
			// written.
			await(() -> p.notificationHasLogger(p.theDiskFull));
			p.fireNotification(p.theDiskFull, new Object[] {"/var", 95});
			p.fireNotification(p.theStarted, new Object[] {"me"});
			await(() -> buf.toString().contains(" audit.start pass     Started by me"));
			// The line carries a date-time with milliseconds, then class and severity, each padded
			// to nine characters, then the message with {0}=/var and {1}=95 filled in.
			assertTrue(buf.toString().matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} oper     warning  Disk /var is 95% full\\R.*"), buf.toString());
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void agentFromConfigurationFiles(@TempDir File dir) throws Exception {
		File logs = new File(dir, "logs");
		new File(dir, "config").mkdirs();
		// shipped.cfg is read first, config/agent.cfg under user.dir then sets the domain to
		// "site" and log 1's filter to severity>notice, and locked.cfg sets log 2, replacing the
		// shipped "none" filter. The lvl filter definition makes "lvl=error" use SeverityEquals.
		Files.writeString(new File(dir, "shipped.cfg").toPath(), String.join("\n",
				"agent.domain=shipped",
				"agent.log.1.type=file",
				"agent.log.1.prefix=" + logs + "/probe",
				"agent.log.1.filter=none",
				"agent.log.2.filter=none",
				"agent.log.loggerdef.format.fields={class} {severity} {type} {message}",
				"agent.log.filterdef.lvl.class=com.ixnemex.mgmt.filter.SeverityEquals",
				"agent.log.filterdef.lvl.operator==",
				"agent.serviceStatus.heartbeatfreq=1", ""));
		Files.writeString(new File(dir, "locked.cfg").toPath(), String.join("\n",
				"agent.log.2.type=file",
				"agent.log.2.prefix=" + logs + "/status",
				"agent.log.2.filter=type=agent.servicestatus|lvl=error", ""));
		Files.writeString(new File(dir, "config/agent.cfg").toPath(), "agent.domain=site\nagent.log.1.filter=severity>notice\n");
		String userDir = System.getProperty("user.dir");
		// Agent.init finds config/agent.cfg relative to user.dir and the shipped and locked files
		// under Broadcaster.ResourceDir; both properties are restored afterwards.
		System.setProperty("user.dir", dir.getPath());
		System.setProperty("Broadcaster.ResourceDir", dir.getPath());
		try {
			Agent.init("agent.cfg", new String[] {"shipped.cfg"}, new String[] {"locked.cfg"});
		} finally {
			System.clearProperty("Broadcaster.ResourceDir");
			System.setProperty("user.dir", userDir);
		}
		Agent agent = Agent.getInstance();
		try {
			assertEquals("site", agent.getDomain());
			Probe p = new Probe("disk", dir);
			await(() -> p.notificationHasLogger(p.theDiskFull));
			p.fireNotification(p.theDiskFull, new Object[] {"/var", 95});
			p.fireNotification(p.theStarted, new Object[] {"me"});
			// the configuration reader hands its configuration to a broadcaster that asks for it
			p.fireNotification(p.theAwaitingConfiguration, new Object[] {"probe"});
			await(() -> p.myGiven != null);
			assertEquals("site", p.myGiven.get("agent.domain"));
			// Each file logger writes to its prefix plus "-yyMMdd.log" for the current day.
			String day = new SimpleDateFormat("yyMMdd").format(new Date());
			Path probeLog = new File(logs, "probe-" + day + ".log").toPath();
			Path statusLog = new File(logs, "status-" + day + ".log").toPath();
			await(() -> read(probeLog).contains("oper     warning  probe.diskFull Disk /var is 95% full"));
			// log 2 keeps agent.servicestatus reports through its type test; the class and
			// severity columns are padded as on stderr.
			await(() -> read(statusLog).contains("oper     info     agent.servicestatus ServiceStatusreport: status=1, heartbeatFrequency=1, timeoutTime=60"));
			// heartbeats repeat every heartbeatfreq seconds
			await(() -> read(statusLog).split("status=1,", -1).length > 2);
			// The status set here shows up as status=4 in the next heartbeat report.
			agent.setStatus(ServiceStatus.theOutOfOrderService);
			await(() -> read(statusLog).contains("status=4, heartbeatFrequency=1"));
			// The probe log's severity>notice filter drops both the audit "pass" record and the
			// info heartbeats, and the status log's filter drops the disk warning.
			assertFalse(read(probeLog).contains("Started by me") || read(probeLog).contains("servicestatus"), read(probeLog));
			assertFalse(read(statusLog).contains("probe.diskFull"));
		} finally {
			// callBeforeShutdown stops the agent, which leaves its status at theNotStartedService.
			agent.callBeforeShutdown();
		}
		assertEquals(ServiceStatus.theNotStartedService, agent.getStatus());
	}

	@Test
	void templateAndSeverityRules(@TempDir File dir) throws Exception {
		Agent.init(null);
		Broadcaster b = new Broadcaster() {
			public String theOk = "t.ok";
		};
		b.init("rules");
		List<String> seen = new ArrayList<>();
		b.addNotificationListener((n, hb) -> seen.add(n.getType() + ": " + n.getMessage()), null, null);
		// Four headers are bad: the unknown class "weird", a field "theNone" the class lacks, the
		// severity "dreadful", and a header with no severity. Each one is sent to listeners as a
		// couldNotParseNotification rather than thrown, while the first template gives t.ok its
		// message.
		Files.writeString(new File(dir, "rules.notifications").toPath(), "theOk oper warning\nok {0}\n"
				+ "theOk, weird, 1\nx\ntheNone oper info\nx\ntheOk oper dreadful\nx\ntheOk oper\nx\n; not ended\ntheOk oper 7\n");
		System.setProperty("Broadcaster.ResourceDir", dir.getPath());
		try {
			b.readNotificationTemplatesFromResource("rules.notifications");
		} finally {
			System.clearProperty("Broadcaster.ResourceDir");
		}
		b.fireNotification("t.ok", new Object[] {1});
		b.fireNotification("t.unknown", new Object[] {"x"});
		String parse = "default.broadcaster.couldNotParseNotification: Failed to parse notification: java.text.ParseException: ";
		assertEquals(List.of(parse + "no such operational type: theOk, weird, 1", parse + "cannot find notification type: theNone oper info",
				parse + "no such severity level: theOk oper dreadful", parse + "theOk oper", "t.ok: ok 1"), seen.subList(0, 5));
		// a type without a template still reaches the listeners, with the data in a made-up message
		assertTrue(seen.get(5).matches("t.unknown: t.unknown: x *\\(Missing template\\)"), seen.get(5));
		// every class above Broadcaster is searched by its own names; none found is reported
		seen.clear();
		b.readNotificationTemplatesFromResource(null);
		assertTrue(seen.get(0).startsWith("default.broadcaster.couldNotReadFromResource: Failed to read from resource com.ixnemex.mgmt.AgentTest$"), seen.get(0));

		// getSeverity takes a class and a severity name or number: "NOTVALID" is 4 in license.key,
		// "notice" is 2 in trace, and a plain number is returned as its value.
		assertEquals(4, ID2Notification.getSeverity("license.key", "NOTVALID"));
		assertEquals(2, ID2Notification.getSeverity("trace", "notice"));
		assertEquals(9, ID2Notification.getSeverity("profile", "9"));
		assertThrows(NoSuchSeverityLevelException.class, () -> ID2Notification.getSeverity("oper", "dreadful"));
		// The leading space and the ".x" suffix still let " iTrace.x" match theInterfaceTrace,
		// while an unknown class throws.
		assertEquals(ID2Notification.theInterfaceTrace, ID2Notification.getClass(" iTrace.x"));
		assertThrows(NoSuchOperationalTypeException.class, () -> ID2Notification.getClass("weird"));
		// Severity 2 in class license prints as "notice"; 7 in oper has no name and prints as the
		// number itself.
		assertEquals("notice", new ID2Notification(this, "license", 2, "t", "m", null).getSeverityAsString());
		assertEquals("7", new ID2Notification(this, "oper", 7, "t", "m", null).getSeverityAsString());
	}

	static String read(Path p) {
		try {
			// Returns "" while the file does not exist yet, so await can poll before a logger has
			// created it.
			return Files.exists(p) ? Files.readString(p) : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void broadcastersWithOneDisplayNameAreEachRegistered() {
		List<Broadcaster> twins = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			Broadcaster b = new Broadcaster();
			b.init("twin");
			twins.add(b);
		}
		for (Broadcaster b : twins) {
			assertSame(b, MBeanServer.getInstance().getMBean(b.myObjectName));
		}
	}
}
