/*
 * Tests the MBeanServer: registering under an ObjectName, lookup by canonical name, reflective
 * invoke, and listeners on both an MBean and the server delegate, whose registration and
 * unregistration events arrive in order. A second test builds a server with purging switched off
 * by a system property. It checks that an MBean reclaimed by the garbage collector is no longer
 * found and that its name can then be registered again.
 */
package se.jalrelin.javax.management;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MBeanServerTest {

	/** An MBean with one operation that tells its listeners of each call. */
	public static class Counter implements NotificationBroadcaster {
		/**
		 * Each listener maps to a {filter, handback} pair. A null filter lets every notification
		 * through.
		 */
		private final Map<NotificationListener, Object[]> myListeners = new ConcurrentHashMap<>();
		private int myTotal;

		public int add(Integer n) {
			Notification not = new Notification(this);
			not.setType("counter.added");
			// The += updates the total and yields it as the user data, so add(5) then add(2)
			// report 5 and then 7.
			not.setUserData(new Object[] {myTotal += n});
			myListeners.forEach((l, fh) -> {
				if (fh[0] == null || ((NotificationFilter) fh[0]).isNotificationEnabled(not)) l.handleNotification(not, fh[1]);
			});
			return myTotal;
		}

		public void addNotificationListener(NotificationListener l, NotificationFilter filter, Object handbackObject) {
			myListeners.put(l, new Object[] {filter, handbackObject});
		}

		public void removeNotificationListener(NotificationListener l) {
			myListeners.remove(l);
		}
	}

	@Test
	void registerLookUpInvokeAndListen() throws Exception {
		MBeanServer server = MBeanServer.init();
		assertSame(server, MBeanServer.getInstance());
		List<String> seen = new CopyOnWriteArrayList<>();
		NotificationListener l = (n, hb) -> seen.add(hb + " " + n.getType() + " " + n.getMessage() + " " + n.getUserData()[0]);
		// The filter keeps only delegate events whose user data names id=7, so other MBeans
		// registered on the shared server do not reach "seen".
		server.addNotificationListener(MBeanServerDelegate.theObjectName, l, n -> n.getUserData()[0].toString().contains("id=7"), "server");
		Counter counter = new Counter();
		// A null domain becomes "default". The canonical name sorts the keys and drops spaces, so
		// "type=counter, id=7" becomes "[default]:id=7,type=counter", and names written in either
		// key order find the same MBean.
		ObjectName on = new ObjectName(null, "type=counter, id=7");
		try {
			server.registerMBean(counter, on);
			// a name registered without a domain is put in "default", and found by its canonical name
			assertEquals("[default]:id=7,type=counter", on.getCanonicalName());
			assertSame(counter, server.getMBean(new ObjectName("default", "id=7,type=counter")));
			assertTrue(server.getMBeanObjectNames().contains(on));
			assertThrows(InstanceAlreadyExistsException.class, () -> server.registerMBean(new Counter(), new ObjectName("default", "id=7,type=counter")));

			server.addNotificationListener(on, l, null, "mine");
			assertEquals(5, server.invoke(on, "add", new Object[] {5}, new Class<?>[] {Integer.class}));
			assertEquals(7, server.invoke(new ObjectName("default", "type=counter,id=7"), "add", new Object[] {2}, new Class<?>[] {Integer.class}));
			// An unknown name gives null, while an unknown operation throws an
			// InvocationTargetException whose cause is NoSuchMethodException.
			assertNull(server.invoke(new ObjectName("default", "id=8"), "add", new Object[] {2}, new Class<?>[] {Integer.class}));
			assertTrue(assertThrows(InvocationTargetException.class, () -> server.invoke(on, "sub", new Object[] {2}, new Class<?>[] {Integer.class}))
					.getCause() instanceof NoSuchMethodException);
		} finally {
			// init and getInstance hand out one server, so the registration and the delegate
			// listener are undone here to keep them from reaching other tests.
			server.unregisterMBean(on);
			((NotificationBroadcaster) server.getMBean(MBeanServerDelegate.theObjectName)).removeNotificationListener(l);
		}
		assertNull(server.getMBean(on));
		assertThrows(InstanceNotFoundException.class, () -> server.unregisterMBean(on));
		assertThrows(NoSuchBroadcasterException.class, () -> server.addNotificationListener(on, l, null, null));
		// The Counter's notifications carry no message, hence the "null". The delegate messages
		// end with the canonical name.
		assertEquals(List.of("server JMX.mbean.registered MBean of type counter added to the MBean server [default]:id=7,type=counter",
				"mine counter.added null 5", "mine counter.added null 7",
				"server JMX.mbean.unregistered MBean of type counter deleted from the MBean server [default]:id=7,type=counter"), seen);
	}

	@Test
	void aNameLeftByACollectedMBeanFindsTheMBeanRegisteredAgain() throws Exception {
		// The property is read when the server is built, so it is cleared right after
		// construction.
		System.setProperty("SMARTTRUST_PURGE_MBEANS", "false");
		MBeanServer server;
		try {
			server = new MBeanServer();
		} finally {
			System.clearProperty("SMARTTRUST_PURGE_MBEANS");
		}
		ObjectName on = new ObjectName("default", "type=counter,id=9");
		server.registerMBean(new Counter(), on);
		// Nothing else holds the Counter. The loop asks for collection up to 200 times, sleeping
		// 10 ms each time, until the lookup comes back null.
		for (int i = 0; i < 200 && server.getMBean(on) != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(server.getMBean(on));
		Counter counter = new Counter();
		server.registerMBean(counter, on);
		assertSame(counter, server.getMBean(on));
	}
}
