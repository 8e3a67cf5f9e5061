/*
 * Inherits the ldap handler unchanged, so ldaps URLs get the same LdapURL-based connection.
 */
package com.ixnemex.net.protocol.ldaps;

public class Handler extends com.ixnemex.net.protocol.ldap.Handler {
}
