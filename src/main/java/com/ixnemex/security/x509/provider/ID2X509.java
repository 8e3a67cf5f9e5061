package com.ixnemex.security.x509.provider;

import com.ixnemex.security.x509.X509Factory;

import java.security.Provider;
import java.security.Security;

/** This class is the entry point for the iD2 X.509 provider, which needs
 *  to be registered via:<br />
 *  <ul>ID2X509.install();</ul>
 */
public class ID2X509 extends Provider {

    /** Defines the name of this provider.
     */
    private static final String theName = "iD2X509";
    /** Defines the information string of this provider.
     */
    protected static final String theInfo = "iD2 X.509 provider";
    /** Defines the version of this provider.
     */
    protected static final double theVersion = 1.0;
    /** the provider name.
     */
    public static final String PROVIDER_NAME = theName;

    /**
     * Maps the JCA service CertificateFactory.X509 to X509Factory, and adds "X.509" as an alias so
     * lookups by either name find the same factory.
     */
    public ID2X509() {
    	super(theName, theVersion, theInfo);
    	put("CertificateFactory.X509", X509Factory.class.getName());
    	put("Alg.Alias.CertificateFactory.X.509", "X509");
    }

    /** Holds information, if this provider has been already installed/registered.
     */
    protected static boolean installed = false;

    /**
     * Registers the provider once per class loader; later calls return at once because the static
     * flag is set.
     */
    public static void install(){
        if(installed) {
        	// already installed
        	return;
        }
        // addProvider appends at the lowest priority, so providers already registered are asked
        // first.
        Security.addProvider(new ID2X509());
        installed = true;
    }
}
