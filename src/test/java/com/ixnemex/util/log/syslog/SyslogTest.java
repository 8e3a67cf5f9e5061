/*
 * Sends syslog messages over UDP to a socket on the loopback address and checks the packets:
 * priority, timestamp, tag and text, truncation of an oversized message, and reporting of a failed
 * send. With LOG_PERROR each message is also written to the given error stream, and with LOG_CONS
 * send failures are reported there.
 */
package com.ixnemex.util.log.syslog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SyslogTest {

	@Test
	void sendsRfc3164PacketsToLoopbackListener() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system choose a free port, and the ten second timeout keeps receive from
		// blocking forever.
		try (DatagramSocket server = new DatagramSocket(0, loopback)) {
			server.setSoTimeout(10000);
			Syslog syslog = new Syslog(loopback.getHostAddress(), server.getLocalPort(), "myapp",
					Syslog.LOG_PERROR | Syslog.LOG_CONS, new PrintStream(err, true, "UTF-8"));
			syslog.syslog(Syslog.LOG_LOCAL0, Syslog.LOG_INFO, "hello \u00fc");
			// The buffer is larger than any UDP datagram, so a short packet cannot come from the
			// buffer size.
			DatagramPacket p = new DatagramPacket(new byte[70000], 70000);
			server.receive(p);
			String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
			// 134 is local0 and info combined as RFC 3164 defines, 16 times 8 plus 6, and a day
			// below ten is padded with a space.
			assertTrue(msg.matches("<134>[A-Z][a-z]{2} ( [1-9]|[1-3]\\d) \\d\\d:\\d\\d:\\d\\d myapp: hello \u00fc\n"), msg);
			assertEquals("myapp: hello \u00fc\n", err.toString("UTF-8"));

			// oversized messages are cut to the largest UDP payload
			err.reset();
			syslog.syslog(Syslog.LOG_KERN, Syslog.LOG_EMERG, "x".repeat(70000));
			server.receive(p);
			// 65507 is the largest IPv4 UDP payload, 65535 less 20 IP and 8 UDP header bytes; kern
			// with emerg gives priority 0.
			assertEquals(65507, p.getLength());
			assertEquals("<0>", new String(p.getData(), 0, 3, StandardCharsets.ISO_8859_1));
			assertTrue(err.toString("UTF-8").startsWith("Syslog: data truncated from 700"), err.toString("UTF-8"));

			// a failed send is reported on the error stream (LOG_CONS) and thrown with its cause
			err.reset();
			SyslogException e = assertThrows(SyslogException.class,
					() -> syslog.syslog(loopback, 0, Syslog.LOG_USER, Syslog.LOG_ERR, null, "m"));
			assertTrue(e.getCause() != null && err.toString("UTF-8").startsWith("Failed to send syslog message: "));
		}
	}
}
