package com.ixnemex.util.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parser for command-line switches and arguments.
 * <p>
 * Words which have a switch prefix as their first character are switches.<br>
 * A word directly following a switch is the value of that switch.<br>
 * Once a plain argument has been found, all remaining words are arguments.<br>
 * <p>
 * The first switch occurrence decides which prefix is used for the rest of the command line.<br>
 * The global default of allowed prefixes is set by <cite>useMinusSyntax()</cite> or
 * <cite>usePlatformIndependentSyntax()</cite>.
 */
public class CommandLine {

	// Content of the command-line
	protected String       myOriginal    = "";
	/**
	 * Maps each switch name to its value, or to "true" if no value followed it. A repeated switch
	 * overwrites its earlier entry.
	 */
	protected Map<String, String> myContent = new HashMap<String, String>();
	protected List<String>       mySwitches = new ArrayList<String>();
	protected List<String>       myArguments = new ArrayList<String>();
	protected List<String>       myAllowedSwitches;
	/**
	 * Null until the first switch is parsed. It then holds that switch's single prefix character
	 * for the rest of this command line.
	 */
	protected String       mySwitchPrefix;
	
	private static final String theMinusOrSlashPrefixes = "-/";
	private static final String theMinusPrefix = "-";
	private static final String theSlashPrefix = "/";
	
	// Possible parsing states
	protected static final int theDoneSwitch = 1;
	protected static final int theDoneValue  = 2;
	protected static final int theDoneArg  = 3;
	
	// Global rule for allowed switch prefixes
	protected static String theSwitchPrefix;
	
	static {
		// Picks the default prefixes from the OS. On Windows both "-" and "/" start a switch,
		// elsewhere only "-".
		usePlatformIndependentSyntax();
	}

	/**
	 * Parse the command line, accepting any switch name.
	 * <p>
	 * @param args as in <cite>public static void main(java.lang.String[] args)</cite>.
	 */
	public CommandLine(String[] args) {
		try {
			doContent(args);
		} catch (SwitchUnknownException e) {
			// never happens, no allowed switches are set
			return;
		}
	}
	
	/**
	 * Parse the command line, accepting only the given switch names.
	 * <p>
	 * @param args as in <cite>public static void main(java.lang.String[] args)</cite>.
	 * @param switches allowed switch names in any order, separated by whitespace.
	 * @throws SwitchUnknownException when one of the switches is not one of the allowed ones.
	 */
	public CommandLine(String[] args, String switches) throws SwitchUnknownException {
		initSwitches(switches);
		
		doContent(args);
	}
	
	
	
	/**
	 * Continue upon finding a word in the command-line.
	 */
	protected int doArg(String arg) {
		myArguments.add(arg);
		return theDoneArg;
	}

	/**
	 * Parse the command line.
	 */
	protected void doContent(String[] args) throws SwitchUnknownException {
		if (args.length == 0) {
			// Nothing to parse
			return;
		}
		// Words are joined with single spaces, e.g. {"-a", "x y"} becomes "-a x y". Original word
		// boundaries cannot be recovered from this string.
		myOriginal = args[0];
		for (int i = 1; i < args.length; i++) {
			myOriginal += " " + args[i];
		}
		
		// Parse
		int nowState = 0;
		// The state starts at 0, which is not theDoneSwitch, so a first word without a prefix is
		// an argument, never a value.
		for (int i = 0; i < args.length; i++) {
			nowState = doWord(args[i], nowState);
		}
	}
	
	/**
	 * Continue after finding a switch in the command-line.
	 */
	protected int doSwitch(String switchAndValue) throws SwitchUnknownException {
		// Drops exactly one prefix character: "-v" gives "v", "--v" gives "-v" and "-" alone gives
		// "".
		String switchn = switchAndValue.substring(1);
		
		if (myAllowedSwitches != null) {		
			if (!myAllowedSwitches.contains(switchn)) {
				throw new SwitchUnknownException(switchn, myAllowedSwitches);
			}
		}
		mySwitches.add(switchn);
		// Storing "true" makes containsSwitch report a bare switch. A value word that follows
		// replaces it.
		myContent.put(switchn, java.lang.Boolean.toString(true));
		return theDoneSwitch;
	}

