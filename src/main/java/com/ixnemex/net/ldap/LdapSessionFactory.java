/*
 * Opens a directory session for an LdapURL through JNDI, with one retry under the other protocol
 * version when compatibility mode is on. In compatibility mode, getSession first applies any
 * stored settings for the base URL from LdapDirectoryProperties. It then builds an environment
 * from a copy of the system properties, adding the provider, the credentials and a provider URL
 * that carries the base DN. A retry that succeeds writes the URL's settings back to that store.
 * Failures are logged and rethrown.
 */
package com.ixnemex.net.ldap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Strategy for obtaining context to directory.  This is currently a minimal
 * implementation.
 */
public class LdapSessionFactory  {

    /**
     * Shared instance, created on the first getInstance call.
     */
    protected static LdapSessionFactory myLdapSessionFactory = null;
    Logger log = Logger.getLogger(getClass().getName());

    public LdapSessionFactory() {
        // Sets the JVM-wide referral property only when it is unset, so an explicit value wins;
        // getSession copies it into every environment.
        if ( System.getProperty("java.naming.ldap.referral") == null) {
            System.setProperty("java.naming.ldap.referral", "follow");
        }
    }

    static public LdapSessionFactory getInstance() {
        return (myLdapSessionFactory == null )
            ? myLdapSessionFactory = new LdapSessionFactory()
            : myLdapSessionFactory;
    }

    public LdapSession getSession(LdapURL u) throws NamingException {
        String ldapUrl = u.getBaseUrl();

        if (u.getCompatibilityMode()) {
            // Stored settings for this base URL, when present, replace the URL's version and
            // binary flags before connecting.
            LdapDirectoryProperties props = LdapDirectoryProperties.forUrl(ldapUrl);

            if (props != null) {
                u.setVersion( props.getLdapVersion() );
                u.setSupportsBinarySearch( props.getLdapSearchSupportsBinary() );
                u.setSupportsBinaryOps( props.getLdapOpSupportsBinary() );
            }
        }

        // Works on a copy, so the JNDI entries added below do not change the global system
        // properties.
        Properties p = (Properties) System.getProperties().clone();
        p.put("java.naming.ldap.attributes.binary","deltaRevocationList");

        p.put(Context.INITIAL_CONTEXT_FACTORY, u.getProvider());
        // Credentials are added only when both bind name and password are present; otherwise no
        // principal is set.
        if (u.getBindName()!=null && u.getPassword() != null) {
            p.put(Context.SECURITY_PRINCIPAL, u.getBindName());
            p.put(Context.SECURITY_CREDENTIALS, u.getPassword());
            p.put(Context.SECURITY_AUTHENTICATION, u.getAuthMode());
        }

        String providerUrl;
        try {
            providerUrl =  u.getBaseUrl()
                + URLEncoder.encode(u.getBaseDn(), "UTF-8").replace("+", "%20");
        } catch ( UnsupportedEncodingException e1 ) {
            throw new RuntimeException( e1 ); // Should never happen
        }
        p.put(Context.PROVIDER_URL, providerUrl);

        for (int attempt=1; attempt <= 2; attempt++) {
            // Set on every pass because a failed first attempt may have flipped the version.
            p.put("java.naming.ldap.version", String.valueOf(u.getVersion()));
            p.put("com.sun.jndi.ldap.connect.timeout", "5000"); // milliseconds

            try {
                LdapSession s = new LdapSession(u,new InitialDirContext(p));
                // Registration happens only when the retry with the flipped version succeeded.
                if ( attempt == 2 ) {
                    // we managed to connect & log in, so register settings
                    LdapDirectoryProperties.registerCurrentSettings(u);
                }
                return s;

            } catch (CommunicationException e) {
                Throwable t = e.getRootCause();
                String msg = (t==null) ? e.getMessage() : t.getMessage();

                // An I/O root cause is rethrown at once, with no version retry.
                if (t!=null && t instanceof IOException) {
                    throw e;
                } else if (u.getCompatibilityMode() && attempt == 1) {
                    // Unable to handle requests ==> try again with the other version
                    log.log(Level.INFO, "LDAP connection to {0} failed with message \"{1}\". Will retry...",
                            new Object[]{u.getBaseUrl(), msg});
                    // 5-3 gives 2 and 5-2 gives 3.
                    u.setVersion(5 - u.getVersion()); // 3-2 or 2-3
                } else {
                    log.log(Level.WARNING, "LDAP connection to {0} failed with message \"{1}\"",
                            new Object[]{u.getBaseUrl(), msg});
                    throw e;
                }
            } catch (AuthenticationException e) {
                log.log(Level.WARNING, "Could not authenticate to {0} : check bindname and password",
                        new Object[]{u.getBaseUrl()});
                throw e;
            } catch (NamingException e) {
                log.log(Level.WARNING, "LDAP connection to {0} failed for an unexpected reason: \"{1}\"",
                        new Object[]{u.getBaseUrl(), e.toString()});
                throw e;
            }
        }

        // Each pass either returns or throws, so control does not arrive here.
        return null;
    }

}
