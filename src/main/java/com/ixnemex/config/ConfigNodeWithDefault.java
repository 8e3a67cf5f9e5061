/*
 * Overlays a primary tree on a defaults tree; reads fall back to the defaults, and writes go to
 * the primary.
 */
package com.ixnemex.config;

/**
 * The default-aware configuration node.
 * 
 */
public class ConfigNodeWithDefault extends AbstractConfigNodeWith {
		
	public ConfigNodeWithDefault(ConfigNode primary, ConfigNode defaults) {
		super(primary, defaults);
	}
	
	@Override
	protected AbstractConfigNodeWith newInstance(ConfigNode primary, ConfigNode defaults) {
		return new ConfigNodeWithDefault(primary, defaults);
	}
	
	@Override
	public String toString() {
		return toString("DEFAULT");
	}
	
}
