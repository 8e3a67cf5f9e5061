/*
 * Receives the property name and return value of each option method invoked.
 */
package com.ixnemex.getopts;

public interface ResultHandler {

    public void handle(String property, Object result) throws HandlingException;

}
