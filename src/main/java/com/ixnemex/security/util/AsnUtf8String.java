package com.ixnemex.security.util;

/**
 * Expanded character set including all Unicode characters, in UTF-8 encoding.
 *
 */
public class AsnUtf8String extends AsnString
{
	public AsnUtf8String()
	{
		super( Asn.theTagUtf8String );
	}

	/**
	 * Decoding requests the UTF8_STRING tag instead of adopting the tag found in the input.
	 */
	public AsnUtf8String(
		DerDecode in )
		throws AsnException
	{
		super( Asn.theTagUtf8String );
		decode( in );
	}

	public AsnUtf8String(
		String string )
	{
		super( Asn.theTagUtf8String, string );
	}
}
