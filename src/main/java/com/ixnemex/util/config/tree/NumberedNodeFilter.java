package com.ixnemex.util.config.tree;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Filters nodes by the fact that there keys can be interpreted as integers,
 * e.g. 1 or 8273.
 */
public class NumberedNodeFilter {

	/**
	 * Tests whether the key of the node can be parsed as an integer.
	 * @param n The node to test.
	 * @return true if the node is not null and its key is an integer
	 */
	public static boolean test(ConfigNode n) {
		if (n == null) {
			return false;
		}
		try {
			// parseInt accepts a sign, so "-3" and "+7" pass. A null key or a value outside the
			// int range throws NumberFormatException and is rejected.
			Integer.parseInt(n.getKey());
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Generates a list of the child nodes of a parent node whose keys
	 * are integers.
	 *
	 * @param cn the parent node
	 * @return A list of ConfigNodes in the order of the children. The returned
	 *          list does not guarantee for immutability.
	 */
	public static List<ConfigNode> getNumberedChildren(ConfigNode cn) {
		// Children keep the order returned by children(). Nothing is sorted here.
		return cn.children().stream().filter(NumberedNodeFilter::test).collect(Collectors.toList());
	}
}
