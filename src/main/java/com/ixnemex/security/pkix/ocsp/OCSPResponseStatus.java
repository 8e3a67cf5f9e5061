package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.AsnEnumerated;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
    ASN.1 definition of OCSPResponseStatus:
<pre>
OCSPResponseStatus ::= ENUMERATED {
        successful          (0),--Response has a valid confirmation
        malformedRequest    (1),--Illegal confirmation request
        internalError       (2),--Internal error in issuer
        tryLater            (3),--Try again later
                                --(4)is not used
        sigRequired         (5),--Must sign the request
        unauthorized        (6) --Request unauthorized
}
</pre>
 */
public class OCSPResponseStatus extends AsnEnumerated {
    public static final int theSuccessful = 0;
    public static final int theMalformedRequest = 1;
    public static final int theInternalError = 2;
    public static final int theTryLater = 3;
    public static final int theSigRequired = 5;
    public static final int theUnauthorized = 6;
    /**
     * Indexed by the status value. The "???" entry holds the unused value 4 so the later names
     * line up.
     */
    public static final String[] theNames =
        {"successful", "malformedRequest", "internalError",
         "tryLater", "???", "sigRequired", "unauthorized"};

    public OCSPResponseStatus() { }

    public OCSPResponseStatus(int value) {
    super(value);
    }
    public OCSPResponseStatus(DerDecode decoder)  throws AsnException {
    super(decoder);
    }
    public void setEnum(int i) {
    // Accepts only 0 to 3, 5 and 6.
    if(i < theSuccessful || i > theUnauthorized || i == 4) {
        throw new RuntimeException("Illegal value for OCSPResponseStatus.");
    }
    super.setEnum(i);
    }
    public String toString() {
    // Relies on the value being 0 to 6, since it is used directly as the index into theNames.
    return theNames[getEnum()]+" ("+getEnum()+")";
    }
}
