/*
 * Installs the ldap and ldaps URL handlers and opens an ldap: URL against the in-memory server
 * from LdapSessionTest. It checks the LdapResult that getContent returns and the IOException for a
 * port with no server.
 */
package com.ixnemex.net.protocol;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.net.ldap.LdapResult;
import com.ixnemex.net.ldap.LdapSessionTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ldap: URLs opened through the installed handlers against an in-memory directory server on loopback.
 */
public class HandlersTest {
	@Test
	void ldapUrlGivesSearchResult() throws Exception {
		Handlers.install();
		Handlers.install();
		// Installing twice adds the package only once; split with -1 gives one part more than
		// there are matches, so "a|com.ixnemex.net.protocol" splits into 2.
		assertEquals(1, System.getProperty("java.protocol.handler.pkgs").split("com.ixnemex.net.protocol", -1).length - 1);
		InMemoryDirectoryServer s = LdapSessionTest.startServer(0);
		try {
			// Asks for cn and mail one level below ou=people with filter (mail=*); sn was not
			// requested, so it comes back empty.
			URLConnection c = new URL("ldap://127.0.0.1:" + s.getListenPort() + "/ou=people," + LdapSessionTest.theBase
					+ "?cn,mail?one?(mail=*)").openConnection();
			LdapResult r = (LdapResult) c.getContent();
			assertEquals(List.of("alice", "bob"), r.getAttributeValues("cn").stream().sorted().toList());
			assertEquals(2, r.getAttributeValues("mail").size());
			assertTrue(r.getAttributeValues("sn").isEmpty());
			// ldaps: selects its own handler; a port with no server fails as an IOException on getContent
			int port;
			try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = ss.getLocalPort(); }
			URLConnection none = new URL("ldaps://127.0.0.1:" + port + "/" + LdapSessionTest.theBase).openConnection();
			IOException e = assertThrows(IOException.class, none::getContent);
			assertTrue(e.getMessage().startsWith("Failed to ask LDAP question"), e.getMessage());
		}
		finally {
			s.shutDown(true);
		}
	}
}
