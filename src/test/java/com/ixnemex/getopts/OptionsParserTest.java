/*
 * Tests how OptionsParser maps command-line words onto setters of a target: --name value or
 * --name=value calls setName, a no prefix negates booleans, plain words go to addArgument, do
 * methods return results to the result handler, and an Autowired target gets init after a parse.
 * Factories build types such as File and KeyStore from option text, and an exception handler lets
 * parsing go on past a failing option.
 */
package com.ixnemex.getopts;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.config.wiring.Autowired;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OptionsParserTest {

	public static class Opts implements Autowired {
		public int port;
		/**
		 * Starts true so that --noverbose has a visible effect.
		 */
		public boolean verbose = true;
		public boolean quiet;
		public File file;
		public char[] password;
		public String name;
		public List<String> args = new ArrayList<>();
		public int inits;
		public void setPort(int port) { this.port = port; }
		/**
		 * Single-letter setter that backs the short -p form.
		 */
		public void setP(int port) { this.port = port; }
		public void setVerbose(boolean verbose) { this.verbose = verbose; }
		/**
		 * Takes no argument, so --quiet is a plain flag.
		 */
		public void setQuiet() { quiet = true; }
		public void setFile(File file) { this.file = file; }
		public void setPassword(char[] password) { this.password = password; }
		public void setName(String name) {
			if (name.equals("bad")) throw new IllegalStateException("bad name");
			this.name = name;
		}
		public java.security.KeyStore keyStore;
		public void setKeyStore(java.security.KeyStore keyStore) { this.keyStore = keyStore; }
		public void addArgument(String arg) { args.add(arg); }
		public String doHelp() { return "usage"; }
		/**
		 * Counts init calls; one parse must give exactly one.
		 */
		public void init() { inits++; }
	}

	@Test
	void parsesOntoTarget() throws Exception {
		Opts o = new Opts();
		OptionsParser p = new OptionsParser(o);
		File base = new File("/tmp/base");
		p.addFactory(File.class, new FileFactory(base));
		List<String> results = new ArrayList<>();
		ListResultHandler handlers = new ListResultHandler();
		handlers.add((property, result) -> results.add(property + "=" + result));
		p.setResultHandler(handlers);
		// 0x1f is read as hexadecimal, giving 31; first and second are not options and reach
		// addArgument in order.
		p.parse(new String[] {"--port=0x1f", "first", "--noverbose", "--quiet", "--file", "f.txt",
				"--password", "s3cret", "--help", "second"});
		assertEquals(31, o.port);
		assertFalse(o.verbose);
		assertTrue(o.quiet);
		// FileFactory resolves the relative name against its base directory.
		assertEquals(new File(base, "f.txt"), o.file);
		assertArrayEquals("s3cret".toCharArray(), o.password);
		assertEquals(List.of("first", "second"), o.args);
		// The result of doHelp reaches the handler under the property help.
		assertTrue(results.contains("help=usage"), results.toString());
		assertEquals(1, o.inits);

		// -p80 takes the value attached to the short option. The final --verbose takes false as
		// its value, so verbose ends false. third is added to the earlier arguments because the
		// target is not reset between parses.
		p.parse(new String[] {"-p80", "--verbose", "third", "--noverbose", "--verbose", "false"});
		assertEquals(80, o.port);
		assertFalse(o.verbose);
		assertEquals(List.of("first", "second", "third"), o.args);
		p.parse(new String[] {"--verbose"});
		// A bare --verbose at the end of the input sets true.
		assertTrue(o.verbose);

		o.args.clear();
		// A value after = may start with -; a lone - and a word starting with + are plain
		// arguments.
		p.parse(new String[] {"--port=-5", "-", "+x"});
		assertEquals(-5, o.port);
		assertEquals(List.of("-", "+x"), o.args);
	}

	@Test
	void mistakes() throws Exception {
		OptionsParser p = new OptionsParser(new Opts());
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> p.parse(new String[] {"--nosuch"}));
		assertEquals("No option nosuch", e.getMessage());
		// no works as a prefix only for boolean options, so --noname is rejected for the String
		// option name.
		assertThrows(IllegalArgumentException.class, () -> p.parse(new String[] {"--noname"}));
		assertThrows(NumberFormatException.class, () -> p.parse(new String[] {"--port", "eighty"}));
		// An int option at the end of the input has no value and is rejected.
		assertThrows(IllegalArgumentException.class, () -> p.parse(new String[] {"--port"}));

		// with an exception handler a failing option is reported and parsing goes on
		Opts o = new Opts();
		OptionsParser q = new OptionsParser(o);
		StringWriter out = new StringWriter();
		q.setExceptionHandler(new ToStringExceptionHandler(out));
		q.parse(new String[] {"--name", "bad", "--port", "7"});
		// The handler writes the exception type in words and its message; parsing continues, so
		// --port 7 still applies.
		assertEquals("illegal state: bad name\n", out.toString());
		assertEquals(7, o.port);
	}

	@Test
	void optionGivenNoValue() {
		OptionsParser p = new OptionsParser(new Opts());
		for (String[] args : new String[][] {{"--name"}, {"--name", "--verbose"}}) {
			// A following word that starts with -- is not taken as the value.
			assertEquals("name expects an argument", assertThrows(IllegalArgumentException.class, () -> p.parse(args)).getMessage());
		}
	}

	@Test
	void keyStoreOption(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
		// keytool must be on the path; it writes a JKS store holding one EC key entry under the
		// alias me.
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "EC", "-alias", "me", "-dname", "CN=me",
				"-storetype", "JKS", "-keystore", new File(dir, "keys.jks").getPath(), "-storepass", "secret", "-keypass", "secret")
				.start().waitFor());
		Opts o = new Opts();
		OptionsParser p = new OptionsParser(o);
		p.addFactory(java.security.KeyStore.class, new NewKeyStoreFactory(dir));
		// The value has the form file:password, and NewKeyStoreFactory resolves the file against
		// dir.
		p.parse(new String[] {"--keyStore", "keys.jks:secret"});
		assertTrue(o.keyStore.isKeyEntry("me"));
		// A missing file and a wrong store password both come back as IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> p.parse(new String[] {"--keyStore", "missing.jks:secret"}));
		assertThrows(IllegalArgumentException.class, () -> p.parse(new String[] {"--keyStore", "keys.jks:wrong"}));
	}
}
