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
		Files.writeString(f.toPath(), "; comment\nDb.Host = example=1\n  db.port=0x50\nflag=on\n\nother.deep.key = v\n", StandardCharsets.ISO_8859_1);
		ConfigFile cf = new ConfigFile(f);
		assertEquals("example=1", cf.get("db.host"));
		assertEquals("example=1", cf.get("DB.HOST"));
		assertEquals(80, cf.getInt("db.port", 0));
		assertEquals(7, cf.getInt("db.host", 7));
		assertTrue(cf.getBoolean("flag", false));
		assertEquals("d", cf.getString("missing.key", "d"));
		assertEquals("v", cf.getNode("other.deep").get("key"));
		assertThrows(NoSuchFieldException.class, () -> cf.getNode().getMandatoryItem("db.user"));

		cf.addEntry("db.user", "\u00e9l\u00e8ve");
		cf.remove("flag");
		cf.save();
		ConfigFile again = new ConfigFile(f);
		assertEquals("\u00e9l\u00e8ve", again.get("db.user"));
		assertNull(again.get("flag"));
		assertEquals(cf.getNode(), again.getNode());

		com.ixnemex.config.ConfigNode bridged = ConfigNodeBridgingUtil.transform(again.getNode("db"));
		assertEquals("80", Integer.toString(bridged.get("port").getInt()));
		assertEquals("example=1", bridged.get("host").getString());

		Files.writeString(f.toPath(), "a=1\nno equals\n");
		ConfigFileParsingException e = assertThrows(ConfigFileParsingException.class, () -> new ConfigFile().read(f));
		assertTrue(e.getMessage().startsWith("Line 2"), e.getMessage());
	}

	@Test
	void iniFileSyntax(@TempDir Path dir) throws Exception {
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
		assertEquals(cf.getNode(), again.getNode(), Files.readString(out.toPath()));

		assertThrows(ConfigFileParsingException.class, () -> cf.read(new StringReader("[open\n")));
		assertThrows(ConfigFileParsingException.class, () -> cf.read(new StringReader("[a]]\n")));
		assertThrows(ConfigFileParsingException.class, () -> cf.read(new StringReader("plain words\n")));
	}
}
