package se.jalrelin.security.cv.cert;

import java.security.cert.CertificateException;

/**
 * This extends CertificateException, so callers catching CertificateException also receive these
 * errors.
 */
public class CVCertificateException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new instance of <code>CVCertificateException</code>.
     * @param message The message.
     */
    public CVCertificateException(String message) {
        super(message);
    }

    /**
     * Constructs a new instance of <code>CVCertificateException</code>.
     * @param message The message.
     * @param cause   The cause.
     */
    public CVCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
