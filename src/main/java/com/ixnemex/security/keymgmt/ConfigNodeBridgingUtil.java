/*
 * Converts a node from one config tree library to the other by writing it out as dot-notation
 * text, reading that text back as properties, and then walking down to the matching node.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.io.PropertiesConfigNodeWriter;
import com.ixnemex.file.ReadAll;
import com.ixnemex.util.config.tree.DotNotation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class ConfigNodeBridgingUtil {

	public static ConfigNode transform(com.ixnemex.util.config.tree.ConfigNode in) {
		if (in == null) {
			return null;
		}

		try {
			DotNotation syntax = new DotNotation();
			StringWriter out = new StringWriter();
			syntax.writeTo(in, new BufferedWriter(out));
			try(PropertiesConfigNodeWriter pcnw = new PropertiesConfigNodeWriter()) {
				ReadAll.fromTo(new StringReader(out.toString()), pcnw);
				ConfigNode result = pcnw.getConfigNode();
				// The text holds full keys, so the converted node is found at the path of in.
				String path = com.ixnemex.util.config.tree.ConfigNodeUtil.getFullKey(in);
				// An empty path means the input was the root, so the whole parsed tree is
				// returned; for the path "a.b" the lookup goes to a, then b, and any missing key
				// gives null.
				for (String key : path.isEmpty() ? new String[0] : path.split("\\."))
					result = result == null ? null : result.get(key);
				return result;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
