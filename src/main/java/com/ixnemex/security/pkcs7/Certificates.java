package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * ASN.1 CHOICE
 * <code>
 *     CertificateSet ::= SET OF CertificateChoices
 *     CertificateChoices ::= CHOICE {
 *          certificate Certificate,
 *          extendedCertificate[0] IMPLICIT Extended Certificate,
 *          ...,
 *          v1AttrCert [1] IMPLICIT AttributeCertificateV1,
 *          v2AttrCert [2] IMPLICIT AttributeCertificateV2,
 *          other[3] IMPLICIT OtherCertificateFormat }
 * </code>
 *
 * This type is a SET OF CertificateChoices.
 * However, only Certificate is supported.
 *
 */
public class Certificates extends AsnArray<X509CertificateImpl> {

    /**
     * Construct an empty set, tagged [0] constructed
     */
    public Certificates () {
        // The default tag is [0] constructed, the same tag the one-argument decoding constructor
        // reads, so a set built here encodes into the slot that decoding expects.
        super (X509CertificateImpl.class, 0x50000000);
    }

    /**
     * Construct an empty set
     *
     * @param tag tag to use
     */
    public Certificates (int tag) {
        super (X509CertificateImpl.class, tag);
    }

    /**
     * Construct from a list of X509CertificateImpl
     *
     * @param list list of elements
     */
    public Certificates (X509CertificateImpl [] list) {
        super (list, 0x50000000);
    }

    /**
     * Add a certificate to the set
     *
     * @param certificate certificate to add
     *
     * @throws AsnException if error encoding certificate
     */
    public void addCertificate (X509Certificate certificate)
            throws AsnException {
        // Certificates from other implementations are re-parsed from their encoding. The set
        // therefore only holds X509CertificateImpl, which the find methods rely on.
        X509CertificateImpl certimpl
                = ((certificate instanceof X509CertificateImpl)
                        ? (X509CertificateImpl) certificate
                        : null);
        if (null == certimpl) {
            try {
                byte [] encoded = certificate.getEncoded();
                certimpl = new X509CertificateImpl (encoded);
            } catch (CertificateException e) {
                // Only the message of the encoding failure is carried over, not the exception
                // itself.
                throw new AsnException (e.getMessage ());
            }
        }
        // Adding an equal certificate again leaves a single element; equality is whatever contains
        // applies to X509CertificateImpl.
        if (! contains (certimpl)) {
            addElement (certimpl);
        }
    }

    /**
     * Constructor used by decoding.
     *
     * @param code the decoder to decode from.
     *
     * @exception AsnException on error
     */
    public Certificates (DerDecode code) throws AsnException {
        super (code, X509CertificateImpl.class, 0x50000000);
    }

    /**
     * Constructor used by decoding.
     *
     * @param code the decoder to decode from.
     * @param tag the tag to decode
     *
     * @exception AsnException on error
     */
    public Certificates (DerDecode code, int tag)
            throws AsnException {
        super (code, X509CertificateImpl.class, tag);
    }

    /*
     * Encode the contents
     *
     * @param code the encoder to encode to.
     * @return the length in bytes.
     * @exception AsnException on error
     */
    @Override public int encodeInner (DerEncode code)
            throws AsnException {
        int l = 0;

        try {
            // Each certificate's own DER is written unchanged, in insertion order. The returned
            // length is the sum of the bytes written for every element.
            for (int i = 0; i < myElems.size (); ++i) {
                X509Certificate cert
                        = myElems.get (i);
                byte [] encoded = cert.getEncoded ();
                l += code.putEncoded (encoded, 0, encoded.length);
            }
        } catch (CertificateEncodingException e) {
            throw new AsnException (e.getMessage ());
        }

        return l;
    }

    /**
     * Find matching X509 Certificate
     *
     * @param issuerAndSerialNumber serial number and issuing certificate
     * authority DN
     *
     * @return the requested certificate, or null if none found
     */
    public X509Certificate findCertificate (
            IssuerAndSerialNumber issuerAndSerialNumber) {
        // The first match in insertion order wins. Returns null when the set is empty or nothing
        // matches.
        X509CertificateImpl cert = null;
        X509CertificateImpl currentCert = null;

        int size = size ();
        for (int i = 0; i < size; ++i) {
            //Try to find the certificate with the issuer dn and
            //serial number.
            currentCert = elementAt (i);
            // Both the issuer DN and the serial number must match, because a serial number is only
            // unique for a single issuer.
            if (currentCert.getIssuerDN ().equals (
                            issuerAndSerialNumber.getIssuer ())
                    && currentCert.getAsnSerialNumber ().equals (
                            issuerAndSerialNumber.getSerialNumber ())) {
                cert = currentCert;
                break;
            }
        }
        return cert;
    }

    /**
     * Find matching X509 Certificate
     *
     * @param subjectKeyIdentifier subject key identifier, typically within
     * X.509 certificate extensions
     *
     * @return the requested certificate, or null if none found
     */
    public X509Certificate findCertificate (
            AsnOctetString subjectKeyIdentifier) {
        X509CertificateImpl cert = null;
        X509CertificateImpl currentCert = null;

        int size = size ();
        for (int i = 0; i < size; ++i) {
            //Try to find the certificate with the subject key
            //identifier.
            currentCert = elementAt (i);
            // Certificates without extensions are skipped rather than failing the search.
            // subjectKeyIdentifier must be non-null, since equals is called on it.
            X509ExtensionImpl ex = currentCert.getExtensions ();
            if (ex != null
                    && subjectKeyIdentifier.equals
                            (ex.getSubjectKeyIdentifier ())) {
                cert = currentCert;
                break;
            }
        }
        return cert;
    }

}
