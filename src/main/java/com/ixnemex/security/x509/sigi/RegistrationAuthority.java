package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.GeneralNames;

/**
 * RegistrationAuthority, encoded as follows:<p>
 * <pre><code>
 * RegistrationAuthority ::= GeneralNames
 *</code></pre>
 * <p>
 * Refer to {@link com.ixnemex.security.x509.GeneralNames} for further usage and restrictions for X.509.
 * @see com.ixnemex.security.x509.GeneralNames
 */
public class RegistrationAuthority extends GeneralNames
{
	    /**
     * Default constructor.
     */
    public RegistrationAuthority() {
    }

    /**
     * Creates this given its DER encoding.
     *
     * @param der DER encoded bytes.
     * @throws AsnException
     */
    public RegistrationAuthority(final byte[] der) throws AsnException {
        // Parses the given bytes as GeneralNames. This type adds no fields of its own.
        super(der);
    }

    /**
     * Creates this RegistrationAuthority with some general names.
     *
     * @param names General names.
     */
    public RegistrationAuthority(final GeneralName[] names) {
        // The names are handled exactly as GeneralNames handles them. RegistrationAuthority only
        // gives them this type name.
        super(names);
    }
}
