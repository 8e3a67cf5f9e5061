package com.ixnemex.security.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/** Parses data from a string according to an ASN.1 structure */
public class AsnDataReader extends FilterReader {
	/**
	 * This method returns true if the parameter of the given type is null. The parameter is
	 * null if the class of the parameter is not set, if it is AsnNullObject
	 * or if the ASN.1 type of the parameter is NULL.
	 * @param type type of the parameter, may be null
	 * @return boolean, true if the parameter is null
	 */
	public static boolean isNull( TypeIdentifier type ) {
		// A null type counts as NULL. Otherwise NULL means no syntax class, AsnNullObject, or the
		// generic AsnObject with tag 5, the ASN.1 NULL tag.
		Class<? extends AsnObject> syntax = ( type != null ) ? type.syntax() : null;
		return( syntax == null ||
		        syntax == AsnNullObject.class ||
		        syntax == AsnObject.class && type.tag() == Asn.theTagNull );
	}
	/**
	 * Reused by nextToken, which clears it before each token.
	 */
	protected StringBuilder builder = new StringBuilder();
	protected String token = "";
	/**
	 * Lookahead character. 0 means consumed, so hasMore reads on. -1 means end of input and is
	 * never overwritten.
	 */
	protected int current;
	/**
	 * Count of characters read so far; used only in error messages.
	 */
	protected int offset;
	protected static final char constructedStart = '{';
	protected static final char constructedEnd = '}';
	protected static final char[] tokenDelimiterC = { ',', ';', ':' };
	protected static final String tokenDelimiters = ",;:";
	protected static final String tokenEndings = ",;:}";
	/**
	 * Returns the earliest of ',', ';', ':' found after index 0, or -1. For "1.2.3:a,b" it returns
	 * ':', because index 5 comes before index 7.
	 */
	protected static int findDelimiter( String oidAndParameter ) {
		// Search for the first occurrence of one of the delimiter characters
		int delim = -1;
		int first = oidAndParameter.length();     // index of first delimiter
		for( char candidate : tokenDelimiterC ) { // iterate over all delimiter chars
			int ix = oidAndParameter.indexOf( candidate );
			// A delimiter at index 0 is ignored, so the OID part is never empty.
			if( 0 <  ix &&         // found after the start
			    ix < first ) {     // and before any delimiter found so far
				first = ix;        // store position
				delim = candidate; // ... and the delimiter char
			}
		}
		return( delim );
	}
	public static boolean hasParameters( String oidAndParameter) {
		return( findDelimiter( oidAndParameter ) != -1 );
	}
	/** Converts the OID and data string into an internal ASN.1 parameter.
	    @param oid Type of parameter (will be resolved according to OID).
	    @param parameter Unparsed parameter data, may be null.
	    @return AsnObject representation of the parameter,
	      null if the parameter type is NULL or not defined.
	    @throws AsnException on parameter parsing error.
	   */
	public static AsnObject parseAsn1Data( AsnObjectIdentifier oid, String parameter ) throws AsnException {
		// Resolve the known OID to get its type definition
		oid = Oid.getOid( oid );
		// A null parameter is read as empty input. The result is then an empty typed object, or
		// null for NULL types.
		AsnDataReader r = new AsnDataReader( parameter != null ? parameter : "" );
		try {
			return( r.readByTypeIdentifier( oid.getTypeIdentifier() ) );
		} finally {
			// A close failure is ignored so it cannot replace the result or the parse exception.
			try {
				r.close();
			} catch( IOException e ) {
			}
		}
	}
	/** This method splits a given string in the format <code>oid[:tokens]</code>
	 *  into the oid and token parts. The delimiter is the first of ',', ';' or ':'.
	 *  oid must not contain delimiters, but tokens may do.
	 *  @param oidAndParameter String of the format <code>oid[:tokens]</code>
	 *  @return 1 entry array if no delimiter was found, else 2 entry array with the result.
	 */
	public static String[] splitOidAndParameter( String oidAndParameter ) {
		// Search for the first occurrence of one of the delimiter characters
		int delim = findDelimiter( oidAndParameter );
		String[] items; // return value
		if( delim != -1 ) { // do we have found a delimiter between OID and parameter?
			// The delimiters are not regex metacharacters and need no quoting. Blanks and tabs
			// around the delimiter are dropped. The limit 2 keeps later delimiters in the tokens:
			// "1.2.3 : a:b" gives "1.2.3" and "a:b".
			String regex = "[ \\t]*" + (char)delim + "[ \\t]*";
			items = oidAndParameter.split( regex, 2 /*limiting_the_number_of_splits*/ );
		} else {
			// no delimiter found => we have only an OID
			items = new String[] { oidAndParameter };
		}			
		return( items );
	}

