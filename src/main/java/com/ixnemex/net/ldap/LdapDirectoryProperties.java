/*
 * Holds the LDAP protocol version and the binary-support flags of an LdapURL, and keeps a static
 * cache of such settings keyed by URL string. registerCurrentSettings takes a snapshot of a URL
 * and stores it under the URL's base URL; forUrl reads that cache and returns null when nothing is
 * registered for the key.
 */
package com.ixnemex.net.ldap;

import java.util.Hashtable;

public class LdapDirectoryProperties
{
    /**
     * Shared by all callers; Hashtable throws on null keys or values, so registering, looking up
     * or removing a null URL fails.
     */
    protected static Hashtable theCachedLdapDirectoryProperties = new Hashtable();
    protected int myLdapVersion;
    protected boolean myLdapOpSupportsBinary;
    protected boolean myLdapSearchSupportsBinary;

    /**
     * The values are copied once, so the object is a fixed snapshot of the URL's settings.
     */
    public LdapDirectoryProperties( LdapURL u )
    {
        myLdapVersion = u.getVersion();
        myLdapOpSupportsBinary = u.getSupportsBinaryOps();
        myLdapSearchSupportsBinary = u.getSupportsBinarySearch();
    }

    public static LdapDirectoryProperties forUrl( String ldapBaseUrl )
    {
        return((LdapDirectoryProperties) theCachedLdapDirectoryProperties.get( ldapBaseUrl));
    }

    public boolean getLdapOpSupportsBinary()
    {
        return myLdapOpSupportsBinary;
    }

    public boolean getLdapSearchSupportsBinary()
    {
        return myLdapSearchSupportsBinary;

    }

    public int getLdapVersion()
    {
        return myLdapVersion;
    }

    /**
     * Replaces any entry already cached under the same base URL.
     */
    public static LdapDirectoryProperties registerCurrentSettings( LdapURL u )
    {
        LdapDirectoryProperties props = new LdapDirectoryProperties( u );
        registerForUrl( u.getBaseUrl(), props);

        return props;
    }

    public static void registerForUrl( String ldapUrl, LdapDirectoryProperties props )
    {
        theCachedLdapDirectoryProperties.put( ldapUrl, props);
    }

    public String toString()
    {
        return "LdapDirectoryProperties\n"
        + "\tLDAP protocol version  : " + myLdapVersion + "\n"
        + "\tupdate supports binary : " + myLdapOpSupportsBinary + "\n"
        + "\tsearch supports binary : " + myLdapSearchSupportsBinary;
    }

    public static void unregisterForUrl( String ldapUrl )
    {
        theCachedLdapDirectoryProperties.remove( ldapUrl );
    }
}
