/*
 * Holds a single process-wide parsed command line. setArgs may be called only once, and
 * getInstance returns null before that call.
 */
package com.ixnemex.util.app;

import java.io.File;

/**
 * Global access to command-line switches and arguments.
 */
public class TheCommandLine {
	protected static TheCommandLine mySelf;
	
	protected CommandLine myCommandLine;
	protected File myHomeDir = new File("");
	
	public TheCommandLine(CommandLine args) {
		myCommandLine = args;
		// The "p" switch takes precedence over "home", and a given home also replaces the user.dir
		// system property.
		String home = args.get("p");
		if (home == null) {
			home = args.get("home");
		}
		if (home != null) {
			myHomeDir = new File(home);
			System.getProperties().put("user.dir", home);
		}
	}
	
	public boolean containsSwitch(String key) {
		return myCommandLine.containsSwitch(key);
	}
	
	public String get(String key) {
		return myCommandLine.get(key);
	}
	
	public static TheCommandLine getInstance() {
		return mySelf;
	}
	
	public static void setArgs(String[] args) {
		setArgs(new CommandLine(args));
	}

	public static void setArgs(CommandLine args) {
		if (mySelf != null) {
			// A second setArgs call is rejected.
			throw new IllegalStateException();
		}
		mySelf = new TheCommandLine(args);
	}
}