	public AsnDataReader( Reader data ) {
		super( data );
	}
	public AsnDataReader( String data ) {
		super( new StringReader( data ) );
	}
	protected void assertChar( char delimiter ) throws AsnException {
		// Skips blanks first. At end of input current is -1, so the check fails.
		hasMore();
		if( (char)current != delimiter )
			throw new AsnException( "AsnDataReader: expected '" + delimiter + "' at: " + offset );
		// Marks the delimiter as consumed.
		current = 0;
	}
	public void consumeCurrent() {
		// End of input and '}' stay in current, so isConstructedEnd and readConstructedEnd still
		// see them.
		if( current != -1 &&
		    current != constructedEnd )
			current = 0;
	}
	public boolean hasData() {
		// False at end of input or at ',', ';', ':' or '}'. A delimiter is then consumed; a '}' is
		// kept.
		boolean more = hasMore() && tokenEndings.indexOf( current ) == -1;
		if( !more )
			consumeCurrent();
		return( more );
	}
	public boolean hasMore() {
		try {
			// Skips every character up to 0x20 (space and control characters) and leaves current
			// on the first other one. A read error counts as end of data.
			for( ; current != -1; current = read() ) {
				if( current > 0x20 )
					return( true );
			}
			return( false );
		} catch( IOException e ) {
			return( false );
		}
	}
	public boolean isConstructedEnd() {
		return( hasMore() && constructedEnd == current );
	}
	public boolean isConstructedStart() {
		return( hasMore() && constructedStart == current );
	}
	public String nextToken() throws AsnException {
		if( !hasMore() )
			throw new AsnException( "AsnDataReader: expected more data at: " + offset );
		builder.setLength( 0 );
		// Collects characters up to ',', ';', ':', '}' or end of input, then trims. "  ab c ,x"
		// gives "ab c" and consumes the comma. A '}' stays for readConstructedEnd. A '{' inside a
		// token is an error.
		for( ; current != -1; ) {
			if( constructedStart == current )
				throw new AsnException( "AsnDataReader: unexpected '" + constructedStart + "' at: " + offset );
			if( tokenEndings.indexOf( current ) == -1 ) { // not a token end (terminator or delimiter)?
				builder.append( (char)current );
				try {
					current = read();
				} catch( IOException e ) {
					throw new AsnException( e.getMessage(), e.getCause() );
				}
			} else {
				consumeCurrent();
				break;
			}
		}
		token = builder.toString().trim();
		return( token );
	}
	@Override
	public int read() throws IOException {
		int last = offset; // save
		// offset advances only for a real character, never for -1.
		int c = in.read();
		if( c != -1 )
			offset = last + 1; // step
		return( c );
	}
	@Override
	public int read( char[] cbuf, int off, int len ) throws IOException {
		int l = in.read( cbuf, off, len );
		if( l > 0 )
			offset += l;
		return( l );
	}
	/**
	 * @param type Type definition of the parameter to be read.
	 * @return AsnObject representation of the parameter,
	 *   <b>but null if the parameter type is NULL</b>.
	 * @throws AsnException on parsing error.
	 */
	public AsnObject readByTypeIdentifier( TypeIdentifier type ) throws AsnException {
		// Data for a NULL type is an error. A non-NULL type needs an AsnDataParsing instance to
		// parse the data. With no data the result is a fresh empty instance, or null for NULL
		// types.
		AsnObject param = null;
		boolean isNull = isNull( type );
		// A pending '}' counts as no data, so an empty member inside braces gets the empty
		// default.
		if( hasMore() && !isConstructedEnd() ) {
			if( isNull )
				throw new AsnException( "AsnDataReader: parameter data not expected at: " + offset );
			// Get the parameter parser object and parse it:
			param = type.newInstance();
			if( !(param instanceof AsnDataParsing) )
				throw new AsnException( "AsnDataReader: parameter data not supported at: " + offset );
			((AsnDataParsing)param).parse( this );
		} else {
			// no parameter data available
			if( !isNull ) {
				// When there is no parameter data and the object has a definition (type),
				// then we create a new empty object
				param = type.newInstance();
				// Else, param remains null!
			}
		}
		return( param );
	}

	public void readConstructedEnd() throws AsnException {
		assertChar( constructedEnd );
		// There may remain a token delimiter. If so, consume it.
		if( hasMore() && tokenDelimiters.indexOf( current ) != -1 )
			consumeCurrent();
	}

	/**
	 * Reads the start character of a constructed entry.
	 * @throws AsnException if a constructed start indicator '{' is not found.
	 */
	public void readConstructedStart() throws AsnException {
		assertChar( constructedStart );
	}
	public int readInt() throws AsnException, NumberFormatException {
		// The cast keeps the low 32 bits of the long.
		return( (int)readLong() );
	}
	public long readLong() throws AsnException, NumberFormatException {
		// "0x" or "0X" selects hexadecimal, anything else decimal: "0x1F" gives 31. A malformed
		// token throws NumberFormatException.
		String str = nextToken();
		if( str.startsWith( "0x" ) || str.startsWith( "0X" ) )
			return( Long.parseLong( str.substring( 2 ), 16 ) );
		else
			return( Long.parseLong( str ) );
	}
	/**
	 * Reads a token and converts it to an OID. 
	 * @return The OID given by the token string.
	 * @throws AsnException if there are no more data or the token does not contain a valid OID.
	 */
	public AsnObjectIdentifier readOid() throws AsnException {
		String str = nextToken();
		// Only strings accepted by Oid.verifyOidString become OIDs; all others raise AsnException.
		if( Oid.verifyOidString( str ) ) {
			AsnObjectIdentifier oid = Oid.getOid( str ); // building and getting from cache
			return( oid );
		}
		throw new AsnException( "AsnDataReader: invalid OID: " + str );
	}
}
