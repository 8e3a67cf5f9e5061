/*
 * Parses a textual filter expression into a tree of NotificationFilter objects. getFilter
 * normalises the text and creates a one-use instance whose constructor splits it into operand and
 * operator tokens, then internalCreateFilter consumes those tokens recursively while the instance
 * fields track parenthesis depth, current operator priority and the consumed text for error
 * messages. Operands such as severity>x are mapped through the shared theFilterClasses table,
 * which init can extend from configuration. Precedence runs ! over & over |, with parentheses for
 * grouping.
 */
package com.ixnemex.mgmt.filter;

import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.ConfigNodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import se.jalrelin.javax.management.NotificationFilter;

public class FilterFactory {
	/**
	 * Open-parenthesis depth: '(' raises it, ')' lowers it, and getFilter demands zero once
	 * parsing ends.
	 */
	protected int myLevel = 0;
	/**
	 * Priority of the operator whose right operand is being parsed; it is -1 at top level and just
	 * inside '('.
	 */
	protected int myPrio = -1;
	protected List<String> myTokens = new ArrayList<String>();
	protected StringBuffer myProcessedSoFar = new StringBuffer();
	
	/**
	 * Keys are a lowercased attribute name plus its comparator, and each class needs a public
	 * String constructor; the map is static, so entries added by init apply to every later parse.
	 */
	protected final static Map<String, Class<? extends NotificationFilter>> theFilterClasses = new HashMap<String, Class<? extends NotificationFilter>>();

	protected static final String theNoFilter = "none";
	protected static final String theDefaultFilter = "!type=agent.servicestatus" ;
	/**
	 * The index of each character is its priority: | is 0, & is 1, ! is 2, ) is 3 and ( is 4.
	 */
	protected static final String theOperators = "|&!)(" ;
	protected static final char[] theComparators = { '=', '<', '>' };
	
	static {
		theFilterClasses.put("class=", ClassIs.class );
		theFilterClasses.put("severity=", SeverityEquals.class );
		theFilterClasses.put("severity<", SeverityIsBetterThan.class );
		theFilterClasses.put("severity>", SeverityIsWorseThan.class );
		theFilterClasses.put("type=", TypeContains.class );
		theFilterClasses.put("domain=", IsFromDomain.class);
	}

	protected FilterFactory(String filter) {
		// With delimiters returned as tokens, a&(b|c) yields a, &, (, b, |, c, ).
		StringTokenizer tok = new StringTokenizer(filter, theOperators, true);
		while( tok.hasMoreTokens() ){
			myTokens.add( tok.nextToken() );
		}
	}

	public static NotificationFilter getFilter(String filter) throws Exception {
		if( filter == null ){
			filter = theDefaultFilter;
		}
		
		if( filter.equalsIgnoreCase( theNoFilter ) ) {
			return null;
		}
		
		// Erase any whitespace
		StringBuffer buf = new StringBuffer();
		for( int i=0; i<filter.length(); i++ ) {
			char ch = filter.charAt(i);
			if( !Character.isWhitespace(ch) ) {
				buf.append( ch );
			}
		}
		filter=buf.toString();
		// Text that was only whitespace falls back to the default filter, just as null does.
		if( filter.length() == 0 ) {
			filter = theDefaultFilter;
		}
		
		FilterFactory ff = new FilterFactory(filter);
		NotificationFilter f = ff.internalCreateFilter(null);
		// A nonzero depth means a '(' was never closed or a stray ')' pushed the depth below zero.
		if( ff.myLevel != 0 ) {
			throw new IllegalArgumentException("Parenthesis mismatch in filter: ["+filter+"]" );
		}
		return f;
	}

	public static void init(ConfigNode additionalFilterClasses) {
		if( additionalFilterClasses == null )
			return;
		
		for( ConfigNode cn: additionalFilterClasses.children() ){
			String key = cn.getKey();
			String clazz = cn.get("class");
			String operator = cn.get("operator");
			boolean ok = false;			
			// The operator must be exactly one character from theComparators; key prio with
			// operator > is stored as prio>.
			if( operator != null && operator.length() == 1 ) {
				for( int i=0; !ok && i<theComparators.length; i++ ){
					ok = ( theComparators[i] == operator.charAt(0) );
				}
			}
			if( !ok ) {
				throw new IllegalArgumentException("Error in "+ ConfigNodeUtil.getFullKey(cn)+": Illegal operator "+operator );
			}
			try {
				// asSubclass turns a class that is not a NotificationFilter into a
				// ClassCastException, which is reported the same way as a missing class.
				theFilterClasses.put(key+operator, Class.forName( clazz ).asSubclass(NotificationFilter.class));
			}catch(ClassNotFoundException|ClassCastException ce) {
				throw new IllegalArgumentException("Error in "+ ConfigNodeUtil.getFullKey(cn)+": Failed to find class "+clazz, ce );
			}
		}
	}
	
