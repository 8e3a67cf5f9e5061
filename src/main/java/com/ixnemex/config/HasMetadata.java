package com.ixnemex.config;

/**
 * A node carrying metadata properties.
 * 
 */
public interface HasMetadata {

	/**
	 * The overlay and shadowing nodes reject this with IllegalArgumentException.
	 */
	public void setMeta(String property, Object value);
	
	public Object getMeta(String property);
	
}
