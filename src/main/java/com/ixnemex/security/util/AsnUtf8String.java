package com.ixnemex.security.util;

/**
 * Expanded character set including all Unicode characters, in UTF-8 encoding.
 *
 */
public class AsnUtf8String extends AsnString
{
	public AsnUtf8String()
	{
		super( Asn.UTF8_STRING );
	}

	/**
	 * Decoding requests the UTF8_STRING tag instead of adopting the tag found in the input.
	 */
	public AsnUtf8String(
		DerDecode in )
		throws AsnException
	{
		super( Asn.UTF8_STRING );
		decode( in );
	}

	public AsnUtf8String(
		String string )
	{
		super( Asn.UTF8_STRING, string );
	}
}