	/**
	 * Continue after finding a switch value in the command-line.
	 */
	protected int doValue(String value) {
		int size = mySwitches.size();
		if (size != 0) {
			// A value always belongs to the most recently added switch. With no switch yet, it is
			// dropped.
			myContent.put(mySwitches.get(size-1), value);
		}
		return theDoneValue;
	}

	/**
	 * Next part in command-line parsing.
	 * @throws SwitchUnknownException 
	 * @return one of <cite>theDoneSwitch</cite>, <cite>theDoneValue</cite> and <cite>theDoneArg</cite>
	 */
	protected int doWord(String word, int lastWord) throws SwitchUnknownException {
		// CASE third
		if (lastWord == theDoneArg) {
			// Any former switch-argument relation is no longer valid
			return doArg(word);
		}
		// An empty word has no first character to test. It becomes the value of the latest switch,
		// replacing any value that switch already had.
		if (word.length() == 0) {
			return doValue(word);
		}
		
		// Once fixed, this instance's prefix overrides the global one. On Windows "/a -b" makes
		// "-b" the value of "a", not a switch.
		String switchPrefix = mySwitchPrefix == null ? theSwitchPrefix : mySwitchPrefix;
		if (switchPrefix.indexOf(word.charAt(0)) != -1) {
			// CASE first
			if (mySwitchPrefix == null) {
				mySwitchPrefix = word.substring(0,1);
			}
			return doSwitch(word);
		} else {
			// CASE second
			if (lastWord == theDoneSwitch) {
				// A plain word right after a switch is its value. Anywhere else it is the first
				// argument, and every later word is an argument too.
				return doValue(word);
			} else {
				return doArg(word);
			}
		}
	}
	
	public String get(String switchKey) {
		return myContent.get(switchKey);
	}
	
	/**
	 * Get with default value.
	 */
	public String get(String switchKey, String defaultValue) {
		String ret = get(switchKey);
		return ret == null ? defaultValue : ret;
	}
	
	/**
	 * Null when constructed without a list of allowed switches.
	 */
	public List<String> getAllowedSwitches() {
		return myAllowedSwitches;
	}
	
	/**
	 * Returns the live list. Changes made by the caller affect this object.
	 */
	public List<String> getArguments() {
		return myArguments;
	}
	
	public List<String> getSwitches() {
		return mySwitches;
	}
	
	/**
	 * Sets the allowed switch names.
	 * @param allowedAbbrev all allowed switch names, separated by whitespace.
	 */
	protected void initSwitches(String allowedAbbrev) {
		myAllowedSwitches = new ArrayList<String>();
		
		// Splits on space, tab, newline, carriage return and form feed. An empty or blank string
		// gives an empty list, which rejects every switch.
		StringTokenizer st = new StringTokenizer(allowedAbbrev);
		while (st.hasMoreTokens()) {
			myAllowedSwitches.add(st.nextToken());
		}
	}

	/**
	 * Prints the parsed command line.
	 */
	public static void main(String[] args) {
		CommandLine cl = new CommandLine(args);
		
		System.out.println(cl.toString());
		
		for (String p : cl.getSwitches()) {
			System.out.println("Parameter: " + p + ", value: " + cl.get(p));
		}
		for (String a : cl.getArguments()) {
			System.out.println("Argument: " + a);
		}
	}
	
	@Override
	public String toString() {
		return "CommandLine \"" + asString() + "\"";
	}
	
	/**
	 * Original command-line which is being indexed.
	 * If no command-line was given by user, this method returns empty String, not null.
	 * The words are joined with single spaces.
	 */
	public String asString() {
		return myOriginal;
	}
	
	public boolean containsSwitch(String switchn) {
		// A switch given with an empty value still counts as present.
		return null != myContent.get(switchn);
	}
	
	/**
	 * Is current operating system based on some Windows version?
	 */
	private static boolean isWindows() {
		String osName = System.getProperty("os.name");
		return osName != null && osName.contains("Windows");
	}

	/**
	 * All CommandLine objects are affected by this setting.
	 */
	public static void useMinusSyntax() {
		// Read during parsing, so it affects only command lines parsed after this call.
		theSwitchPrefix = theMinusPrefix;
	}
	
	public static void usePlatformIndependentSyntax() {
		if (isWindows()) {
			theSwitchPrefix = theMinusOrSlashPrefixes;
		} else {
			theSwitchPrefix = theMinusPrefix;
		}
	}
	
}
