/*
 * Holds one authentication context read from DER as a sequence of two UTF8 strings, the context
 * type and then the context info, and gives each back as a Java string.
 */
package com.ixnemex.security.x509.elegnamnden;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnSequence;
import com.ixnemex.security.util.AsnUtf8String;
import com.ixnemex.security.util.DerDecode;

public class AuthenticationContext extends AsnSequence
{
    private AsnUtf8String contextType;
    private AsnUtf8String contextInfo;

    public AuthenticationContext() {}

    public AuthenticationContext(DerDecode decoder) throws AsnException {
        decode(decoder);
    }

    @Override
    public void decodeInner(DerDecode decode) throws AsnException {

        // Order follows the encoded sequence: the type is read first, then the info.
        contextType = new AsnUtf8String(decode);
        contextInfo = new AsnUtf8String(decode);
    }

    // getters

    public String getContextType() {
        // Returns null until decoding has set the field, as on an object built with the
        // no-argument constructor.
        return (contextType != null ? contextType.getString() : null);
    }

    public String getContextInfo() {
        return (contextInfo != null ? contextInfo.getString() : null);
    }

    @Override
    public String toString() {
        return "{contextType=" + contextType +
            "\ncontextInfo=" + contextInfo +
            "}";
    }
}
