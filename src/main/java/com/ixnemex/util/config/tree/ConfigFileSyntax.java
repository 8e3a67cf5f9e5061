package com.ixnemex.util.config.tree;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

/**
 * Abstract superclass which implements syntax for config files
 * and takes care of file contents by constructing ConfigNode trees.
 * ConfigFile objects are typical clients of this class.
 */
	public abstract class ConfigFileSyntax {
		/**
		 * The string use to separate lines in the current platform.
		 */
		String theLineSeparator = System.getProperty("line.separator");

		/** 
		 * Comment intializer => skip anything after that in the currect line.
		 */
	    char myCommentStarter = ';';
		
		
		/**
		 * Separator of sections within title.
		 */
		char mySeparator = '.';


		/**
		 * For error reporting e.g. to security administrator.
		 */
		abstract public String name();


		/**
		 * Throws a parsing exception for the given line.
		 */
		protected void doSyntaxError(
				int lineNumber, String specificMessage)
				throws ConfigFileParsingException {
			// The message reads "Line 12 " followed by the specific text.
			throw new ConfigFileParsingException("Line " + lineNumber + " " + specificMessage);
		}


		/**
		 * parses string with key using separator '.', returns string using separator as currently defined.
		 * @param key using '.'as separator
		 * @return same, as currently defined
		 */
		protected String dotted2separator(String key) {
			StringBuilder sb = new StringBuilder(key.length());
			StringTokenizer tok = new StringTokenizer(key, ".");
			// The key needs at least one segment, otherwise nextToken throws. Empty segments
			// collapse, e.g. "a..b" with '/' gives "a/b".
			sb.append(tok.nextToken());
			while (tok.hasMoreTokens()) {
				sb.append(mySeparator);
				sb.append(tok.nextToken());
			}
			return sb.toString();
		}
		
		/**
		 * Default implementation for subclass hook comment line.
		 */
		public void readCommentLine(String line)
					throws ConfigFileParsingException {}
		
		/**
		 * Reads persistent file content into an ConfigFile object, using this syntax.
		 * 
		 * @param	reader     source from which to read.
		 * @param	configFile target of the content read.
		 */
		abstract public void readFrom(Reader reader, ConfigFile configFile)
					throws IOException, ConfigFileParsingException;
				
		/**
		 * Parses string with key using this objects separator, returns string using separator '.'
		 * 
		 * @param s with this objects separator
		 * @return	same, but with '.' as separator
		 */
		protected String separator2dotted(String s) {
			// The separator is a one-character delimiter, e.g. with ':' "a:b" gives "a.b". Empty
			// segments collapse, and an empty string throws.
			StringTokenizer tok = new StringTokenizer(s,new String(new char[] {mySeparator}));
			StringBuilder buf = new StringBuilder(s.length());
			buf.append(tok.nextToken());
			while (tok.hasMoreTokens()) {
				buf.append('.');
				buf.append(tok.nextToken());
			}
			return buf.toString();
		}
		

		/**
		 * @param c the char which makes in config file the rest of the line into a comment.
		 */
		public void setCommentChar(char c) {
			// Affects every line parsed or written after the change.
			myCommentStarter = c;
		}

		/** 
		 * @param c section element separator. '.' is not hardcoded, this is very much possible.
		 */
		public void setSeparator(char c) {
			// Used by both conversions, so set it before reading or writing; a file read with one
			// separator and written with another changes format.
			mySeparator = c;
		}

		/**
		 * Writes the config file to the given writer.
		 * 
		 * @param	writer Writer on which to write the file.
		 */
		abstract public void writeTo(ConfigFile configFile, BufferedWriter writer)
					throws IOException;
				
		
	}
