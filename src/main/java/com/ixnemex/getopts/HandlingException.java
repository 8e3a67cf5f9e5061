package com.ixnemex.getopts;

/**
 * Thrown by a ResultHandler that could not handle a result.
 */
public class HandlingException extends Exception {

    private static final long serialVersionUID = 1L;

    public HandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
