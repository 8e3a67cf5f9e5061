/*
 * Checked error raised by KeyMaster lookups and key store loading.
 */
package com.ixnemex.security.keymgmt;

public class KeyMasterException extends Exception {
	
	public KeyMasterException() {
	}
	
	public KeyMasterException(String aMessage) {
		super(aMessage);
	}
}
