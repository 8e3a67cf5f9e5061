package com.ixnemex.security.cil;

import java.security.cert.CRLException;

/**
 * Exception class for CIL related problems.
 */
public class CilException extends CRLException {
    /**
     * Kept fixed for serial compatibility. Because this extends CRLException, handlers of CRL
     * errors also catch CIL errors.
     */
    private static final long serialVersionUID = -7332796234759627700L;

    /**
     * Constructor
     * 
     * @param message the exception message
     */
    public CilException(String message) {
        super(message);
    }

    /**
     * Constructor
     * 
     * @param message the exception message
     * @param cause the exception that caused this one
     */
    public CilException(String message, Throwable cause) {
        super(message, cause);
    }
}
