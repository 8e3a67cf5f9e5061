package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.DerDecode;

/**
 * X.509 certificate policy CPS URI object.
 * <p>
 * CPS URI is part of PolicyQualifierInfo:
 * <blockquote> <pre>
 * PolicyQualifierInfo ::= SEQUENCE {
 *   policyQualifierId     PolicyQualifierId,
 *   qualifier             ANY DEFINED BY policyQualifierId }
 * </pre> </blockquote>
 * this class is just to set/get the optional CPS URI.
 *
 */
public class CpsUri extends AsnIa5String {
    /**
     * Constructs an empty object.
     */
    public CpsUri() {
        // Empty CPS URI; the string is set later through the superclass.
        super();
    }

    /**
     * Constructs a CPS object from DER encoded input.
     * @param decoder           DER decoder.
     * @exception AsnException  thrown if invalid data or DER encoding.
     */
    public CpsUri(DerDecode decoder) throws AsnException {
        super(decoder);
    }

   /**
     * Constructs a CPS object from URL.
     * @param uri       certifiction practice statement URL.
     * @see             AsnIa5String
     */
    public CpsUri(java.lang.String uri) {
        // IA5String covers only ASCII characters, so the URI should be given in that form.
        super(uri);
    }
}
