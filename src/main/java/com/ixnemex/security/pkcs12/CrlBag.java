package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.X509CrlImpl;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * Simple utility class for handling CRL bags
 *
 * CRLBag ::= SEQUENCE {
 *   crlId      BAG-TYPE.&id ({CRLTypes}),
 *   crlValue   [0] EXPLICIT BAG-TYPE.&Type ({CRLTypes}{@crlId})
 * }
 *
 * CRLTypes BAG-TYPE ::= { x509CRL, ... }
 *
 */
public class CrlBag extends CommonBag {
    /**
     * Construct an empty CrlBag object
     */
    public CrlBag() {
    }

    /**
     * Decode a CrlBag from an input stream
     *
     * @param   input       Encoded data stream
     * @exception   AsnException    Error in decoding
     */
    public CrlBag(DerDecode input) throws AsnException {
        // Whether the bag holds an X.509 CRL is checked only when the CRL is read.
        super(input);
    }

    /**
     * Encapsulate an X.509 CRL
     *
     * @param crl  CRL
     * @throws CRLException on error
     */
    public CrlBag(X509CRL crl) throws CRLException {
        // The implicit super() call sets the SEQUENCE tag before the CRL is stored.
        setCrl(crl);
    }

    /**
     * Retrieve the X.509 CRL object encapsulated.
     *
     * @return     The CRL or null if no CRL is available.
     * @throws CRLException if this is not an X.509 CRL.
     */
    public X509CRL getX509Crl() throws CRLException {
        if( null == myContent ) {
            return null;
        }
        // Content with any other CRL type is refused, even when it is present.
        if( !isX509Crl() ) {
            throw new CRLException("CRL type:" + myId);
        }
        // The octet string holds the DER-encoded CRL, which is parsed again on each call.
        return new X509CrlImpl(myContent.getValue());
    }

    /**
     * Determine if the object encapsulated is an X.509 CRL
     *
     * @return boolean
     */
    public boolean isX509Crl() {
        return (null != myId) && (myId.equals(Pkcs9.theX509Crl));
    }

    /**
     * Set the X.509 CRL value for this bag.
     *
     * @param crl   CRL to encapsulate
     * @throws CRLException on error
     */
    public void setCrl(X509CRL crl) throws CRLException {
        myId = Pkcs9.theX509Crl;
        // The id and content are set together, so isX509Crl() stays true for the CRL just stored.
        myContent = new AsnOctetString(crl.getEncoded());
    }

    public String toString() {
        try {
            // If the content is not an X.509 CRL or cannot be parsed, the generic "id= content"
            // form is used.
            if (null != myContent) {
                return getX509Crl().toString();
            }
        } catch (CRLException e) {
            // Ignore and fall back to the generic form
        }
        return super.toString();
    }

}
