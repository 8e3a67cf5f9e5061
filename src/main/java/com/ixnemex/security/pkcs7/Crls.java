package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.X509CrlImpl;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * ASN.1
 * <code>
 *     RevocationInfoChoices ::= SET OF RevocationInfoChoice
 *     RevocationInfoChoice ::= CHOICE {
 *          crl     CertificateList,
 *          other   [1] IMPLICIT OtherRevocationInfoFormat }
 * </code>
 *
 */
public class Crls extends AsnArray<X509CrlImpl> {
    /*
     * Construct, tagged [1] constructed
     */
    public Crls () {
        // [1] constructed is the same tag the decoding constructor reads.
        super (X509CrlImpl.class, 0x50000001);
    }

    /**
     * Construct from a list of X509CrlImpl
     *
     * @param list list of elements
     */
    public Crls (X509CrlImpl [] list) {
        super (list, 0x50000001);
    }


    /**
     * Add a CRL to the set
     *
     * @param crl the CRL to add
     *
     * @exception AsnException on error
     */
    public void addCrl (X509CRL crl) throws AsnException {
        // Unlike addCertificate, CRLs from other implementations are rejected rather than
        // re-parsed, so only X509CrlImpl is ever stored.
        if (! (crl instanceof X509CrlImpl)) {
            throw new AsnException ("Internal error: "
                    + "crl does not implement AsnArrayElem");
        }
        // Adding an equal CRL again leaves a single element.
        if (! contains ((X509CrlImpl) crl)) {
            addElement ((X509CrlImpl) crl);
        }
    }

    /**
     * Constructor used by decoding.
     *
     * @param code the decoder to decode from.
     *
     * @exception AsnException on error
     */
    public Crls (DerDecode code) throws AsnException {
        super (code, X509CrlImpl.class, 0x50000001);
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
            // Each CRL's own DER is written unchanged, in insertion order. The returned length is
            // the sum of the bytes written.
            for (int i = 0; i < myElems.size (); ++i) {
                X509CRL crl
                        = myElems.get (i);
                byte [] encoded = crl.getEncoded ();
                l += code.putEncoded (encoded, 0, encoded.length);
            }
        } catch (CRLException e) {
            throw new AsnException (e.getMessage ());
        }

        return l;
    }

}
