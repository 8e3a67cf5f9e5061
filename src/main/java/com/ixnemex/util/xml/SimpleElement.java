package com.ixnemex.util.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a simple tagged element with attribute, text and child support
 */
public class SimpleElement {
	protected String tagName;
	protected String text;
	protected boolean cdata;
	protected Map<String, String> attributes;
	protected List<SimpleElement> childElements;

	public SimpleElement() {
		tagName = "";
	}

	/** Create an element with the tag, text and attributes of the given one */
	public SimpleElement(final SimpleElement e) {
		tagName = e.tagName;
		text = e.text;
		cdata = e.cdata;
		// Attributes are copied only for tagged elements, so copying a tagless element drops its
		// attributes. Children are not copied here, and childElements stays null.
		if (!tagName.isEmpty()) {
			if (e.attributes != null) {
				attributes = new HashMap<String, String>(e.attributes);
			}
		}
	}

	/**
	 * Create an element with the tag, text and attributes of the given one,
	 * possibly also creating deep copies of the children
	 */
	public SimpleElement(final SimpleElement e, final boolean copyChildren) {
		this(e);
		// Each child goes through this same constructor with copyChildren set, so the whole
		// subtree is duplicated and shares no element with the source.
		if (copyChildren && e.childElements != null) {
			childElements = new ArrayList<SimpleElement>();
			for (final SimpleElement c : e.childElements) {
				// Clone the source child recursively and add it
				final SimpleElement cNew = new SimpleElement(c, true);
				childElements.add(cNew);
			}
		}
	}

	public SimpleElement(final String tagName) {
		setTagName(tagName);
	}

	public SimpleElement(final String tagName, final String text) {
		setTagName(tagName);
		setText(text);
	}

	/** Get the tag element's name */
	public String getTagName() {
		return tagName;
	}

	/** Checks if there is no tag for this element */
	public boolean isTagEmpty() {
		return tagName.isEmpty();
	}

	/** Set the tag element's name */
	public void setTagName(final String tagName) {
		this.tagName = tagName != null ? tagName : "";
	}

	/** Checks if the element has no content, be it text or children elements */
	public boolean isEmpty() {
		return text == null && (childElements == null || childElements.isEmpty());
	}

	/** Get the tag element's text */
	public String getText() {
		return text;
	}

	/** Checks if this element has no text */
	public boolean isTextEmpty() {
		return text == null;
	}

	/** Set the tag element's text, or null/empty for no text */
	public void setText(final String text) {
		// Empty text is stored as null, so isEmpty treats "" as no content and toXml writes a
		// self-closing tag.
		this.text = text != null && !text.isEmpty() ? text : null;
	}

	/**
	 * Set the tag element's text, marking it as CDATA or not, and subsequently
	 * setting the text. cdata is kept even if the text is later set to null.
	 */
	public void setText(final boolean cdata, final String text) {
		this.cdata = cdata;
		setText(text);
	}

	/** Checks if the text is written as a CDATA section */
	public boolean isCdata() {
		return cdata;
	}

	public void setCdata(final boolean cdata) {
		this.cdata = cdata;
	}

	/** Gets an attribute from this element by name or null if not found */
	public String getAttribute(final String name) {
		return attributes != null ? attributes.get(name) : null;
	}

	/** Set or remove an attribute from this element */
	public void setAttribute(final String name, final String value) {
		// A null value removes the attribute. The map is dropped once it is empty, so a null map
		// means no attributes.
		if (value != null) {
			if (attributes == null) {
				attributes = new HashMap<String, String>();
			}
			attributes.put(name, value);
		} else if (attributes != null) {
			attributes.remove(name);
			// Clean the attributes collection for this element if no more
			// attributes
			if (attributes.isEmpty()) {
				attributes = null;
			}
		}
	}

