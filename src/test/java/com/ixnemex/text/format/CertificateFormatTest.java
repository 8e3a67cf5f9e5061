/*
 * Checks how a certificate is rendered as text: through the certificate element type of
 * MessageFormat, through CertificateFormat on the raw encoding, and with personal data hidden.
 * Each form ends with the issuer, the serial and the upper-case SHA-1 of the DER encoding, which
 * is computed here.
 */
package com.ixnemex.text.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnemex.security.x509.TestPki;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CertificateFormatTest {

	@Test
	void formatsCertificatesAndTheirEncodings() throws Exception {
		X509Certificate ee = TestPki.jdk("ee.pem");
		String sha1 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(ee.getEncoded()));
		String tail = " (CN=Test CA, O=Test Org, C=SE, serial=1234567890, SHA-1=" + sha1 + ")";
		assertEquals("cert CN=\"Ann O'Neil, Jr.\", SERIALNUMBER=1234 + OU=Unit, O=Test Org, C=SE" + tail,
				MessageFormat.format("cert {0,certificate}", ee));
		// bytes are parsed by the iD2X509 factory, whose names print in its own form
		assertEquals("cn=Ann O'Neil\\, Jr.,serialNumber=1234+ou=Unit,o=Test Org,c=SE (cn=Test CA,o=Test Org,c=SE, serial=1234567890, SHA-1=" + sha1 + ")",
				new CertificateFormat().format(ee.getEncoded()));
		// Bytes that do not parse as a certificate print as a marker followed by their hex.
		assertEquals("<not a cert>0102", new CertificateFormat().format(new byte[] { 1, 2 }));
		// The flag is static and shared, so finally resets it; while it is set, only the issuer
		// part remains.
		CertificateFormat.setHidePersonalDataInLogs(true);
		try {
			assertEquals(tail, new CertificateFormat().format(ee));
		} finally {
			CertificateFormat.setHidePersonalDataInLogs(false);
		}
	}
}
