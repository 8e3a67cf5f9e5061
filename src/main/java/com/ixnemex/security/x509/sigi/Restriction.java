/*
 * Wraps a single string as an AsnString. It can be decoded from DER bytes or built from text under
 * string tag 12.
 */
package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnString;
import com.ixnemex.security.util.DerDecode;

public class Restriction extends AsnString
{

    public Restriction()
    {
    }

    public Restriction(final byte[] der) throws AsnException
    {
        // The byte array is wrapped in a fresh DerDecode, so it must hold the complete encoding.
        super(new DerDecode(der));
    }  

    public Restriction(final String restriction)
    {
        super(12, restriction);
    }    
}
