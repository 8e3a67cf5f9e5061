/*
 * Checked exception that Pkcs10RenewalConnection throws for bad URLs, HTTP errors and unparsable
 * data.
 */
package com.ixnemex.security.keymgmt;

/**
 * Various Pkcs10 Renewal Exceptions
 */
public class Pkcs10RenewalException extends Exception {

    public Pkcs10RenewalException() {
        super();
    }

    public Pkcs10RenewalException(String s) {
        super(s);
    }
}