	/**
	 * prev is the filter already built to the left of the next token, or null when an operand is
	 * expected; each call returns the subtree built so far.
	 */
	protected NotificationFilter internalCreateFilter(NotificationFilter prev) throws Exception {
		if( myTokens.size() == 0 ){
			throw new IllegalArgumentException("Filter ended unexpectedly: ["+myProcessedSoFar.toString()+"]");
		}
		String s = myTokens.remove(0);
		myProcessedSoFar.append(s);

		// Is it an operator?
		int prio = theOperators.indexOf(s);
		if( prio < 0 ){
			// No.
			if( prev != null ) {
				throw new IllegalArgumentException("Operator missing in filter: ["+myProcessedSoFar+"]");
			}
			
			// Is it a part of a expression?
			for( int k=0; prev==null && k<theComparators.length; k++ ){
				int j = s.indexOf(theComparators[k]);
				if( j > 0 ){
					// Only the key is lowercased, so Type=Abc looks up type= and passes Abc
					// unchanged to the constructor.
					String key= s.substring(0, j+1).toLowerCase();
					String value = s.substring(j+1);
					Class<? extends NotificationFilter> c = theFilterClasses.get(key);
					if( c == null ) {
						throw new IllegalArgumentException("Unknown filter attribute "+key.substring(0, j) );
					}
					prev = c.getConstructor( String.class ).newInstance(value);
				}
			}

			if( prev == null ) {
				throw new IllegalArgumentException("Failed to understand filter: ["+myProcessedSoFar.toString()+"]");
			}
			
			// After an operand only an operator may follow, and it is then applied below with prev
			// as its left side.
			if( myTokens.size() > 0 ){
				myProcessedSoFar.append( s = myTokens.remove(0) );
				prio = theOperators.indexOf(s);
				if( prio < 0 ) { // No.
					throw new IllegalArgumentException("Operator missing in filter: ["+myProcessedSoFar.toString()+"]");
				}
			}
		}
		NotificationFilter f = prev;

		if( prio >= 0 ) {
			// For a&b|c, the | after b has priority 0, below the 1 of &, so it is pushed back,
			// And(a,b) is finished, and the outer frame makes it the left side of Or.
			if( prio < myPrio ) {
				myTokens.add(0, s);
				return prev;
			}
			// Saving and restoring myPrio keeps the priority raised for this operator from leaking
			// into the enclosing operand.
			int oldPrio = myPrio;
			myPrio = prio;
			switch( s.charAt(0) ) {
			case '!':
				if( prev != null ) {
					throw new IllegalArgumentException("Operator missing in filter: ["+myProcessedSoFar.toString()+"]");
				}
				f = new Not( internalCreateFilter(null) ); break;
			case '&':
				if( prev == null ) {
					throw new IllegalArgumentException("Operand missing in filter: ["+myProcessedSoFar.toString()+"]");
				}
				f = new And( prev, internalCreateFilter(null) ); break;
			case '(': 
				if( prev != null ) {
					throw new IllegalArgumentException("Operator missing in filter: ["+myProcessedSoFar.toString()+"]");
				}
				// Inside parentheses the priority restarts at -1, so every operator is accepted
				// until the matching ')'.
				myLevel++;
				myPrio = -1;
				f = internalCreateFilter(prev);
				break;
			case ')':
				if( prev == null ) {
					throw new IllegalArgumentException("Parenthesis mismatch in filter: ["+myProcessedSoFar.toString()+"]");
				}
				// Returning here skips the trailing-token check, so tokens after ')' are parsed by
				// the enclosing frame.
				myLevel--;
				return prev;
			case '|':
				if( prev == null ) {
					throw new IllegalArgumentException("Operand missing in filter: ["+myProcessedSoFar.toString()+"]");
				}
				f = new Or( prev, internalCreateFilter(null) ); break;
			}
			myPrio = oldPrio;
		}
		// Operators of equal priority nest to the right: a|b|c gives or( a , or( b , c ) ).
		if( myTokens.size() > 0 ) {
			return internalCreateFilter(f);
		} else {
			return f;
		}
	}
	
	public String toString() {
		return "\nmyLevel  = "+ myLevel + 
				"\nmyPrio   = "+myPrio+ 
				"\nmyTokens = "+myTokens+ 
				"\nprocessed= "+myProcessedSoFar ;
	}
	
}
