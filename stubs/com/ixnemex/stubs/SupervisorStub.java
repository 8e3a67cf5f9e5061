/*
 * SupervisorStub: a stand-in for the management supervisor, the server that commands agents on
 * other machines and that can't be had here. It listens on loopback (127.0.0.1) for agents that
 * ConnectorAtAgent connects (supervisor.host / supervisor.port). From each agent it reads, in the
 * connector's order, the domain, the name of its BroadcastersConcentrator and the names of its
 * MBeans; it then asks the concentrator, with an MBeanMethodInvokeInfo as InvokeInfoReciever reads
 * it, to add a listener for the supervisor (with an optional type filter), and prints every return
 * value and notification the agent sends, one line each:
 *   agent <domain> / concentrator <name> / mbean <name> / returnValue <number> <value> /
 *   notification <listener> <class> <severity> <type> <message>
 *
 * Run alone:  java -cp <classes> com.ixnemex.stubs.SupervisorStub [port [type filter]]
 * In tests:   new SupervisorStub(port or 0, filter or null, printStream), getPort(), close().
 */
package com.ixnemex.stubs;

import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.mgmt.MBeanMethodInvokeInfo;
import com.ixnemex.mgmt.filter.TypeContains;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;
import se.jalrelin.javax.management.ObjectName;

public class SupervisorStub implements AutoCloseable {
	private final ServerSocket myServer;
	private final NotificationFilter myFilter;
	private final PrintStream myOut;
	private int myNextListener = 1;

	public SupervisorStub(int port, NotificationFilter filter, PrintStream out) throws IOException {
		myServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		myFilter = filter;
		myOut = out;
		Thread t = new Thread(this::acceptAgents, "SupervisorStub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return myServer.getLocalPort();
	}

	private void acceptAgents() {
		while (!myServer.isClosed()) {
			try {
				Socket s = myServer.accept();
				Thread t = new Thread(() -> serve(s), "SupervisorStub agent");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			myOut.println("agent " + in.readObject());
			ObjectName concentrator = (ObjectName) in.readObject();
			myOut.println("concentrator " + concentrator);
			for (int n = (Integer) in.readObject(); n > 0; n--) {
				myOut.println("mbean " + in.readObject());
			}
			int listener;
			synchronized (this) {
				listener = myNextListener++;
			}
			// addNotificationListener(listener, filter, handback) on the concentrator; the connector puts
			// its RemoteListenerShadow where the listener number is, and answers return value 1
			out.writeObject("MBeanMethodInvokeInfo");
			out.writeObject(new MBeanMethodInvokeInfo(concentrator, "addNotificationListener",
					new Object[] {listener, myFilter, null},
					new Class<?>[] {Integer.class, NotificationFilter.class, Object.class}, 1));
			out.flush();
			while (true) {
				String kind = (String) in.readObject();
				if (kind.equals("returnValue")) {
					myOut.println("returnValue " + in.readObject() + " " + in.readObject());
				} else if (kind.equals("notification")) {
					Notification n = (Notification) in.readObject();
					in.readObject(); // handback
					String cs = n instanceof ID2Notification
							? ((ID2Notification) n).getNotificationClass() + " " + ((ID2Notification) n).getSeverityAsString() : "- -";
					myOut.println("notification " + in.readObject() + " " + cs + " " + n.getType() + " " + n.getMessage());
				} else {
					myOut.println("unknown " + kind);
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			myOut.println("agent gone: " + e);
		}
	}

	@Override
	public void close() throws IOException {
		myServer.close();
	}

	public static void main(String[] args) throws Exception {
		SupervisorStub stub = new SupervisorStub(args.length > 0 ? Integer.parseInt(args[0]) : 9099,
				args.length > 1 ? new TypeContains(args[1]) : null, System.out);
		System.out.println("supervisor stub listening on " + stub.myServer.getLocalSocketAddress());
		Thread.currentThread().join();
	}
}
