package com.ixnemex.security.provider;

import java.security.Provider;

/**
 * Signs and decrypts with {@link PrivateKeyImpl} token keys through the same services as
 * {@link ID2}, under the name "NexusProvider" (selected with -provider NexusProvider).
 */
public class NexusProvider extends Provider
{
    private static final long serialVersionUID = 1L;
    private static final String theName = "NexusProvider";
    protected final static String theInfo = "PKCS#11 token signature and cipher provider";
    protected final static String theVersion = "1.0";

    public NexusProvider()
    {
        super(theName, theVersion, theInfo);
        for (Service s : ID2.getServices(this, false)) {
            putService(s);
        }
    }
}
