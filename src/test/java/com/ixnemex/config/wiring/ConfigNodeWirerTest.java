/*
 * Drives ConfigNodeWirer, which fills an object's setters, adders and constructor parameters from
 * a ConfigNode tree parsed from properties text. The shared wirer() setup registers the type name
 * "http" for Endpoint, factories for Pattern, URL, File and TimeSpan, and a constructor-based
 * factory for Conn; each case builds a fresh wirer. The tests cover hex numbers, lists and arrays
 * indexed by key, maps, "ref:" references to objects wired elsewhere in the tree, init callbacks,
 * mixin-supplied dependencies, compact mode, and the error each bad entry raises.
 */
package com.ixnemex.config.wiring;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.io.PropertiesConfigNodeWriter;
import com.ixnemex.config.wiring.factory.ConstructorBasedFactory;
import com.ixnemex.config.wiring.factory.PatternFactory;
import com.ixnemex.config.wiring.factory.UrlFactory;
import com.ixnemex.util.time.TimeSpan;
import com.ixnemex.util.time.TimeSpanFactory;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class ConfigNodeWirerTest {

	public interface Endpoint {
	}

	/**
	 * Wired as a list element through "type=http". setHost takes "host", addAlias takes each
	 * "alias.N", and init counts its calls so the tests can check it runs once per object.
	 */
	public static class Http implements Endpoint, Autowired {
		public String host;
		public int inits;
		public List<String> aliases = new ArrayList<>();
		public void setHost(String host) { this.host = host; }
		public void addAlias(String alias) { aliases.add(alias); }
		public void init() { inits++; }
	}

	/**
	 * Has no setters, so the wirer can only build it through its constructor, from "parameter.0"
	 * (an Http) and "parameter.1" (the retry count).
	 */
	public static class Conn {
		public final Http http;
		public final int retries;
		public Conn(Http http, int retries) { this.http = http; this.retries = retries; }
	}

	public static class Server implements Autowired {
		public int port;
		public long size;
		public boolean secure;
		public List<Endpoint> endpoints;
		public Endpoint[] backups;
		public int[] ports;
		public Map<String, Http> named;
		public Endpoint primary;
		public Pattern pattern;
		public URL url;
		public File file;
		public TimeSpan timeout;
		public Conn conn;
		/**
		 * Not set from the config text but supplied by the dependency mixin registered for Server
		 * under the name "clock".
		 */
		public Object clock;
		public int inits;
		public void setPort(int port) { this.port = port; }
		public void setSize(long size) { this.size = size; }
		public void setSecure(boolean secure) { this.secure = secure; }
		public void setEndpoints(List<Endpoint> endpoints) { this.endpoints = endpoints; }
		public List<Endpoint> getEndpoints() { return endpoints; }
		public void setBackups(Endpoint[] backups) { this.backups = backups; }
		public void setPorts(int[] ports) { this.ports = ports; }
		public void setNamed(Map<String, Http> named) { this.named = named; }
		public void setPrimary(Endpoint primary) { this.primary = primary; }
		public void setPattern(Pattern pattern) { this.pattern = pattern; }
		public void setUrl(URL url) { this.url = url; }
		public void setFile(File file) { this.file = file; }
		public void setTimeout(TimeSpan timeout) { this.timeout = timeout; }
		public void setConn(Conn conn) { this.conn = conn; }
		public void setClock(Object clock) { this.clock = clock; }
		public void init() { inits++; }
	}

	/**
	 * Used with a root path: getFirst lets "ref:app.first" reach the wired Http, and add(String,
	 * Object) receives the key "other", which matches no setter.
	 */
	public static class Bag {
		public Http first;
		public Map<String, Object> added = new HashMap<>();
		public void setFirst(Http first) { this.first = first; }
		public Http getFirst() { return first; }
		public void add(String key, Object value) { added.put(key, value); }
	}

	private static ConfigNode tree(String text) throws IOException {
		PropertiesConfigNodeWriter w = new PropertiesConfigNodeWriter();
		w.write(text);
		return w.getConfigNode();
	}

	private static ConfigNodeWirer wirer() {
		ConfigNodeWirer wirer = new ConfigNodeWirer();
		wirer.addTypeName(Endpoint.class, "http", Http.class);
		wirer.addFactory(Pattern.class, new PatternFactory());
		wirer.addFactory(URL.class, new UrlFactory());
		// Relative file names are resolved against /base, so "rel/f.txt" becomes /base/rel/f.txt.
		wirer.addFactory(File.class, new FileFactory(new File("/base")));
		wirer.addFactory(TimeSpan.class, new TimeSpanFactory());
		ConstructorBasedFactory<Conn> cbf = new ConstructorBasedFactory<>(Conn.class);
		// The constructor factory needs the wirer to wire each parameter subtree, such as the Http
		// built from conn.parameter.0.
		cbf.setWirer(wirer);
		wirer.addTypeFactory(Conn.class, "*", cbf);
		return wirer;
	}

	@Test
	void wiresTree() throws Exception {
		// Numbers may be written in hex (0x1f is 31 and 0x1bb is 443), "yes" reads as true, and
		// 5000000000 only fits the long setter.
		ConfigNode n = tree("port=0x1f\nsize=5000000000\nsecure=yes\n"
				+ "endpoints.0.type=http\nendpoints.0.host=a\nendpoints.0.alias.0=x\nendpoints.0.alias.1=y\n"
				+ "endpoints.2.type=http\nendpoints.2.host=c\n"
				+ "backups.1.class=" + Http.class.getName() + "\nbackups.1.host=b\n" + "ports.0=80\nports.1=0x1bb\n"
				+ "named.one.host=n1\nprimary=ref:endpoints.2\n"
				+ "pattern=a+b\nurl=http://localhost/x\nfile=rel/f.txt\ntimeout=PT5M\n"
				+ "conn.parameter.0.host=h\nconn.parameter.0.alias.0=z\nconn.parameter.1=3\n");
		ConfigNodeWirer wirer = wirer();
		DependencySetterMixin.Factory mixins = new DependencySetterMixin.Factory();
		Object clock = new Object();
		mixins.addDependency("clock", clock);
		wirer.addMixinFactory(Server.class, mixins);
		Server s = new Server();
		wirer.wire(s, n);

		assertEquals(31, s.port);
		assertEquals(5000000000L, s.size);
		assertTrue(s.secure);
		assertEquals(3, s.endpoints.size());
		Http a = (Http) s.endpoints.get(0);
		assertEquals("a", a.host);
		assertEquals(List.of("x", "y"), a.aliases);
		assertEquals(1, a.inits);
		// Index 1 was never configured, so without compact mode the list keeps a null at that
		// position and endpoints.2 still lands at position 2.
		assertNull(s.endpoints.get(1));
		assertSame(s.endpoints.get(2), s.primary);
		assertNull(s.backups[0]);
		assertEquals("b", ((Http) s.backups[1]).host);
		assertArrayEquals(new int[] { 80, 443 }, s.ports);
		assertEquals("n1", s.named.get("one").host);
		assertTrue(s.pattern.matcher("aab").matches());
		assertEquals("localhost", s.url.getHost());
		assertEquals(new File("/base/rel/f.txt"), s.file);
		assertEquals(5, s.timeout.getMinutes());
		assertEquals(3, s.conn.retries);
		assertEquals("h", s.conn.http.host);
		assertEquals(List.of("z"), s.conn.http.aliases);
		assertEquals(1, s.conn.http.inits);
		assertSame(clock, s.clock);
		assertEquals(1, s.inits);
	}

	@Test
	void compactAndErrors() throws Exception {
		ConfigNodeWirer wirer = wirer();
		wirer.setCompact(true);
		Server s = new Server();
		// In compact mode the gaps between indexes are closed. Endpoints 0 and 3 become a
		// two-element list and ports 1 and 4 become {7, 9}, while ref:endpoints.3 still finds the
		// object configured under index 3.
		wirer.wire(s, tree("endpoints.0.type=http\nendpoints.3.type=http\nendpoints.3.host=d\nprimary=ref:endpoints.3\nports.1=7\nports.4=9\n"));
		assertEquals(2, s.endpoints.size());
		assertEquals("d", ((Http) s.primary).host);
		assertArrayEquals(new int[] { 7, 9 }, s.ports);

		// a Conn without "class" falls back to the base class
		s = new Server();
		wirer().wire(s, tree("conn.parameter.0.host=h\nconn.parameter.1=2\n"));
		assertEquals(2, s.conn.retries);

		// The errors covered are a key with no setter, an endpoint without type or class, an
		// unknown type name, a pattern that does not compile, and a Conn parameter holding plain
		// text where an Http node is needed.
		assertThrows(ConfigurationException.class, () -> wirer().wire(new Server(), tree("nosuch=1\n")));
		assertThrows(ConfigurationException.class, () -> wirer().wire(new Server(), tree("endpoints.0.host=a\n")));
		assertThrows(ConfigurationException.class, () -> wirer().wire(new Server(), tree("endpoints.0.type=ftp\n")));
		assertThrows(ConfigurationException.class, () -> wirer().wire(new Server(), tree("pattern=(\n")));
		assertThrows(ConfigurationException.class, () -> wirer().wire(new Server(), tree("conn.parameter.0=x\n")));
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> wirer().wire(new Server(), tree("timeout=soon\n")));
		// The message starts with the key path of the entry that failed.
		assertTrue(e.getMessage().startsWith("timeout"), e.getMessage());
	}

	@Test
	void referencesUnderRootPath() throws Exception {
		Bag bag = new Bag();
		// With the root path "app", references name their targets with that prefix, so
		// "ref:app.first" means the "first" entry of this tree.
		wirer().wire(bag, tree("first.class=" + Http.class.getName() + "\nfirst.host=h\nother=ref:app.first\n"), "app");
		assertSame(bag.first, bag.added.get("other"));

		Server s = new Server();
		wirer().wire(s, tree("endpoints.0.type=http\nprimary=ref:endpoints.0\n"), new String(""));
		assertSame(s.endpoints.get(0), s.primary);
	}
}
