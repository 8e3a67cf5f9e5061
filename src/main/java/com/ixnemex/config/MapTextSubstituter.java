package com.ixnemex.config;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Static substitutions, provided via a {@link Map}.
 *
 */
public class MapTextSubstituter implements Function<String, String> {

	private final Map<String, String> substitutions = new HashMap<>();
		
	public MapTextSubstituter() {
	}
		
	//returns the substitution registered for t, or null
	@Override
	public String apply(String t) {
		// Null for unknown keys lets a SerialSubstituter try its next substituter.
		return substitutions.get(t);
	}
	
	public void add(String key, String value) {
		// Adding an existing key replaces its previous substitution.
		substitutions.put(key, value);
	}
}
