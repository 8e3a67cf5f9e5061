/*
 * Runs LdapURL and LdapSession against a loopback UnboundID in-memory directory. startServer
 * builds a base entry, ou=people and two people, and is public so HandlersTest can reuse it. One
 * server serves the whole class, and the test that stops a server starts its own. The tests cover
 * URL parsing and printing, searches and reads through sessions from LdapSessionFactory, directory
 * changes, and failures: a refused connection, reconnection after a restart with and without
 * retries, and a client timeout.
 */
package com.ixnemex.net.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.x509.TestPki;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import com.ixnemex.logging.OneLineMessageFormatFormatter;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * LdapURL and LdapSession against an UnboundID in-memory directory server on loopback.
 */
public class LdapSessionTest {
	public static final String theBase = "dc=example,dc=com";
	/**
	 * "????" skips the attribute, scope and filter fields to reach the extensions, and the bind DN
	 * is URL-encoded because it holds '=' and ','. The string is appended straight after a base
	 * DN.
	 */
	static final String theAdmin = "????bindname=" + java.net.URLEncoder.encode("cn=admin," + theBase, java.nio.charset.StandardCharsets.UTF_8) + ",password=secret";
	static InMemoryDirectoryServer myServer;
	/**
	 * The URL ends in '/', so a base DN can be appended.
	 */
	static String myUrl;

