package com.ixnemex.config;

/**
 * any node that contains an inner node, should implement this interface
 */
public interface HasInner {

	/**
	 * get the inner node
	 */
	public ConfigNode getInner();
	
}
