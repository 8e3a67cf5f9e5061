/*
 * Character string fixed to the T61String tag, built empty, from decoder input, or from Java text.
 */
package com.ixnemex.security.util;

public class AsnT61String extends AsnString
{
	//
	//  T61String uses the tag TELETEX_STRING; (#20)
	//
	public AsnT61String()
	{
		super( Asn.theTagT61String );
	}

	public AsnT61String(
		DerDecode in )
		throws AsnException
	{
		super( Asn.theTagT61String );
		decode( in );
	}

	public AsnT61String(
		String string )
	{
		super( Asn.theTagT61String, string );
	}
}
