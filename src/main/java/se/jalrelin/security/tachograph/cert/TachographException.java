/*
 * Checked exception raised when tachograph bytes, such as a request or key distribution, have a
 * length the parsers reject.
 */
package se.jalrelin.security.tachograph.cert;

public class TachographException extends Exception {
	private static final long serialVersionUID = -6762475570203107333L;

	public TachographException() {
		super();
	}

	public TachographException(String message) {
		super(message);
	}

	public TachographException(String message, Throwable cause) {
		super(message, cause);
	}

}
