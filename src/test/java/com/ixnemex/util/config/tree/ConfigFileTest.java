/*
 * Exercises ConfigFile across its syntaxes. Dotted keys are read without regard to case through
 * typed getters, and edits are saved and read back. A subtree is bridged into the other ConfigNode
 * type, and parse and read errors are checked. The file also covers INI sections, layered defaults
 * and locks, and signatures added to and checked on a file. Files live in a JUnit temporary
 * directory, and the signing test makes an RSA key with the keytool command and also uses a second
 * key store from TestStores.
 */
package com.ixnemex.util.config.tree;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.security.keymgmt.ConfigNodeBridgingUtil;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

	@Test
	void dotNotationReadQueryWriteSave(@TempDir Path dir) throws Exception {
		File f = dir.resolve("app.conf").toFile();
		// The text holds a comment line, a value that contains an equals sign, leading spaces, a
		// hex number, a blank line and a three-level key, all in ISO-8859-1.
		Files.writeString(f.toPath(), "; comment\nDb.Host = example=1\n  db.port=0x50\nflag=on\n\nother.deep.key = v\n", StandardCharsets.ISO_8859_1);
		ConfigFile cf = new ConfigFile(f);
		// Only the first equals sign splits key from value, and keys match regardless of case.
		assertEquals("example=1", cf.get("db.host"));
		assertEquals("example=1", cf.get("DB.HOST"));
		// The prefix 0x makes 0x50 parse as hex, giving 80.
		assertEquals(80, cf.getInt("db.port", 0));
		// A value that is not a number falls back to the given default.
		assertEquals(7, cf.getInt("db.host", 7));
		assertTrue(cf.getBoolean("flag", false));
		assertEquals("d", cf.getString("missing.key", "d"));
		assertEquals("v", cf.getNode("other.deep").get("key"));
		// getMandatoryItem throws for an absent key, where get returns null.
		assertThrows(NoSuchFieldException.class, () -> cf.getNode().getMandatoryItem("db.user"));

		// The accented value checks that non-ASCII characters survive the save and reread.
		cf.addEntry("db.user", "\u00e9l\u00e8ve");
		cf.remove("flag");
		cf.save();
		ConfigFile again = new ConfigFile(f);
		assertEquals("\u00e9l\u00e8ve", again.get("db.user"));
		assertNull(again.get("flag"));
		// The whole reread tree must equal the edited one.
		assertEquals(cf.getNode(), again.getNode());

		// The db subtree is turned into the com.ixnemex.config node type, keeping the hex port as
		// 80 and the host text unchanged.
		com.ixnemex.config.ConfigNode bridged = ConfigNodeBridgingUtil.transform(again.getNode("db"));
		assertEquals("80", Integer.toString(bridged.get("port").getInt()));
		assertEquals("example=1", bridged.get("host").getString());

		File created = dir.resolve("new.conf").toFile();
		// A file that does not yet exist gives an empty config, and save creates it.
		ConfigFile fresh = new ConfigFile(created);
		fresh.addEntry("a.b", "1");
		fresh.save();
		assertEquals("1", new ConfigFile(created).get("a.b"));

		Files.writeString(f.toPath(), "a=1\nno equals\n");
		// The message starts with the number of the faulty line, here the second line, which has
		// no equals sign.
		ConfigFileParsingException e = assertThrows(ConfigFileParsingException.class, () -> new ConfigFile().read(f));
		assertTrue(e.getMessage().startsWith("Line 2"), e.getMessage());
		// Every read fails, showing that the reader's IOException reaches the caller.
		java.io.Reader failing = new java.io.FilterReader(new StringReader("a=1\nb=2\n")) {
			@Override
			public int read(char[] cbuf, int off, int len) throws java.io.IOException {
				throw new java.io.IOException("read failed");
			}
		};
		assertThrows(java.io.IOException.class, () -> new ConfigFile().read(failing));
	}

	@Test
	void iniFileSyntax(@TempDir Path dir) throws Exception {
		// Keys before any section stay at the top level, a section name becomes a key prefix, and
		// a bracketed name with a backslash and padding becomes the prefix a.b.
		String text = "top = 1\n; note\n[db]\nhost = h\n[ a\\b ]\nc = 2\n";
		ConfigFile cf = new ConfigFile(new File(dir.toFile(), "none.ini"), new IniFileSyntax());
		cf.read(new StringReader(text));
		assertEquals("1", cf.get("top"));
		assertEquals("h", cf.get("db.host"));
		assertEquals("2", cf.get("a.b.c"));

		File out = dir.resolve("out.ini").toFile();
		cf.setFile(out);
		cf.save();
		ConfigFile again = new ConfigFile(out, new IniFileSyntax());
		// The saved file text is the assertion message, shown if the round trip differs.
		assertEquals(cf.getNode(), again.getNode(), Files.readString(out.toPath()));

		// An unclosed bracket, an extra closing bracket and a line with no equals sign are each
		// refused.
		assertThrows(ConfigFileParsingException.class, () -> cf.read(new StringReader("[open\n")));
		assertThrows(ConfigFileParsingException.class, () -> cf.read(new StringReader("[a]]\n")));
		assertThrows(ConfigFileParsingException.class, () -> cf.read(new StringReader("plain words\n")));
	}

	@Test
	void defaultsAndLocks() throws Exception {
		// Three layers: hard values that win, user values, and defaults used only where the user
		// layer lacks a key.
		ConfigNode hard = new ConfigFile(new StringReader("log.level=error\n")).getNode();
		ConfigNode user = new ConfigFile(new StringReader("log.level=debug\nlog.file=u.log\n")).getNode();
		ConfigNode defaults = new ConfigFile(new StringReader("log.file=d.log\nlog.size=10\n")).getNode();
		ConfigNode withDefault = new ConfigNodeWithDefault(user, defaults);
		assertEquals("u.log", withDefault.get("log.file"));
		assertEquals("10", withDefault.get("LOG.size"));
		// Keys present in hard read from it and ignore set, while other keys read and write
		// through the default wrapper.
		ConfigNode locked = new ConfigNodeWithLocks(hard, withDefault);
		assertEquals("error", locked.get("log.level"));
		assertEquals("u.log", locked.get("log.file"));
		assertEquals(10, locked.getInt("log.size", 0));
		locked.set("log.level", "info");
		// The new size is kept above the defaults, which stay at 10, as checked below.
		locked.set("log.size", "20");
		assertEquals("error", locked.get("log.level"));
		assertEquals("20", locked.get("log.size"));
		assertEquals("10", defaults.get("log.size"));
		StringWriter out = new StringWriter();
		// Writing the locked view flattens all layers into one line per key, and since the order
		// is not fixed the lines are compared as a set.
		new DotNotation().writeTo(locked, new java.io.BufferedWriter(out));
		assertEquals(java.util.Set.of("log.level=error", "log.file=u.log", "log.size=20"), java.util.Set.of(out.toString().split("\\R")));
	}

	@Test
	void signedFile(@TempDir Path dir) throws Exception {
		Path ks = dir.resolve("signer.p12");
		// keytool makes an RSA key of 2048 bits, valid for two days, in a PKCS12 store; inheritIO
		// shows its output in the test log.
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "signer",
				"-dname", "CN=Config Signer", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(),
				"-storepass", "secret").inheritIO().start().waitFor());
		java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12", "SUN");
		try (java.io.InputStream in = Files.newInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) store.getCertificate("signer");
		java.security.PrivateKey key = (java.security.PrivateKey) store.getKey("signer", "secret".toCharArray());
		java.security.KeyStore second = com.ixnemex.security.store.TestStores.keys();

		for (ConfigFileSyntax syntax : new ConfigFileSyntax[] {new DotNotation(), new IniFileSyntax()}) {
			ConfigFile cf = new ConfigFile(new File(dir.toFile(), "none"), syntax);
			// A config with nothing read cannot be signed.
			assertThrows(java.security.SignatureException.class, () -> cf.addSignature(cert, key));
			// entries neither in the order nor in the case the writer gives them
			cf.read(new StringReader(syntax instanceof DotNotation ? "Db.Host=h\nc=two\ndb.port=5432\n"
					: "c=two\n[Db]\nHost=h\n[web]\nport=80\n[db]\nport=5432\n"));
			// An unsigned config fails verification.
			assertThrows(java.security.SignatureException.class, cf::verifySignature);
			cf.addSignature(cert, key);
			// A second signer is added, and the verified signers come back with the keytool
			// certificate first.
			cf.addSignature((java.security.cert.X509Certificate) second.getCertificate("ca"),
					(java.security.PrivateKey) second.getKey("ca", "secret".toCharArray()));
			File f = dir.resolve("signed.conf").toFile();
			cf.write(f, "utf-8");
			java.security.cert.X509Certificate[] signers = new ConfigFile(f, syntax).verifySignature();
			assertEquals(2, signers.length, Files.readString(f.toPath()));
			assertEquals(cert, signers[0]);

			String text = Files.readString(f.toPath());
			// Changing one value must break the signature.
			Files.writeString(f.toPath(), text.replace("=two", "=three"));
			assertThrows(java.security.SignatureException.class, () -> new ConfigFile(f, syntax).verifySignature());
			// Lines made only of base64 characters, at least fourteen long, get characters eleven
			// to fourteen replaced by AAAA, which damages the signature data while leaving the
			// entries untouched.
			Files.writeString(f.toPath(), text.replaceAll("(?m)^([A-Za-z0-9+/]{10})[A-Za-z0-9+/]{4}([A-Za-z0-9+/=]*\r?)$", "$1AAAA$2"));
			assertThrows(java.security.SignatureException.class, () -> new ConfigFile(f, syntax).verifySignature());
		}
	}
}
