/*
 * A checked exception for a switch name outside the allowed list, which keeps that name and the
 * list.
 */
package com.ixnemex.util.app;

import java.util.List;

public class SwitchUnknownException extends Exception {

	private static final long serialVersionUID = -841389494659751264L;
	protected String myOffending;
	protected List<String> myAllowed;
	
	public SwitchUnknownException(String offending, List<String> allowed) {
		super("Switch \"" + offending + "\" is unknown. Must be one of " + allowed);
		myOffending = offending;
		myAllowed   = allowed;
	}

	public String getOffending() {
		return myOffending;
	}
}
