/*
 * Opens ldap URLs through DummyLdapURLConnection: openConnection reparses the URL's external form
 * as an LdapURL and wraps both, without contacting the server yet.
 */
package com.ixnemex.net.protocol.ldap;

import com.ixnemex.net.ldap.LdapURL;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
  @Override
  protected URLConnection openConnection(URL u)
  throws IOException {
    LdapURL url = new LdapURL(u.toExternalForm());
    return new DummyLdapURLConnection(u, url);
  }
}
