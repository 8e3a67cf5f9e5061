package com.ixnemex.util.config.tree;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Compares nodes by treating the node keys as integers and
 * sorts these accordingly.
 */
public class NumberedNodeComparator {

	/**
	 * Compares two ConfigNodes by their keys. o1 is considered to be smaller
	 * than o2 if the keys as Integers o1 is smaller than the keys of o2,
	 * o1 is considered larger than o2 if the keys as Integers o1 is greater
	 * than the keys of o2 and equal otherwise.
	 *
	 * @param o1 the first object to be compared.
	 * @param o2 the second object to be compared.
	 * @return a negative integer, zero, or a positive integer as the
	 *      first argument is less than, equal to, or greater than the
	 *      second.
	 */
	public static int compare(ConfigNode o1, ConfigNode o2) {
		// Keys are compared as numbers, so "10" sorts after "9", unlike string order. A key that
		// is not an integer throws NumberFormatException, so callers must filter first.
		return (new Integer(o1.getKey())).compareTo(new Integer(o2.getKey()));
	}

	/**
	 * Generates a list of numbered nodes from a parent node an that
	 * are sorted by integer keys.
	 *
	 * @param cn the parent node
	 * @return A list of ConfigNodes sorted in numerical order. The returned
	 *          list does not guarantee for immutability.
	 */
	public static List<ConfigNode> sortNumberedChildren(ConfigNode cn) {
		// Filtering has to come before sorting so that compare only ever sees integer keys.
		return cn.children().stream().filter(NumberedNodeFilter::test).sorted(NumberedNodeComparator::compare).
				collect(Collectors.toList());
	}
}
