package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * A factory for creating SecureRandom objects based on {@link SecureRandom#getInstance(String, String)}.
 * Supports the elements 'algorithm' and 'provider', to select which algorithm to use and which provider to get the algorithm from.
 * When an element is absent, the default given to the constructor is used.
 */
public class RandomFactory implements Factory {
	/**
	 * Constructor
	 * 
	 * @param defaultAlgorithm the default random number algorithm
	 * @param defaultProvider the default random number algorithm provider
	 */
	public RandomFactory(String defaultAlgorithm, String defaultProvider) {
		// Both defaults may be overridden per configuration node; neither is checked here.
		this.defaultAlgorithm = defaultAlgorithm;
		this.defaultProvider = defaultProvider;
	}

	String defaultAlgorithm;
	String defaultProvider;

	@Override
	public Object newInstance(ConfigNode node) throws ConfigurationException {
		try {
			String algorithm = defaultAlgorithm;
			// An absent element falls back to the constructor default, and a present element
			// replaces it.
			if (node.get("algorithm")!=null) algorithm = node.get("algorithm").getString();
			String provider = defaultProvider;
			if (node.get("provider")!=null) provider = node.get("provider").getString();
			// This overload rejects a null or empty provider with IllegalArgumentException, which
			// is not wrapped below.
			return SecureRandom.getInstance(algorithm, provider);
		} catch (NoSuchAlgorithmException e) {
			throw new ConfigurationException(e);
		} catch (NoSuchProviderException e) {
			throw new ConfigurationException(e);
		}
	}
}
