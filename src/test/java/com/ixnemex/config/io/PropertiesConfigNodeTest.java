/*
 * Round-trips text through the properties-style writer, which parses text into a ConfigNode tree,
 * and the reader, which renders a tree as text that java.util.Properties can load. It also covers
 * the section-header writers. In these, "[name]" prefixes the keys that follow, and the unnumbered
 * form gives each repeated section the next index.
 */
package com.ixnemex.config.io;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.SimpleConfigNode;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class PropertiesConfigNodeTest {

	/**
	 * Renders the tree as properties text by streaming the reader into a string.
	 */
	private static String read(ConfigNode n) throws IOException {
		StringWriter out = new StringWriter();
		new PropertiesConfigNodeReader(n).transferTo(out);
		return out.toString();
	}

	@Test
	void textToTreeAndBack() throws IOException {
		PropertiesConfigNodeWriter w = new PropertiesConfigNodeWriter();
		// A line starting with ";" is a comment, and a line without "=" is dropped. Only the first
		// "=" splits key from value, the value is trimmed, and the key is found as "testkey".
		w.write("; comment\r\ntestKey = a=b \r\n\r\nno equals here\ngroup.sub=550\ngroup.other=600");
		ConfigNode n = w.getConfigNode();
		assertEquals("a=b", n.get("testkey").getString());
		assertEquals("550", n.get("group").get("sub").getString());
		assertEquals("600", n.get("group").get("other").getString());
		assertNull(n.get("no equals here"));

		String text = read(n);
		Properties p = new Properties();
		p.load(new StringReader(text));
		assertEquals(3, p.size(), text);
		assertEquals("600", p.getProperty("group.other"));
		PropertiesConfigNodeWriter again = new PropertiesConfigNodeWriter();
		again.write(text);
		assertEquals(n, again.getConfigNode());

		SimpleConfigNode odd = new SimpleConfigNode();
		// Backslashes, line breaks, and the ':' and space in a key must be escaped in the output
		// so that Properties reads the same strings back.
		odd.getsOrCreate("dir").setString("C:\\tmp");
		odd.getsOrCreate("text").setString("one\ntwo");
		odd.getOrCreate("x:y z").setString("1");
		p = new Properties();
		p.load(new StringReader(read(odd)));
		assertEquals("C:\\tmp", p.getProperty("dir"));
		assertEquals("one\ntwo", p.getProperty("text"));
		assertEquals("1", p.getProperty("x:y z"));
	}

	@Test
	void sections() throws IOException {
		PropertiesWithSectionsConfigNodeWriter w = new PropertiesWithSectionsConfigNodeWriter();
		w.write("top=1\n[ db ] ; note\nurl=jdbc\n[db.pool]\nsize=4\n");
		ConfigNode n = w.getConfigNode();
		assertEquals("1", n.get("top").getString());
		assertEquals("jdbc", n.get("db").get("url").getString());
		assertEquals("4", n.get("db").get("pool").get("size").getString());
		assertThrows(IOException.class, () -> new PropertiesWithSectionsConfigNodeWriter().write("[open\n"));

		PropertiesWithUnNumberedSectionsConfigNodeWriter u = new PropertiesWithUnNumberedSectionsConfigNodeWriter(new SimpleConfigNode());
		u.write("[host]\nname=a\n[host]\nname=b\n[list.7]\nv=x\n");
		ConfigNode m = u.getConfigNode();
		assertEquals("a", m.get("host").get("0").get("name").getString());
		assertEquals("b", m.get("host").get("1").get("name").getString());
		assertEquals("x", m.get("list").get("7").get("v").getString());
	}
}
