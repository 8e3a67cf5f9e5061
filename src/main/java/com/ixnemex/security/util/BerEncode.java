/*
 * Adds nothing to the DER encoder beyond a stream constructor.
 */
package com.ixnemex.security.util;

import java.io.OutputStream;

public class BerEncode extends DerEncode
{
	public BerEncode(
		OutputStream out )
	{
		super( out );
	}
}
