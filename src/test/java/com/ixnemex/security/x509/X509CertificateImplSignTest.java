package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.util.AsnInteger;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class X509CertificateImplSignTest {

    /**
     * A software RSA key signs through X509Signed with the iD2 provider installed: the iD2
     * services are for token keys only, so the JDK signs and the JDK verifies.
     */
    @Test
    void signsWithSoftwareRsaKeyAndJdkVerifies() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        Security.addProvider(new ID2());
        try {
            X509CertificateImpl cert = new X509CertificateImpl();
            cert.setSerialNumber(new AsnInteger(7L));
            long now = System.currentTimeMillis();
            cert.setValidity(new Validity(new Date(now), new Date(now + 86400000L)));
            cert.setPublicKeyInfo(new PublicKeyInfo(kp.getPublic().getEncoded()));
            Name name = new Name("cn=Signing Test");
            cert.setIssuer(name);
            cert.setSubject(name);
            cert.sign(kp.getPrivate());

            X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
            jdk.verify(kp.getPublic());
            assertEquals("1.2.840.113549.1.1.11", jdk.getSigAlgOID());
            assertEquals(7, jdk.getSerialNumber().intValue());

            // Asked for by name, iD2 refuses a key that is not on a token.
            Signature sig = Signature.getInstance("1.2.840.113549.1.1.11", "iD2");
            assertThrows(InvalidKeyException.class, () -> sig.initSign(kp.getPrivate()));
        } finally {
            Security.removeProvider("iD2");
        }
    }
}
