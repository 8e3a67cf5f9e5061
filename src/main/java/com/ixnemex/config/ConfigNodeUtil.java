package com.ixnemex.config;

import com.ixnemex.file.FileUtils;

import java.io.File;
import java.util.Iterator;

/**
 * Static methods on {@link ConfigNode}s.
 * 
 */
public class ConfigNodeUtil {
	
	/** 
	 * return all but the last key of the given sequence
	 * <pre>
	 * allButLastKeyOf("a.b.c") == "a.b"
	 * allButLastKeyOf("c") == ""
	 * </pre>
	 */
	public static String allButLastKeyOf(String keys) {
		int i = keys.lastIndexOf('.');
		// A leading dot counts as no parent: ".a" gives "".
		if (i <= 0) return "";
		return keys.substring(0, i);
	}
	
	/** 
	 * return the full key (path) of n: <code>getRelativeKey(null, n)</code> 
	 * @see #getRelativeKey(ConfigNode, ConfigNode)
	 */
	public static String getFullKey(ConfigNode n) {
		return getRelativeKey(null, n);
	}
	
	/**
	 * return the relative key (path) of n with respect to an ancestor 
	 * @param root a common ancestor, or <code>null</code>, means the global root
	 * @param n the entry
	 */
	public static String getRelativeKey(ConfigNode root, ConfigNode n) {
		String result = "";
		// Prefixes each key while walking up, excluding root. For a root with a null key above "a"
		// and "b", this builds ".a.b.", which the trims below reduce to "a.b".
		for (; (n != null) && !identical(n, root); n = n.getParent()) {
			result = ((n.getKey() == null)? "": n.getKey()) + "." + result;
		}
		if (result.startsWith(".")) result = result.substring(1);
		if (result.endsWith(".")) result = result.substring(0, result.length() - 1);
		return result;
	}
	
	//compare two possibly nested {@link HasInner} nodes with ==
	private static boolean identical(ConfigNode c, ConfigNode n) {
		// Unwraps wrappers so an overlay and the node it wraps count as the same ancestor.
		while (c instanceof HasInner) {
			c = ((HasInner)c).getInner();
		}
		while (n instanceof HasInner) {
			n = ((HasInner)n).getInner();
		}
		return c == n;
	}
	
	public static String toStringWithMeta(ConfigNode cn) {
		StringBuilder b = new StringBuilder();
		toStringWithMeta(b, cn);
		for (Iterator<ConfigNode> it = cn.descendants(); it.hasNext();) {
			toStringWithMeta(b, it.next());
		}
		return b.toString();
	}
	
	private static void toStringWithMeta(StringBuilder b, ConfigNode cn) {
		//nodes without a value are skipped
		if (cn.getString() == null) return;
		b.append(cn.getKey()).append("=").append(cn.getString()).append("; ");
		// Only nodes with metadata end their entry with a newline; the others continue on the same
		// line.
		if (cn instanceof HasMetadata) {
			HasMetadata hm = (HasMetadata)cn;
			if (hm.getMeta("file") != null) {
				// The "file" property must hold a File, otherwise a ClassCastException is thrown.
				b.append(FileUtils.baseName((File)hm.getMeta("file"))).append(":");
			}
			if (hm.getMeta("line") != null) {
				b.append(hm.getMeta("line"));
			}
			b.append("\n");
		}
	}
}
