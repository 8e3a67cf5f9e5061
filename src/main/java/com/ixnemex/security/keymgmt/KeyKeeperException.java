package com.ixnemex.security.keymgmt;

/**
 * Checked failure for KeyKeeper setters and release. Its constructors take no cause.
 */
public class KeyKeeperException extends Exception {
	
	/**
	 * Builds a new KeyKeeperException.
	 */
	public KeyKeeperException() {}
	
	/**
	 * Builds a new KeyKeeperException.
	 * 
	 * @param  aMessage The message associated with this exception.
	 */
	public KeyKeeperException(String aMessage) {
		super(aMessage);
	}
}