	/**
	 * Get the tag element's attributes map. For elements with a tag, calling
	 * this initializes the attributes map automatically to prevent
	 * NullPointerExceptions
	 */
	public Map<String, String> getAttributes() {
		// A tagless element still gets null here, since its attributes are never written.
		if (attributes == null && !tagName.isEmpty()) {
			attributes = new HashMap<String, String>();
		}
		return attributes;
	}

	/** Checks if this element does not have attributes */
	public boolean isAttributesEmpty() {
		return attributes == null || attributes.isEmpty();
	}

	/** Set the tag element's attributes map */
	public void setAttributes(final Map<String, String> elements) {
		attributes = elements != null && !elements.isEmpty() ? new HashMap<String, String>(elements) : null;
	}

	/** Adds a child element to this element */
	public void addChildElement(final SimpleElement element) {
		if (childElements == null) {
			childElements = new ArrayList<SimpleElement>();
		}
		childElements.add(element);
	}

	/** Get a child element by its index */
	public SimpleElement getChild(final int index) {
		// When children exist, a bad index throws IndexOutOfBoundsException. With no children, any
		// index returns null.
		return childElements != null ? childElements.get(index) : null;
	}

	/** Remove a child element by its index */
	public SimpleElement removeChild(final int index) {
		if (childElements != null) {
			final SimpleElement elem = childElements.remove(index);
			// Clean the children collection for this element if no more
			// children are present
			if (childElements.isEmpty()) {
				childElements = null;
			}
			return elem;
		} else {
			return null;
		}
	}

	/**
	 * Get the tag element's child elements list. Calling this initializes the
	 * child elements list automatically to prevent NullPointerExceptions
	 */
	public List<SimpleElement> getChildElements() {
		if (childElements == null) {
			childElements = new ArrayList<SimpleElement>();
		}
		return childElements;
	}

	/** Set this element's child elements */
	public void setChilds(final List<SimpleElement> childs) {
		// The list is copied but the elements are shared, so a child changed through either list
		// changes in both.
		childElements = childs != null && !childs.isEmpty() ? new ArrayList<SimpleElement>(childs) : null;
	}

	/** Retrieve a list of child elements of a given tag */
	public List<SimpleElement> getChildElementsByTag(final String tagName) {
		ArrayList<SimpleElement> elements = new ArrayList<SimpleElement>();
		getElementsByTag(tagName, elements, false);
		return elements;
	}

	/**
	 * Get the number of children elements. <br/>
	 * Warning: this is not a recursive count
	 * 
	 * @see #getElementsByTag
	 */
	public int getChildSize() {
		return childElements != null ? childElements.size() : 0;
	}

	/** Checks if the element does not have any child elements */
	public boolean isChildsEmpty() {
		return childElements == null || childElements.isEmpty();
	}

	/** Retrieve a list of elements of a given tag */
	public List<SimpleElement> getElementsByTag(final String tagName) {
		ArrayList<SimpleElement> elements = new ArrayList<SimpleElement>();
		getElementsByTag(tagName, elements, true);
		return elements;
	}

	/** Retrieve a list of elements of a given tag, internal method */
	protected void getElementsByTag(final String tagName, final ArrayList<SimpleElement> elements,
			final boolean recursive) {
		// Recursively fetch matching elements
		if (childElements != null) {
			for (final SimpleElement se : childElements) {
				// Add this child as a matching child
				if (tagName.equalsIgnoreCase(se.tagName)) {
					elements.add(se);
				}
			}
			// Now check for children
			if (recursive) {
				for (final SimpleElement se : childElements) {
					se.getElementsByTag(tagName, elements, recursive);
				}
			}
		}
	}

	/**
	 * Search for an element that has the given attribute with a given value,
	 * starting with the immediate children and then checking their children.
	 * The first matching element is returned
	 */
	public SimpleElement getElementByAttribute(final String attribute, final String value) {
		// Try to retrieve, starting with the immediate children and then
		// checking their children
		if (childElements != null) {
			// First check children
			for (final SimpleElement se : childElements) {
				final String attrValue = se.getAttribute(attribute);
				// The value matches ignoring case, but the attribute name lookup is exact. A null
				// value never matches.
				if (attrValue != null && attrValue.equalsIgnoreCase(value)) {
					return se;
				}
			}
			// Then check grandchildren
			for (final SimpleElement se : childElements) {
				// The search is breadth-first only at the first level. The whole subtree of the
				// first child is searched before the grandchildren under the second child.
				final SimpleElement grandChild = se.getElementByAttribute(attribute, value);
				if (grandChild != null) {
					return grandChild;
				}
			}
		}
		// Not found or empty
		return null;
	}

