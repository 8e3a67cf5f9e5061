/*
 * Converts between CRL reason codes and ReasonFlags bit positions through two lookup tables, and
 * turns any X509CRL into the library's X509CrlImpl.
 */
package se.jalrelin.security.util;

import com.ixnemex.security.x509.X509CrlImpl;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

public class CrlUtil {
	/**
	 * An existing X509CrlImpl is returned as is; any other implementation is re-parsed from its
	 * DER encoding, which can throw CRLException.
	 */
	public static X509CrlImpl getX509CRLImpl(X509CRL crl) throws CRLException {
		if (crl instanceof X509CrlImpl) return (X509CrlImpl)crl;
		else return new X509CrlImpl(crl.getEncoded());
	}
	
	/**
	 * Indexed by a CRL reason code, gives the matching reason flags value.
	 */
	public static final int[] theCrlReason2ReasonFlags = new int[] {
		// 0                               
		0,
		// 1                               
		1,
		// 2                               
		2,
		// 3                               
		3,
		// 4                               
		4,
		// 5                               
		5,
		// 6                               
		6,
		// 7                               
		0,
		// 8                               
		6, 
		// 9                               
		7,
		// 10                               
		8
	};

	/**
	 * Indexed by a reason flags value, gives the matching CRL reason code.
	 */
	public static final int[] theReasonFlags2CrlReason = new int[] {
		// 0                               
		0,
		// 1                               
		1,
		// 2                               
		2,
		// 3                               
		3,
		// 4                               
		4,
		// 5                               
		5,
		// 6                               
		6,
		// 7                               
		9,
		// 8                               
		10
	};

	/**
	 * Codes outside 1 to 10 give 0. Example: 9 maps to flag 7, while 7 and 11 both give 0, and
	 * code 8 maps to flag 6, the same flag as code 6.
	 */
	public static int crlReason2ReasonFlag(int crlReason) {
		return crlReason > 0 && crlReason < theCrlReason2ReasonFlags.length ? theCrlReason2ReasonFlags[crlReason] : 0;
	}

	/**
	 * Example: flag 8 gives reason 10, while flag 9 and negative flags give 0. Code 8 converted to
	 * a flag and back yields 6, so the tables are not inverses for every code.
	 */
	public static int reasonFlag2CrlReason(int reasonFlag) {
		return reasonFlag > 0 && reasonFlag < theReasonFlags2CrlReason.length ? theReasonFlags2CrlReason[reasonFlag] : 0;
	}
}
