package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Simple utility class for handling certificate bags.
 *
 *  CertBag ::= SEQUENCE {
 *      certId      BAG-TYPE.&id ({CertTypes}),
 *      certValue   [0] EXPLICIT BAG-TYPE.&Type ({CertTypes}{@certId})
 *  }
 *
 *  BAG-TYPE ::= CLASS {
 *      &Type,
 *      &id OBJECT IDENTIFIER UNIQUE
 *  }
 *  WITH SYNTAX {&Type IDENTIFIED BY &id}
 *
 *  CertTypes BAG-TYPE ::= {x509Certificate | sdsiCertificate, ...}
 *
 */
public class CertBag extends CommonBag {
    /**
     * Construct an empty CertBag object
     */
    public CertBag() {
    }

    /**
     * Decode a CertBag from an input stream
     *
     * @param   input       Encoded data stream
     * @exception   AsnException    Error in decoding
     */
    public CertBag(DerDecode input) throws AsnException {
        // The id and content are decoded by CommonBag. Whether they hold an X.509 certificate is
        // checked only when the certificate is read.
        super(input);
    }

    /**
     * Encapsulate an X.509 certificate
     *
     * @param cert  Certificate instance
     * @throws CertificateEncodingException on error
     */
    public CertBag(X509Certificate cert) throws CertificateEncodingException {
        // The implicit super() call sets the SEQUENCE tag before the id and content are filled in.
        setCertificate(cert);
    }

    /**
     * Retrieve the X.509 certificate object encapsulated.
     *
     * @return  The certificate instance or null if no certificate is available.
     * @throws CertificateException if this is not an X.509 certificate.
     */
    public X509Certificate getX509Cert() throws CertificateException {
        // An empty bag gives null rather than an exception.
        if( null == myContent ) {
            return null;
        }
        // Content with any other certificate type is refused, even when it is present.
        if( !isX509Cert() ) {
            throw new CertificateException("Certificate type:" + myId);
        }
        // The octet string holds the DER certificate, which is parsed again on each call.
        return new X509CertificateImpl(myContent.getValue());
    }

    /**
     * Determine if the object encapsulated is an X.509 certificate
     *
     * @return  true if the encapsulated object is an X.509 certificate.
     */
    public boolean isX509Cert() {
        return (null != myId) && (myId.equals(Pkcs9.theX509Certificate));
    }

    /**
     * Set the X.509 certificate value for this bag.
     *
     * @param cert  Certificate instance
     * @throws CertificateEncodingException on error
     */
    public void setCertificate(X509Certificate cert) throws CertificateEncodingException {
        myId = Pkcs9.theX509Certificate;
        // The id and content are set together, so isX509Cert() stays true for the certificate just
        // stored.
        myContent = new AsnOctetString(cert.getEncoded());
    }

    public String toString() {
        try {
            // If the content is not an X.509 certificate or cannot be parsed, the generic "id=
            // content" form is used.
            if (null != myContent) {
                return getX509Cert().toString();
            }
        } catch (CertificateException e) {
            // Ignore and fall back to the generic form
        }
        return super.toString();
    }
}
