/*
 * Supplies one fixed user name and password to Java's network authentication, optionally for a
 * single requestor type such as proxy or server. When a type is set and a request is of another
 * type, it returns null so no credentials are offered. The password must be set before a matching
 * request arrives, because it is turned into a new char array on each call.
 */
package com.ixnemex.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StaticUserPasswordAuthenticator extends Authenticator {

    String user;
    String password;
    private RequestorType type;
    Logger logger = Logger.getLogger(this.getClass().getName());

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(RequestorType type) {
        this.type = type;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        if (this.type != null && !this.type.equals(getRequestorType())){
            logger.log(Level.FINE, "Requestor type {0} does not match {1}, null authenticator returned", 
                    new Object[]{getRequestorType(), this.type});
            return null;
        }
        logger.log(Level.FINE, "Returning user/password for {0}:{1}", 
                new Object[]{getRequestorType(), getRequestingURL()});
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
