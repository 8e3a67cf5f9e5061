package com.ixnemex.security.pkix.tsp;

import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * The failure code is held as its integer value spread over the bit string bytes, lowest byte
 * first.
 */
public class PKIFailureInfo extends AsnBitString {

	private static final long serialVersionUID = 1L;
	
	/* supported failure codes:
	 * 
	 * badAlg           (0),
     * -- unrecognized or unsupported Algorithm Identifier
	 * 
	 * badRequest       (2),
     * -- transaction not permitted or supported
     * 
	 * badDataFormat    (5),
     * -- the data submitted has the wrong format
     *
 	 * timeNotAvailable (14),
     * -- the TSA's time source is not available
     * 
	 * unacceptedPolicy (15),
     * -- the requested TSA policy is not supported by the TSA.
     * 
	 * unacceptedExtension (16),
     * -- the requested extension is not supported by the TSA.
     *
	 * addInfoNotAvailable (17)
     * -- the additional information requested could not be understood or is not available
     * 
 	 * systemFailure       (25)
     * -- the request cannot be handled due to system failure 
	 */
	 
	public static final int BAD_ALG             = 0;
	public static final int BAD_REQUEST         = 2;
	public static final int BAD_DATA_FORMAT     = 5;
	public static final int TIME_NOT_AVAILABLE  = 14;
	public static final int UNACCEPTED_POLICY   = 15;
	public static final int UNACCEPTED_EXTENSION= 16;
	public static final int ADD_INFO_NOT_AVAILABLE = 17; 
	public static final int SYSTEM_FAILURE   	= 25;
	
	private static final String BAD_ALG_TEXT = "Unrecognized or unsupported algorithm identifier.";
	private static final String BAD_REQUEST_TEXT = "The requested transaction is not permitted or supported.";
	private static final String BAD_DATA_FORMAT_TEXT = "The data submitted has the wrong format.";
	private static final String TIME_NOT_AVAILABLE_TEXT = "The TSA's time source is not available.";
	private static final String UNACCEPTED_POLICY_TEXT = "The requested TSA policy is not supported by the TSA.";
	private static final String UNACCEPTED_EXTENSION_TEXT = "The requested extension is not supported by the TSA.";
	private static final String ADD_INFO_NOT_AVAILABLE_TEXT = "The additional information requested could not be understood or is not available.";
	private static final String SYSTEM_FAILURE_TEXT = "The request cannot be handled due to system failure.";
	
	public PKIFailureInfo() {
	}
	
	public PKIFailureInfo(DerDecode decoder) throws AsnException {
	  this();
	  decode(decoder);
	}
	
	/**
	 * The argument is stored as a whole number, not as a single set bit. toString compares
	 * intValue against the constants, so pass one of them.
	 */
	public void setPKIFailureInfo(int infoBit) {
	  myValue = getBytes(infoBit);
	}
	
	public int getInt() {
	  return intValue();
	}
	
	public String toString() {
	  StringBuffer sb = new StringBuffer();

	  sb.append("PKIFailureInfo: ");
	  int integer = intValue();
	  // A negative value prints no number, only the unknown-code text. This happens when the
	  // fourth byte has its top bit set.
	  if (integer >= 0) { sb.append(" (" + integer + ") --- "); }
	  if(integer == BAD_ALG) {
		  sb.append(BAD_ALG_TEXT);
	  }
	  else if (integer == BAD_REQUEST ) {
		  sb.append(BAD_REQUEST_TEXT);
	  }
	  else if (integer == BAD_DATA_FORMAT){
		  sb.append(BAD_DATA_FORMAT_TEXT);
	  }
	  else if (integer == TIME_NOT_AVAILABLE){
		  sb.append(TIME_NOT_AVAILABLE_TEXT);
	  }
	  else if (integer == UNACCEPTED_POLICY){
		  sb.append(UNACCEPTED_POLICY_TEXT);
	  }
	  else if (integer == UNACCEPTED_EXTENSION){
		  sb.append(UNACCEPTED_EXTENSION_TEXT);
	  }
	  else if (integer == ADD_INFO_NOT_AVAILABLE){
		  sb.append(ADD_INFO_NOT_AVAILABLE_TEXT);
	  }
	  else if (integer == SYSTEM_FAILURE){
		  sb.append(SYSTEM_FAILURE_TEXT);
	  }
	  else{
	     sb.append("Unknown failure code.");
	  }
	  sb.append("\n");
	  
	  return sb.toString();
	}
	
	/**
	* Returns the integer equivalent of this bit string.  This method only
	* works for PKIFailureInfo
	*
	* @return int
	*/
	private int intValue() {
	  // An unset value reads as 0, which equals BAD_ALG. Bytes past the fourth are ignored.
	  int i = 0;
	
	  if (myValue != null) {
	      byte[] ba = myValue;
	      for (int inx = 0; inx != ba.length; inx++) {
	          if (inx == 4) break;  // at most four bytes fit into an int
	          i += (ba[inx] & 0xff) << (8 * inx);
	      }
	  }
	  return i;
	}
	
	/**
	* Returns the bytes representing this bit string.
	*
	* @return byte[]
	*/
	private static byte[] getBytes(int infoBit) {
	
	    // Figure out the proper length
	
		int length = 4;
	    // The loop drops high zero bytes but keeps at least one byte. 25 gives one byte {25}. 300
	    // gives {44, 1}, and intValue turns that back into 44 + 1*256 = 300. 0 gives a single zero
	    // byte.
	    for (int cInx = 3; cInx >= 1; cInx--) {
	        int mask = 0xff << (cInx * 8);
	        if ((infoBit & mask) != 0) break;
	        length -= 1;
	    }
	
	    // Generate the byte array and set the bit value
	
	    byte[] buf = new byte[length];
	    for (int bInx = 0; bInx < length; bInx++) {
	        buf[bInx] = (byte)((infoBit >> (bInx * 8)) & 0xff);
	    }
	
	    // Return the bit string
	
	    return buf;
	}

}
