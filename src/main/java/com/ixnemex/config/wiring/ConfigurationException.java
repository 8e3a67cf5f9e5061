package com.ixnemex.config.wiring;

/**
 * Tells that a configuration tree could not be wired into objects.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * True when the message already names the configuration node it concerns.
     */
    private boolean myQualified = false;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean isQualified() {
        return myQualified;
    }

    public void setQualified(boolean qualified) {
        myQualified = qualified;
    }
}