	/** The XML representation of the element */
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		try {
			toXml(sw);
		} catch (IOException e) {
			// On a write failure, the exception text is returned in place of the XML, and the
			// exception is not rethrown.
			return e.toString();
		}
		return sw.toString();
	}

	/**
	 * Writes the XML representation of this element
	 * 
	 * @param out
	 *            The writer used to receive the output
	 * @throws java.io.IOException
	 *             if writing to the output stream fails
	 */
	public void toXml(final Writer out) throws IOException {
		// A tagless element acts as a plain container. Only its text and children are written, and
		// its attributes are ignored.
		if (tagName.isEmpty()) {
			// Just the text and children
			writeText(out);
			writeChildren(out);
		} else {
			// Prepare
			writePrefix(out);

			// Output the element descriptor
			out.write('<');
			out.write(tagName);
			writeAttributes(out);

			// Attributes do not count as content, so an element with only attributes is still
			// written as <tag a="1"/>.
			if (isEmpty()) {
				// Empty element
				out.write("/>");
			} else {
				out.write('>');
				// Write text
				writeText(out);

				// Write child or grandchild elements
				if (childElements != null) {
					writeChildren(out);
				}

				// End tag
				out.write("</");
				out.write(tagName);
				out.write('>');
			}
		}
	}

	/**
	 * Writes something before the element begins, by default a line break if
	 * the element has children
	 */
	protected void writePrefix(final Writer out) throws IOException {
		// A line break is written only before elements that have children. Nothing is written
		// after the end tag.
		if (!isChildsEmpty()) {
			out.write("\r\n");
		}
	}

	/** Write this element's attributes */
	protected void writeAttributes(final Writer out) throws IOException {
		if (attributes != null) {
			// Attribute order follows HashMap iteration, so it is not fixed.
			for (final Map.Entry<String, String> e : attributes.entrySet()) {
				out.write(' ');
				out.write(e.getKey());
				out.write("=\"");
				writeEscaped(out, e.getValue(), true);
				out.append('\"');
			}
		}
	}

	/** Write the children of this element */
	protected void writeChildren(final Writer out) throws IOException {
		if (childElements != null) {
			for (final SimpleElement child : childElements) {
				child.toXml(out);
			}
		}
	}

	/** Write the text inside this element's tags */
	protected void writeText(final Writer out) throws IOException {
		if (text != null) {
			if (cdata) {
				out.write("<![CDATA[");
				// A CDATA section cannot contain "]]>", so each occurrence is split across two
				// sections. For example, "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>",
				// which a parser reads back as "a]]>b".
				out.write(text.replace("]]>", "]]]]><![CDATA[>"));
				out.write("]]>");
			} else {
				writeEscaped(out, text, false);
			}
		}
	}

	/** Write a value with the XML special characters replaced by entities */
	private static void writeEscaped(final Writer out, final String value, final boolean attribute)
			throws IOException {
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			switch (c) {
			case '&':
				out.write("&amp;");
				break;
			case '<':
				out.write("&lt;");
				break;
			case '>':
				out.write("&gt;");
				break;
			case '"':
				// Quotes only need entities inside attribute values, which are enclosed in double
				// quotes. In text they are written as they are.
				out.write(attribute ? "&quot;" : "\"");
				break;
			case '\'':
				out.write(attribute ? "&apos;" : "'");
				break;
			default:
				// Every other character, including each half of a surrogate pair, is written
				// unchanged.
				out.write(c);
			}
		}
	}
}
