/*
 * Represents an ASN.1 character string whose tag selects the string type, keeping both the Java
 * text and its encoded bytes. The tag may be fixed at construction, taken from decoded input, or
 * chosen from the text when left at 0: PrintableString if every character is in the printable set,
 * else UTF8String. getString decodes the bytes lazily and caches the text. Static helpers test
 * character sets and build a string object from an attribute type and an encoding rule.
 */
package com.ixnemex.security.util;

import com.ixnemex.security.x509.DirectoryString;
import com.ixnemex.security.x509.X509;

public class AsnString extends AsnObject implements Cloneable
{
	/**
	 * String type used to encode and decode the text; this class sets it together with myTag, and
	 * 0 means not yet chosen.
	 */
	protected int myType;

	/**
	 * Cached text, which may be null until getString decodes myValue.
	 */
	protected String myString;

	public static final String thePrintableStringChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 '()+,-./:=?";

	/**
	 * Indexed by character code 0 to 127, true for each PrintableString character; built once when
	 * the class loads.
	 */
	private static final boolean[] theIsPrintableChar = makeIsPrintableChar();

	public AsnString()
	{
		super( 0 );
	}

	public AsnString(
		int type )
	{
		super( type );
		myType = type;
	}

	/**
	 * Keeps the encoded bytes as given; the text is decoded only when getString is first called.
	 */
	public AsnString(
		int tag,
		byte[] encoded )
	{
		super( tag );
		myType = tag;
		myValue = encoded;
	}

	public AsnString(
		int type,
		String str )
	{
		super( type );
		myType = type;
		setString( str );
	}

	/**
	 * Starting with tag 0 lets decode adopt whatever tag the input holds.
	 */
	public AsnString(
		DerDecode input )
		throws AsnException
	{
		super( 0 );
		myType = 0;
		decode( input );
	}

	/**
	 * The tag comes from the text: "AB-1" fits PrintableString, while "a@b" holds '@', which is
	 * outside the printable set, so it gets UTF8String.
	 */
	public AsnString(
		String str )
	{
		super( tagRfc5280Encoding( str ));
		myType = myTag;
		setString( str );
	}

	public void decode(
		DerDecode input )
		throws AsnException
	{
		// Only an untyped string takes the input's tag; otherwise the fixed tag is what getValue
		// is asked for.
		if( 0 == myType )
		{
			myType =
			myTag = input.tag();
		}

		myValue = input.getValue( myTag );
	}

	@Override
	public int encodeInner(
		DerEncode output )
		throws AsnException
	{
		int count;

		// With no value yet the contents are empty, and an untyped string falls back to
		// PrintableString so the header still carries a real tag.
		if( myValue == null )
		{
			if( 0 == myType )
			{
				myTag = Asn.theTagPrintableString;
				myType = Asn.theTagPrintableString;
			}

			myValue = new byte[ 0 ];
		}

		count = output.encodeValue( myTag, myValue.length, myValue );

		return count;
	}

	public String getString()
	{
		if( null == myString &&
			null != myValue )
		{
			myString = DerDecode.decodeString( myType, myValue );
		}

		return myString;
	}

	public static boolean isPrintableString(
		String str )
	{
		for( int i = 0; i < str.length(); i++ )
		{
			if( ! isCharPrintableString( str.charAt( i )))
				return false;
		}

		return true;
	}

	public static boolean isCharPrintableString(
		char ch )
	{
		int c = ch;
		// Codes 128 and above fall outside the table and count as not printable, which also keeps
		// the index in range.
		if( c >= theIsPrintableChar.length || ! theIsPrintableChar[ c ])
			return false;

		return true;
	}

	public static boolean isVisibleString(
		String s )
	{
		for( int i = 0; i < s.length(); ++i )
		{
			int c = s.charAt( i );
			// Accepts only 0x20 to 0x7E, space through tilde; control codes and all non-ASCII
			// codes are rejected.
			if( c < 0x20 || c > 0x7E )
				return false;
		}
		return true;
	}

