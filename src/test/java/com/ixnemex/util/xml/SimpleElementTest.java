/*
 * Builds a small SimpleElement tree with escaped text, CDATA and a nested child, writes it out,
 * and parses the output with the JDK DOM parser to show that attribute and text values come back
 * unchanged. It then checks that tag and attribute-value lookups ignore case, that child lookup
 * stays one level deep while element lookup descends, and that a deep copy is independent of its
 * source.
 */
package com.ixnemex.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SimpleElementTest {

	@Test
	void writesXmlAParserReadsBack() throws Exception {
		SimpleElement root = new SimpleElement("root");
		root.setAttribute("q", "a\"b'<&>");
		SimpleElement text = new SimpleElement("Item", "1 < 2 & \"3\"");
		text.setAttribute("id", "One");
		SimpleElement cdata = new SimpleElement("item");
		// true asks for CDATA. The value holds "]]>", which cannot stand inside a single CDATA
		// section, yet the parser is expected to read back the exact text.
		cdata.setText(true, "x]]>y<z");
		SimpleElement inner = new SimpleElement("box");
		inner.addChildElement(new SimpleElement("item", ""));
		inner.getChild(0).setAttribute("id", "two");
		root.addChildElement(text);
		root.addChildElement(cdata);
		root.addChildElement(inner);

		// An element with empty text is written as a self-closing tag.
		assertEquals("<box>" + "<item id=\"two\"/>" + "</box>", inner.toString().trim());
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(root.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertEquals("a\"b'<&>", doc.getAttribute("q"));
		assertEquals("1 < 2 & \"3\"", doc.getElementsByTagName("Item").item(0).getTextContent());
		assertEquals("x]]>y<z", doc.getElementsByTagName("item").item(0).getTextContent());
		assertEquals("two", ((Element) doc.getElementsByTagName("item").item(1)).getAttribute("id"));

		assertEquals(2, root.getChildElementsByTag("ITEM").size());
		// The two direct children Item and item match "ITEM". Searching the whole tree also finds
		// the item inside box, which makes three.
		assertEquals(3, root.getElementsByTag("item").size());
		assertSame(text, root.getElementByAttribute("id", "one"));
		assertSame(inner.getChild(0), root.getElementByAttribute("id", "TWO"));

		// true gives a deep copy: nested children are new objects. Setting an attribute to null on
		// the copy removes it there and leaves the original alone.
		SimpleElement copy = new SimpleElement(root, true);
		assertEquals(root.toString(), copy.toString());
		assertNotSame(inner.getChild(0), copy.getChild(2).getChild(0));
		copy.getChild(2).getChild(0).setAttribute("id", null);
		assertTrue(copy.getChild(2).getChild(0).isAttributesEmpty() && !inner.getChild(0).isAttributesEmpty());
	}
}
