package com.ixnemex.util.log.syslog;

/**
 * A SyslogException object is thrown when there is a problem with sending a
 * syslog message.
 *
 * @see Syslog
 */
public class SyslogException extends Exception {

    /**
     * Fixed so that serialized instances stay readable after this class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of the SyslogException class.
     */
    public SyslogException() {
    }

    /**
     * Creates a new instance of the SyslogException class.
     *
     * @param message a human-readable exception message
     */
    public SyslogException( final String message ) {
        super( message );
    }

    /**
     * Creates a new instance of the SyslogException class.
     *
     * @param message a human-readable exception message
     * @param cause the underlying exception which caused this exception to be
     * thrown
     */
    public SyslogException( final String message, final Throwable cause ) {
        // The cause is kept so that its stack trace appears together with this exception's.
        super( message, cause );
    }
}