	private static boolean[] makeIsPrintableChar()
	{
		boolean[] isPrintable = new boolean[ 128 ];
		int length = thePrintableStringChars.length();
		char[] printableChars = new char[ length ];

		thePrintableStringChars.getChars( 0, length, printableChars, 0 );
		for( int i = 0; i < length; ++i )
		{
			int c = printableChars[ i ];
			isPrintable[ c ] = true;
		}

		return isPrintable;
	}

	/**
	 * Sets tag and type first, so the one-argument form below keeps them unless the tag is 0; a
	 * null string clears both the text and the bytes.
	 */
	public void setString(
		int tag,
		String string )
	{
		myTag = tag;
		myType = tag;

		if( null != string )
		{
			setString( string );
		}
		else
		{
			myString = null;
			myValue = null;
		}
	}

	public void setString(
		String string )
	{
		if( 0 == myTag )
		{
			myType =
			myTag = tagRfc5280Encoding( string );
		}

		myString = string;
		// The bytes are re-encoded at once with myType, so they match the text just set.
		myValue = DerEncode.encodeString(myType, string);
	}

	@Override
	public String toString()
	{
		return getString();
	}

	/**
	 * Unique identifiers get a BIT STRING-tagged object and skip the rule; postal addresses get
	 * their own string class; other types supply their syntax object before the rule is applied. A
	 * null type gives a plain AsnString tagged from the rule.
	 */
	public static AsnString getInstance(
		AsnObjectIdentifier type,
		String rule )
	{
		AsnObject asnObject = null;
		if( null != type )
		{
			if( type.equals( X509.theUniqueIdentifier ))
			{
				return new AsnString( Asn.theTagBitString );
			}

			if( type.equals( X509.thePostalAddress ))
			{
				asnObject = new AsnPostalAddressString();
			}
			else
			{
				asnObject = type.getSyntaxInstance();
			}
		}

		return setTagOrEncoding( asnObject, rule );
	}

	/**
	 * The rule only affects a string whose tag is still 0: a rule naming a tag fixes it, otherwise
	 * a DirectoryString records the rule. A non-string object is replaced by a new AsnString
	 * tagged from the rule, or 0 when there is no rule.
	 */
	public static AsnString setTagOrEncoding(
		AsnObject type,
		String rule )
	{
		if( type instanceof AsnString )
		{
			AsnString result = (AsnString)type;
			if( result.getTag() == 0 &&
				rule != null )
			{
				int tag = Asn.getTagValue(rule);
				if( 0 != tag )
				{
					//  Got tag from rule
					result.setString( tag, null );
				}
				else if( result instanceof DirectoryString )
				{
					//  And if this is a DirectoryString type...
					((DirectoryString)result).setEncodingRule( rule );
				}
			}

			return result;
		}

		int tag = ( null != rule ? Asn.getTagValue(rule) : 0 );

		return new AsnString( tag );
	}

	/**
	 * The first non-ASCII character decides the tag and stops the scan; otherwise any ASCII
	 * character outside the printable set gives T61String, so "a_b" yields T61String.
	 */
	protected static int tagLegacyEncoding(
		String str )
	{
		int tag = Asn.theTagPrintableString;
		for( int i = 0, length = str.length(); i < length; i++ )
		{
			int ch = str.charAt( i );
			if( ch != ( ch & 0x7F ))
			{
				//  BMPString for non-ASCII characters
				tag = 30;
				break;
			}

			if( ! theIsPrintableChar[ ch ])
			{
				tag = Asn.theTagT61String;
			}
		}

		return tag;
	}

	/**
	 * Ignores the text and picks UTF8String for every input.
	 */
	protected static int tagRfc3280Encoding(
		String str )
	{
		return Asn.theTagUtf8String;
	}

	protected static int tagRfc5280Encoding(
		String str )
	{
		return isPrintableString( str ) ? Asn.theTagPrintableString : Asn.theTagUtf8String;
	}
}
