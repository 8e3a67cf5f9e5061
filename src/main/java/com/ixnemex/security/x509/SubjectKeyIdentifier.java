package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;

import java.security.cert.X509Certificate;

public class SubjectKeyIdentifier extends AsnOctetString {

    public SubjectKeyIdentifier() {
        super();
    }

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        super(keyIdentifier);
    }

    public SubjectKeyIdentifier(DerDecode decoder)
            throws AsnException {
        super(decoder);
    }
    
    /**
     * Get the SubjectKeyIdentifier extension of a certificate.
     * 
     * @param cert
     * @return the SubjectKeyIdentifier, or null if the certificate has no such extension
     * @throws AsnException 
     */
    public static SubjectKeyIdentifier from(X509Certificate cert) throws AsnException {
    	// Looks the extension up by the dotted OID string. A missing extension gives null;
    	// malformed bytes surface as AsnException from the decoder.
    	byte[] extensionValue = X509CertificateImpl.getExtensionValue(cert, X509.theSubjectKeyIdentifier.getString());
    	if (extensionValue == null) {
    		return null;
    	}
    	return new SubjectKeyIdentifier(new DerDecode(extensionValue));
    }
}