	/** A server on 127.0.0.1 at the given port (0: any) holding theBase, ou=people, alice (with a certificate) and bob; a search for cn=slow takes 3 s. */
	public static InMemoryDirectoryServer startServer(int port) throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig(theBase);
		// This bind name and password match the extensions in theAdmin.
		c.addAdditionalBindCredentials("cn=admin," + theBase, "secret");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		c.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSearchRequest(InMemoryInterceptedSearchRequest r) {
				// Delays any search whose filter mentions "slow" by 3 s, longer than the 1 s
				// timeout tested below; an interrupt just ends the wait.
				if (r.getRequest().getFilter().toString().contains("slow")) try { Thread.sleep(3000); } catch (InterruptedException e) { }
			}
		});
		InMemoryDirectoryServer s = new InMemoryDirectoryServer(c);
		s.add(new Entry(theBase, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "example")));
		s.add(new Entry("ou=people," + theBase, new Attribute("objectClass", "organizationalUnit"), new Attribute("ou", "people")));
		// alice's certificate is the bytes of TestPki's "ca.der", which several tests read back
		// and compare.
		s.add(new Entry("cn=alice,ou=people," + theBase, new Attribute("objectClass", "inetOrgPerson"), new Attribute("cn", "alice"),
				new Attribute("sn", "A"), new Attribute("mail", "alice@example.com"), new Attribute("userCertificate;binary", TestPki.bytes("ca.der"))));
		s.add(new Entry("cn=bob,ou=people," + theBase, new Attribute("objectClass", "inetOrgPerson"), new Attribute("cn", "bob"),
				new Attribute("sn", "B"), new Attribute("mail", "bob@example.com")));
		s.startListening();
		return s;
	}

	@BeforeAll
	static void start() throws Exception {
		myServer = startServer(0);
		myUrl = "ldap://127.0.0.1:" + myServer.getListenPort() + "/";
	}

	@AfterAll
	static void stop() {
		myServer.shutDown(true);
	}

	/**
	 * Drains the enumeration and sorts the names, which are relative to the search base, so result
	 * order does not matter.
	 */
	static List<String> names(NamingEnumeration<?> ne) throws Exception {
		List<String> l = new ArrayList<>();
		while (ne.hasMore()) l.add(((SearchResult) ne.next()).getName());
		l.sort(null);
		return l;
	}

	@Test
	void parsesUrlsWithExtensions() throws Exception {
		// Exercises a case-folded scheme, decoding of %20, %3D and %2C, the duplicate cn dropped,
		// "one" as ONELEVEL, yes and off as booleans, '!' marking authmode critical, and the
		// unknown non-critical foo=bar ignored.
		LdapURL u = new LdapURL("LDAPS://dir.example:1636/ou=My%20Org,dc=x?cn,mail,cn?one?(cn=a*)?bindname=cn%3Dadmin,password=p%2Cw,!authmode=simple,"
				+ "version=2,retries=5,timeout=7,binsearch=yes,binops=off,foo=bar");
		assertEquals("ldaps", u.getProtocol());
		assertEquals("dir.example", u.getHost());
		assertEquals(1636, u.getPort());
		assertEquals("ou=My Org,dc=x", u.getBaseDn());
		assertEquals(List.of("cn", "mail"), Arrays.stream(u.getAttributesAsArray()).sorted().toList());
		assertEquals(SearchControls.ONELEVEL_SCOPE, u.getScopeAsInt());
		assertEquals("(cn=a*)", u.getFilter());
		assertEquals("cn=admin", u.getBindName());
		assertEquals("p,w", u.getPassword());
		assertEquals(2, u.getVersion());
		assertEquals(5, u.getRetryCount());
		assertEquals(7, u.getTimeout());
		assertTrue(u.isBinsearch());
		assertFalse(u.isBinops());
		// defaults, and the string form parses back to the same settings
		LdapURL d = new LdapURL("ldap://h");
		// Defaults: port 389, all attributes ("*") and base scope.
		assertEquals(389, d.getPort());
		assertEquals("*", d.getAttributes());
		assertEquals(SearchControls.OBJECT_SCOPE, d.getScopeAsInt());
		LdapURL back = new LdapURL(u.toString());
		assertEquals(u.toString(), back.toString());
		// Each string breaks one part: scheme, port, a filter without parentheses, scope, an
		// unknown critical extension, version 4, and an extra '?' field.
		for (String bad : new String[] { "http://h/", "ldap://h:x/", "ldap://h/?a?sub?cn=a", "ldap://h/??bogus", "ldap://h/????!frob=1",
				"ldap://h/????version=4", "ldap://h/????a?b" })
			assertThrows(MalformedURLException.class, () -> new LdapURL(bad), bad);
		assertThrows(MalformedURLException.class, () -> new LdapURL("h:1", "dc=x", null, "cn=a", null, false));
		// a base DN is written as it is, only '%' and '+' are escaped, so such a DN survives the constructor and the string form
		assertTrue(u.toString().startsWith("ldaps://dir.example:1636/ou=My Org,dc=x?"), u.toString());
		// Here '+' and '%' are DN characters; the string form escapes them and parsing undoes
		// that.
		LdapURL plus = new LdapURL("h:1", "cn=a+sn=b,o=10%", null, null, null, false);
		assertEquals("cn=a+sn=b,o=10%", plus.getBaseDn());
		assertEquals("cn=a+sn=b,o=10%", new LdapURL(plus.toString()).getBaseDn());
		// the default URL takes the version registered for its server
		LdapDirectoryProperties.registerCurrentSettings(new LdapURL("ldap://localhost/????version=2"));
		try {
			assertEquals(2, new LdapURL().getVersion());
		}
		finally {
			LdapDirectoryProperties.unregisterForUrl("ldap://localhost:389/");
		}
	}

	@Test
	void searchesAndReads() throws Exception {
		// The session binds as admin with theBase as its base, so the names below are relative to
		// it.
		LdapSession s = LdapSessionFactory.getInstance().getSession(new LdapURL(myUrl + theBase + theAdmin));
		// An empty name searches the base itself, and one level down holds only ou=people.
		assertEquals(List.of("ou=people"), names(s.search("", "(objectClass=*)", sc(SearchControls.ONELEVEL_SCOPE)).getNamingEnumeration()));
		assertEquals(List.of("cn=alice,ou=people", "cn=bob,ou=people"),
				names(s.search("", "(objectClass=inetOrgPerson)", sc(SearchControls.SUBTREE_SCOPE)).getNamingEnumeration()));
		LdapResult r = s.searchBase("cn=bob,ou=people", null, true);
		assertEquals(List.of("bob@example.com"), r.getAttributeValues("mail"));
		LdapResult all = s.search("ou=people", "(mail=*)", sc(SearchControls.SUBTREE_SCOPE));
		// Attribute names ignore case, and values gather across both matched entries.
		assertEquals(2, all.getAttributeValues("MAIL").size());
		LdapResult c = s.searchBase("cn=alice,ou=people", null, true);
		// The ;binary value comes back as byte[], and the option name also ignores case.
		assertArrayEquals(TestPki.bytes("ca.der"), (byte[]) c.getValues("userCertificate;binary").nextElement());
		assertEquals(1, c.getAttributeValues("userCertificate;Binary").size());
		Attributes a = s.getAttributes("cn=alice,ou=people");
		assertEquals("alice@example.com", a.get("mail").get());
		// Asking for binary (true) returns the certificate bytes under the plain attribute name.
		assertArrayEquals(TestPki.bytes("ca.der"), (byte[]) s.getAttributeValue("cn=alice,ou=people", "userCertificate", true));
		assertEquals(List.of("cn=alice"), names(s.listLdapObject("cn=alice,ou=people", "cn")));
		s.close();
	}

	static SearchControls sc(int scope) {
		SearchControls c = new SearchControls();
		c.setSearchScope(scope);
		return c;
	}

	@Test
	void changesTheDirectory() throws Exception {
		// The session is rooted at ou=people, so the entry below is named just cn=carol.
		LdapSession s = LdapSessionFactory.getInstance().getSession(new LdapURL(myUrl + "ou=people," + theBase + theAdmin));
		// The first line holds object classes split by ';', then come name=value lines; the
		// ;binary value is given in Base64.
		Attributes at = s.getAttributesFromString("inetOrgPerson;person\ncn=carol\nsn=C\nuserCertificate;binary="
				+ java.util.Base64.getEncoder().encodeToString(TestPki.bytes("ca.der")));
		s.createObject(at, "cn=carol");
		s.addAttributeValue("cn=carol", "mail", "c1@example.com");
		s.addAttributeValue("cn=carol", "mail", "c2@example.com");
		s.replaceAttribute("cn=carol", "sn", "Carol");
		s.deleteAttributeValue("cn=carol", "mail", "c1@example.com");
		LdapResult r = s.searchBase("cn=carol", null, true);
		// Of the two mail values added, only c2 is left after c1 is deleted, and sn was replaced.
		assertEquals(List.of("c2@example.com"), r.getAttributeValues("mail"));
		assertEquals(List.of("Carol"), r.getAttributeValues("sn"));
		assertArrayEquals(TestPki.bytes("ca.der"), (byte[]) s.getAttributeValue("cn=carol", "userCertificate", true));
		// Read from the server directly, with the full DN.
		assertNotNull(myServer.getEntry("cn=carol,ou=people," + theBase));
		s.close();
	}

	@Test
	void failsWithoutServerAndHonoursRetriesAndTimeout() throws Exception {
		int port;
		// Binds a free port and closes it, so nothing listens there and the connect is refused.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = ss.getLocalPort(); }
		LdapURL none = new LdapURL("ldap://127.0.0.1:" + port + "/" + theBase);
		CommunicationException e = assertThrows(CommunicationException.class, () -> LdapSessionFactory.getInstance().getSession(none));
		assertInstanceOf(ConnectException.class, e.getRootCause());

		// a server that goes away and comes back on its port: a session with retries reconnects, one without fails
		InMemoryDirectoryServer s2 = startServer(0);
		String u2 = "ldap://127.0.0.1:" + s2.getListenPort() + "/" + theBase + "????";
		try {
			// Two sessions use retries=1 and one uses retries=0, all opened before the restart.
			LdapSession again = LdapSessionFactory.getInstance().getSession(new LdapURL(u2 + "retries=1"));
			LdapSession once = LdapSessionFactory.getInstance().getSession(new LdapURL(u2 + "retries=0"));
			LdapSession list = LdapSessionFactory.getInstance().getSession(new LdapURL(u2 + "retries=1"));
			s2.shutDown(true);
			s2.startListening();
			// JNDI reports a closed connection as CommunicationException once its reader has seen the
			// close, but as a plain NamingException for a request sent just before; give it the time
			Thread.sleep(500);
			// With retries=1 the search succeeds after the restart; with retries=0 it fails with
			// CommunicationException.
			assertEquals(List.of("ou=people"), names(again.search("", null, sc(SearchControls.ONELEVEL_SCOPE)).getNamingEnumeration()));
			assertThrows(CommunicationException.class, () -> once.search("", null, sc(SearchControls.ONELEVEL_SCOPE)));
			assertEquals(List.of("cn=alice"), names(list.listLdapObject("cn=alice,ou=people", "cn")));
			// a search slower than the URL's timeout is cut off by the watch dog
			LdapSession slow = LdapSessionFactory.getInstance().getSession(new LdapURL(u2 + "timeout=1"));
			List<String> log = new ArrayList<>();
			// Captures LdapSession's java.util.logging records as one-line text, to check the
			// timeout message.
			Logger.getLogger(LdapSession.class.getName()).addHandler(new StreamHandler() {
				public void publish(LogRecord r) { log.add(new OneLineMessageFormatFormatter().format(r)); }
			});
			long t = System.currentTimeMillis();
			assertThrows(InterruptedNamingException.class, () -> slow.search("", "(cn=slow)", sc(SearchControls.SUBTREE_SCOPE)));
			// Finishing under 2.5 s shows the 1 s timeout cut off the 3 s search.
			assertTrue(System.currentTimeMillis() - t < 2500);
			assertTrue(log.get(log.size() - 1).contains("client time out after 1 seconds"), log.toString());
		}
		finally {
			// Stops the second server whether or not the assertions pass.
			s2.shutDown(true);
		}
	}
}
