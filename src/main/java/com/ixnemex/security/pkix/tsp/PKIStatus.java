/*
 * An integer status code for a timestamp response, with named constants for the six values in the
 * ASN.1 definition and a toString that maps each value to a sentence.
 */
package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.DerDecode;

public class PKIStatus extends AsnInteger {
	
	public static final int GRANTED             = 0;
	public static final int GRANTED_WITH_MODS   = 1;
	public static final int	REJECTION			= 2;
	public static final	int WAITING				= 3;
	public static final	int REVOCATION_WARNING	= 4;
	public static final	int REVOCATION_NOTIFICATION = 5;
	
/*
   PKIStatus ::= INTEGER {
             granted                (0),
             grantedWithMods        (1),
             rejection              (2),
             waiting                (3),
             revocationWarning      (4),
             revocationNotification (5)
	}
*/

private static final String GRANTED_TEXT = "The timestamp request was granted.";
private static final String GRANTED_WITH_MODS_TEXT = "The timestamp request was granted with some modifications.";
private static final String REJECTION_TEXT =  "The timestamp request was rejected.";
private static final String WAITING_TEXT = "The timestamp request has not yet been processed.";
private static final String REVOCATION_WARNING_TEXT = "Warning: a certificate revocation is imminent.";
private static final String REVOCATION_NOTIFICATION_TEXT = "Notification: a certificate revocation has occurred.";
	
	public PKIStatus() {
	}
	
	public PKIStatus(DerDecode decoder) throws AsnException {
	  decode(decoder);
	}
	
	/**
	 * Delegates unchanged; no check limits the value to the six named codes.
	 */
	public void setInt(int status) {
		super.setInt(status);
	}
	
	public String toString() {
	  // -1 marks an unset value: the number prefix is skipped and the chain below falls through to
	  // the unknown-status text.
	  int integer = -1;

	  if (myValue != null) {
	    integer = getInt().intValue();
	  }
	  StringBuffer sb = new StringBuffer();
	  sb.append("PKIStatus: ");
	  // For a status of 2 the output reads "PKIStatus:  (2)  --- The timestamp request was
	  // rejected." followed by a newline; a value of 6 or more gets its number and then "Unknown
	  // status code."
	  if (integer >= 0) { sb.append(" (" + integer + ")  --- "); }
	  if(GRANTED == integer){
		  sb.append(GRANTED_TEXT);
	  }
	  else if (GRANTED_WITH_MODS == integer ) {
		  sb.append(GRANTED_WITH_MODS_TEXT);
	  }
	  else if (REJECTION == integer){
		  sb.append(REJECTION_TEXT);
	  }
	  else if (WAITING == integer){
		  sb.append(WAITING_TEXT);
	  }
	  else if (REVOCATION_WARNING == integer){
		  sb.append(REVOCATION_WARNING_TEXT);
	  }
	  else if (REVOCATION_NOTIFICATION == integer){
		  sb.append(REVOCATION_NOTIFICATION_TEXT);
	  }
	  else {
	     sb.append("Unknown status code.");
	  }
	  sb.append("\n");
	  return sb.toString();
	}

}
