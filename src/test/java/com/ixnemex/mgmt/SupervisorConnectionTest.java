/*
 * Runs the agent's link to a supervisor on the loopback interface and reads what the agent logs to
 * a file. The first test starts the agent with no supervisor listening, then starts a
 * SupervisorStub, and checks the handshake lines and the forwarding of a probe notification the
 * stub's filter accepts. The second test feeds a java.io.File, a class outside the protocol, to
 * InvokeInfoReciever over a socket pair and expects a REJECTED filter status to be logged. Each
 * test resets the agent with Agent.init(null).
 */
package com.ixnemex.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.mgmt.filter.TypeContains;
import com.ixnemex.stubs.SupervisorStub;
import com.ixnemex.util.config.tree.ConfigNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupervisorConnectionTest {

	static void await(BooleanSupplier b) throws InterruptedException {
		// Up to 200 polls at 100 ms, about twenty seconds, which covers the connector's ten-second
		// retry.
		for (int i = 0; i < 200 && !b.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(b.getAsBoolean());
	}

	@Test
	void agentForwardsNotificationsToSupervisor(@TempDir File dir) throws Exception {
		// The port was free when freePort probed it, and nothing listens on it when the agent
		// first tries to connect.
		int port = freePort();
		ConfigNode cn = agentConfig("sup", dir);
		cn.set("connectToSupervisor", "true");
		cn.set("supervisor.connect", "true");
		cn.set("supervisor.host", InetAddress.getLoopbackAddress().getHostName());
		cn.set("supervisor.port", "" + port);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// no supervisor yet: the connector reports it and tries again ten seconds later
			Agent.init(cn);
			await(() -> read(dir).contains("sup.connector.failedToContactSupervisor Failed to contact supervisor at localhost, Connection refused"));
			// The stub's TypeContains("probe.") filter selects what it prints, so only probe types
			// should reach its output and no JMX.mbean registration notifications.
			try (SupervisorStub supervisor = new SupervisorStub(port, new TypeContains("probe."), new PrintStream(buf, true))) {
				await(() -> buf.toString().contains("returnValue 1 null"));
				assertTrue(buf.toString().startsWith("agent sup\nconcentrator ["), buf.toString());
				assertTrue(buf.toString().contains("\nmbean [sup.agent]:displayName=AgentConnector@sup,"), buf.toString());
				// the contacter logs this after the connector has answered, so the log may lag behind the return value
				await(() -> read(dir).contains("sup.connector.supervisorContactedOper Connection established with supervisor."));
				Broadcaster probe = new Broadcaster() {
					{
						init("probe");
						// The template is put straight into the table, with no file: class oper
						// with severity 2, which the stub prints as "notice".
						myNotificationTable.put("probe.up", new ID2Notification(this, "oper", 2, "probe.up", "Probe {0} is up", myObjectName));
					}
				};
				await(() -> probe.notificationHasLogger("probe.up"));
				probe.fireNotification("probe.up", new Object[] {"p1"});
				await(() -> buf.toString().contains("notification 1 oper notice probe.up Probe p1 is up\n"));
				assertFalse(buf.toString().contains("JMX.mbean"), buf.toString());
			}
		} finally {
			// Restores a default agent so that later tests do not inherit this test's supervisor
			// link or file log.
			Agent.init(null);
		}
	}

	@Test
	void receiverRefusesClassesOutsideTheProtocol(@TempDir File dir) throws Exception {
		ConfigNode cn = agentConfig("rcv", dir);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// The peer connects before accept is called; with a backlog of 1, accept then returns that
		// pending connection right away.
		try (ServerSocket server = new ServerSocket(0, 1, loopback); Socket peer = new Socket(loopback, server.getLocalPort());
				Socket s = server.accept()) {
			Agent.init(cn);
			ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
			// A method-invoke header followed by a File object, whose class the receiver's
			// deserialisation filter rejects.
			out.writeObject("MBeanMethodInvokeInfo");
			out.writeObject(new File("x"));
			out.flush();
			// no supervisor listens where the connector looks
			ConnectorAtAgent connector = new ConnectorAtAgent("rcv", cn, loopback.getHostName(), freePort());
			await(() -> connector.notificationHasLogger("rcv.connector.dataReceiveError"));
			// run is called on this thread, so the rejected read happens before the log is polled.
			new InvokeInfoReciever(connector, s).run();
			await(() -> read(dir).contains("rcv.connector.dataReceiveError Could not receive data from the supervisor, filter status: REJECTED"));
		} finally {
			Agent.init(null);
		}
	}

	/** An agent of the domain that logs every notification's type and message to a file in dir. */
	static ConfigNode agentConfig(String domain, File dir) {
		ConfigNode cn = new ConfigNode();
		cn.setCaseIgnore();
		cn.set("domain", domain);
		cn.set("log.1.type", "file");
		cn.set("log.1.prefix", dir + "/agent");
		cn.set("log.1.filter", "none");
		cn.set("log.1.format.fields", "{type} {message}");
		return cn;
	}

	static int freePort() throws java.io.IOException {
		// Binding port 0 lets the system pick a port; closing the socket hands that number to the
		// caller.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	static String read(File dir) {
		try {
			// The config has one file logger, so the first file in dir is the agent's log; an
			// empty dir reads as "".
			String[] f = dir.list();
			return f.length == 0 ? "" : Files.readString(new File(dir, f[0]).toPath());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
