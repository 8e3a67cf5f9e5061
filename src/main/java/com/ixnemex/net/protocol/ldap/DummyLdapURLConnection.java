/*
 * Adapts an LDAP URL to the URLConnection API. connect asks the shared LdapSessionFactory for an
 * LdapSession for the parsed LdapURL, getContent returns that session's search result, and
 * disconnect closes the session. getContent connects on its own, so calling connect first is
 * optional. Each NamingException becomes an IOException that keeps only its message.
 */
package com.ixnemex.net.protocol.ldap;

import com.ixnemex.net.ldap.LdapSession;
import com.ixnemex.net.ldap.LdapSessionFactory;
import com.ixnemex.net.ldap.LdapURL;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.naming.NamingException;

public class DummyLdapURLConnection extends URLConnection {
  protected LdapURL myLdapUrl;
  protected LdapSession mySession;

  public DummyLdapURLConnection(URL u, LdapURL l) {
    super(u);
    myLdapUrl = l;
  }

  @Override
  public void connect()
  throws IOException {
    try {
      mySession = LdapSessionFactory.getInstance().getSession(myLdapUrl);
    } catch (NamingException ne) {
      throw new IOException("Failed to ask LDAP question: " + ne.getMessage());
    }
  }

  /**
   * If close throws, mySession still holds the session, so a later call tries the close again.
   */
  public void disconnect()
  throws IOException {
    try {
      if (mySession != null) {
        mySession.close();
      }
      mySession = null;
    } catch (NamingException ne) {
      throw new IOException("Failed to shut down the LDAP connection: " + ne.getMessage());
    }
  }

  /**
   * Get the result of the LDAP search.
   * Will automatically connect to the LDAP server.
   */
  @Override
  public Object getContent()
  throws IOException {
    // A session is opened only when none is held, so after disconnect the next getContent opens a
    // new one.
    if (mySession == null) {
      connect();
    }
    try {
      return mySession.search();
    } catch (NamingException ne) {
      throw new IOException("Unable to perform LDAP search: " + ne.getMessage());
    }
  }
}
