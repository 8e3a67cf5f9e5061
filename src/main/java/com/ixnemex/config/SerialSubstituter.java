/*
 * Chains text substituters and returns the first non-null result, trying them in the order they
 * were added.
 */
package com.ixnemex.config;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * Sequential, serial substitutions.
 *
 */
public class SerialSubstituter implements Function<String, String> {
	
	private final List<Function<String, String>> substituters;
	
	public SerialSubstituter() {
		this.substituters = new LinkedList<Function<String, String>>();
	}

	@Override
	public String apply(String t) {
		// An earlier substituter shadows later ones for the same input; with none registered or no
		// match, the result is null.
		for (Function<String, String> substituter: substituters) {
			String s = substituter.apply(t);
			if (s != null) return s;
		}
		return null;
	}
	
	public void addSubstituter(Function<String, String> substituter) {
		substituters.add(substituter);
	}

}
