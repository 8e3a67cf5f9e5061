package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

/**
 *  Class covering the CHOICE of ASN.1 string types that can be used to
 *  encode a distinguished name. They include Printable String, Teletex
 *  String, Universal String, BMP String and UTF8 String.
 */
public class DirectoryString	extends AsnString
{
	//	Encoding Rules
	//////////////////////////////////////////////////

	public enum EncodingRule
	{
	    NONE,
	    LEGACY_ENCODING,
	    RFC3280_ENCODING,
	    RFC5280_ENCODING
	}

	//	Constants
	//////////////////////////////////////////////////

	//  Encoding rule name
	public static final String	theLegacyRule		= "legacy";
	public static final String	theRfc3280Rule		= "rfc3280";
	public static final String	theRfc5280Rule		= "rfc5280";

	//	Generation rules for encoding of DirectoryString.
	protected static final String[] theEncodingRuleNames =
     {
         theRfc5280Rule,
         theRfc3280Rule,
         theLegacyRule,
         "none"
     };

	/**
	 * Parallel to theEncodingRuleNames: the name at index i selects the rule at index i.
	 */
	protected static final EncodingRule[] theEncodingRules =
     {
		 EncodingRule.RFC5280_ENCODING,
		 EncodingRule.RFC3280_ENCODING,
		 EncodingRule.LEGACY_ENCODING,
		 EncodingRule.NONE
     };

	//	Translations of the encoding rule names.
	public static EncodingRule getEncodingRule(String encoding, boolean strict)
	{
		// A null name yields NONE, even in strict mode.
		if (encoding != null)
		{
			for (int i=0; i<theEncodingRuleNames.length; i++)
			{
				// Names compare case-insensitively.
				if (theEncodingRuleNames[i].equalsIgnoreCase(encoding))
				{
					return theEncodingRules[i];
				}
			}

			//	If the encoding rule isn't recognized, throw an exception.
			if (strict)
				throw new IllegalArgumentException("Invalid DirectoryString encoding rule: "+encoding);
		}
		// Unrecognized names reach here only when strict is false.
		return EncodingRule.NONE;
	}

	//////////////////////////////////////////////////

	//  Encoding rule for the string.
	protected EncodingRule	myEncodingRule = EncodingRule.NONE;

	//	Constructor.
	//////////////////////////////////////////////////

	/**
	 *  Construct an empty DirectoryString element.
	 */
	public DirectoryString()
	{
		// Tag 0 means no string type has been chosen yet.
		super(0);
	}

	/**
	 *  Construct an empty DirectoryString element with an encoding rule.
	 */
	public DirectoryString(EncodingRule rule)
	{
		super(0);
		myEncodingRule = rule;
	}

	/**
	 * Construct a DirectoryString from DER source.
	 *
	 * @param decoder  DER source.
	 *
	 * @exception AsnException  DER encoding error.
	 */
	public DirectoryString(DerDecode decoder)
	  throws AsnException
	{
		super(0);
		decode(decoder);
	}

	/**
	 *  Constructs a DirectoryString from Java source string.
	 *
	 *  @param str  String to be copied into ASN string.
	 */
	public DirectoryString(String str)
	{
		super(0);
		setString(str);
	}

	//	Methods
	//////////////////////////////////////////////////

	/**
	 *  Decode a DirectoryString from BER/DER encoding.
	 *
	 *  @param decoder  DER source.
	 *
	 *  @exception AsnException  Data syntax error.
	 */
	@Override
	public void decode(DerDecode decoder)
	  throws AsnException
	{
		// With no preset type the tag is taken from the input; a preset tag is kept and used to
		// read the value.
		if (0 == myType)
			myType = myTag = decoder.tag();

		//  Get the value bytes for the five supported string types.
		switch (myTag)
		{
		// Only the five string types of the CHOICE are accepted; any other tag throws.
		case 12:
		case 19:
		case 20:
		case 28:
		case 30:
			myValue  = decoder.getValue(myTag);
			break;
		default:
			throw new AsnException("DirectoryString invalid tag: "+myTag);
		}
	}

	/**
	 *  Set the encoding rule used to generate this string to a
	 *  specific rule.
	 *
	 *  @param rule  Enumeration identifying generation rule.
	 */
	public void setEncodingRule(EncodingRule rule)
	{
		myEncodingRule = rule;
	}

	/**
	 *  Set the encoding rule used to generate this string to a
	 *  specific rule by name. Names are case insensitive.
	 *
	 *  @param name	Name of rule (rfc5280, rfc3280, legacy or none).
	 */
	public void setEncodingRule(String name)
	{
		myEncodingRule = getEncodingRule(name, true);
	}

	/**
	 *  Set data and tag to an ASN.1 string value specified in Java form.
	 *
	 *  @param str   New string value in Java format.
	 */
	@Override
	public void setString(String str)
	{
		// The tag is chosen only once; later strings keep the first tag even if the rule or
		// content would pick another.
		if (0 == myTag)
			myType = myTag = tagFromEncodingRule(str);
		
		myString = str;
		myValue  = DerEncode.encodeString(myType, str);
	}

    /**
	 *   Get ASN.1 tag for string encoding as specified by the current encoding rule.
	 */
	protected int tagFromEncodingRule(String value)
	{
		switch(myEncodingRule)
		{
		case LEGACY_ENCODING:
			return tagLegacyEncoding(value);
		case RFC3280_ENCODING:
			return tagRfc3280Encoding(value);
		case RFC5280_ENCODING:
		// NONE follows the RFC 5280 rule.
		case NONE:
			return tagRfc5280Encoding(value);
		default:
			// Fallback for any rule not listed above.
			return 12;
		}
	}
}
