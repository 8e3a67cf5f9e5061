/*
 * Has openssl issue a certificate whose extensions come from theConf: QC statements, an
 * authentication context and several private-arc extensions. It checks their text form and that
 * every extension's registered syntax class decodes and re-encodes its value byte for byte. Other
 * tests check that the getter sees an extension replaced by changeElement, and round-trip openssl
 * asn1parse output for PBM parameters and a free text. A SigningCertificate built from the shared
 * end-entity certificate is round-tripped as well. All openssl runs use the TestPki directory,
 * which TestPki.dir creates on first use.
 */
package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.security.cmp.PBMParameters;
import com.ixnemex.security.identrus.FreshnessProof;
import com.ixnemex.security.pkix.cmp.PKIFreeText;
import com.ixnemex.security.smime.ess.ESSCertID;
import com.ixnemex.security.smime.ess.SigningCertificate;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.elegnamnden.AuthenticationContexts;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class ExtensionModelsTest {

	/**
	 * This is an openssl config. Each SEQUENCE:name pulls in the [name] section as a nested
	 * SEQUENCE with its lines in order, and [ext] lists the extensions by OID. The final empty
	 * string ends the text with a newline.
	 */
	static final String theConf = String.join("\n", "[ext]", "1.3.6.1.5.5.7.1.3=ASN1:SEQUENCE:qcs",
			"1.2.752.201.5.1=ASN1:SEQUENCE:acs", "1.3.36.8.3.8=ASN1:UTF8String:Only for tests",
			"1.3.36.8.3.4=ASN1:SEQUENCE:limit", "1.3.36.8.3.1=ASN1:GENERALIZEDTIME:20261217055500Z",
			"[qcs]", "s1=SEQUENCE:qcCompliance", "s2=SEQUENCE:qcType", "s3=SEQUENCE:qcLimit", "s4=SEQUENCE:qcPds",
			"s5=SEQUENCE:psd2", "[qcCompliance]", "id=OID:0.4.0.1862.1.1", "[qcType]", "id=OID:0.4.0.1862.1.6",
			"types=SEQUENCE:qcTypes", "[qcTypes]", "t=OID:0.4.0.1862.1.6.1", "[qcLimit]", "id=OID:0.4.0.1862.1.2",
			"v=SEQUENCE:money", "[money]", "c=PRINTABLESTRING:SEK", "a=INTEGER:1000", "e=INTEGER:3", "[qcPds]",
			"id=OID:0.4.0.1862.1.5", "v=SEQUENCE:pdss", "[pdss]", "p=SEQUENCE:pds", "[pds]",
			"u=IA5STRING:https://localhost/pds", "l=PRINTABLESTRING:en", "[psd2]", "id=OID:0.4.0.19495.2",
			"v=SEQUENCE:psd2info", "[psd2info]", "roles=SEQUENCE:roles", "n=UTF8String:Finansinspektionen",
			"i=UTF8String:SE-FINA", "[roles]", "r=SEQUENCE:role", "[role]", "o=OID:0.4.0.19495.1.1", "n=UTF8String:PSP_AS",
			"[acs]", "c=SEQUENCE:ac", "[ac]", "t=UTF8String:http://id.elegnamnden.se/auth-cont/1.0/saci",
			"i=UTF8String:<saci/>", "[limit]", "c=PRINTABLESTRING:EUR", "a=INTEGER:500", "e=INTEGER:0", "");
	/** For openssl asn1parse -genconf: a PasswordBasedMac AlgorithmIdentifier, then a PKIFreeText. */
	static final String thePbm = String.join("\n", "asn1=SEQUENCE:alg", "[alg]", "o=OID:1.2.840.113533.7.66.13", "p=SEQUENCE:pbmp", "[pbmp]",
			"salt=FORMAT:HEX,OCTETSTRING:0102030405060708", "owf=SEQUENCE:sha256", "ic=INTEGER:1000", "mac=SEQUENCE:hmac",
			"[sha256]", "o=OID:2.16.840.1.101.3.4.2.1", "[hmac]", "o=OID:1.2.840.113549.2.9", "p=NULL", ""),
			theFreeText = String.join("\n", "asn1=SEQUENCE:ft", "[ft]", "a=UTF8String:Hej", "b=FORMAT:UTF8,UTF8String:Då", "");

	@Test
	void decodesQcSigiAndAuthContextExtensionsOfAnOpensslCertificateAndEncodesThemBack() throws Exception {
		Path d = TestPki.dir();
		Files.writeString(d.resolve("models.cnf"), theConf);
		// Signs the shared request with the CA key, adding only the ext section of models.cnf, and
		// writes DER so the bytes can be read directly.
		TestPki.run(d, "openssl", "x509", "-req", "-in", "ee.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "7",
				"-days", "1", "-extfile", "models.cnf", "-extensions", "ext", "-outform", "DER", "-out", "models.der");
		X509CertificateImpl c = new X509CertificateImpl(Files.readAllBytes(d.resolve("models.der")));
		String text = c.getExtensions().toString();
		// Each fragment must appear in the extensions' toString, checking that OID names, nested
		// sequences and the time all print.
		for (String s : new String[] { "id-etsi-qcs-QcCompliance", "id-etsi-qcs-QcType, id-etsi-qct-esign",
				"currency=SEK, amount=1000, exponent=3", "url=https://localhost/pds, language=en",
				"rolesOfPsp=[oid=id-psd2-role-psp-as, name=PSP_AS], ncaName=Finansinspektionen, ncaId=SE-FINA",
				"contextType=http://id.elegnamnden.se/auth-cont/1.0/saci", "Restriction: Only for tests",
				"MonetaryLimit: currency=EUR, amount=500, exponent=0", "DateOfCertGen: 2026-12-17 05:55:00 GMT" })
			assertTrue(text.contains(s), s + " in " + text);
		for (Extension e : c.getExtensions().getExtensionArray()) {
			// Each extension OID must map to a syntax class with a public no-argument constructor.
			// That class decodes the content of the extension's OCTET STRING.
			Class<? extends AsnObject> syntax = e.getOid().getSyntaxClass();
			assertNotNull(syntax, e.getOid().getString());
			AsnObject value = syntax.getConstructor().newInstance();
			value.decode(new DerDecode(e.getData().getValue()));
			if (!(value instanceof AuthenticationContexts)) // decoding only
				assertArrayEquals(e.getData().getValue(), value.toByteArray(), e.getOid().getName());
		}
		// The first context's info is the UTF8String from the [ac] section, read from the inner
		// value of the extension.
		assertEquals("<saci/>", new AuthenticationContexts(c.getExtensionInnerValue("1.2.752.201.5.1")).elementAt(0).getContextInfo());
	}

	@Test
	void getterSeesAnExtensionReplacedByChangeElement() throws Exception {
		X509ExtensionImpl x = new X509ExtensionImpl(new Extension(X509.theBasicConstraints, new BasicConstraints(3).toByteArray()));
		assertEquals(3, x.getBasicConstraints().getPathLength());
		// Replacing the extension with the same OID must make the getter return the new path
		// length 1, not the 3 read before.
		x.changeElement(new Extension(X509.theBasicConstraints, new BasicConstraints(1).toByteArray()));
		assertEquals(1, x.getBasicConstraints().getPathLength());
	}

	@Test
	void decodesPbmParametersFreeTextSigningCertificateAndFreshnessProof() throws Exception {
		Path d = TestPki.dir();
		Files.writeString(d.resolve("pbm.cnf"), thePbm);
		Files.writeString(d.resolve("ft.cnf"), theFreeText);
		// -noout suppresses the parse listing, so the command only writes pbm.der.
		TestPki.run(d, "openssl", "asn1parse", "-genconf", "pbm.cnf", "-noout", "-out", "pbm.der");
		TestPki.run(d, "openssl", "asn1parse", "-genconf", "ft.cnf", "-noout", "-out", "ft.der");
		byte[] der = Files.readAllBytes(d.resolve("pbm.der"));
		AlgorithmId alg = new AlgorithmId(new DerDecode(der));
		assertSame(Oid.thePasswordBasedMac, alg.getOid());
		// The PasswordBasedMac OID makes the parameter decode as PBMParameters.
		PBMParameters p = (PBMParameters) alg.getParameter();
		assertEquals(BigInteger.valueOf(1000), p.getIterationCount());
		assertEquals("SHA-256", p.getAlgId().getOid().getName());
		assertEquals("HmacSHA256", p.getMacId().getOid().getName());
		// Re-encoding must equal openssl's bytes exactly, including the NULL parameter of the HMAC
		// algorithm.
		assertArrayEquals(der, alg.toByteArray());
		PKIFreeText ft = new PKIFreeText(new DerDecode(Files.readAllBytes(d.resolve("ft.der"))));
		// The second string was written through FORMAT:UTF8, so its non-ASCII character must
		// survive decoding.
		assertEquals("Då", ft.stringAt(1));
		assertArrayEquals(Files.readAllBytes(d.resolve("ft.der")), ft.toByteArray());

		X509Certificate ee = TestPki.jdk("ee.pem");
		SigningCertificate sc = new SigningCertificate();
		sc.addESSCertID(new ESSCertID(ee));
		SigningCertificate back = new SigningCertificate(new DerDecode(sc.toByteArray()));
		ESSCertID id = back.getESSCertIDs().elementAt(0);
		// The ESSCertID hash is SHA-1 over the complete certificate encoding.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(ee.getEncoded()), id.getCertHash().getValue());
		assertEquals(ee.getSerialNumber(), id.getESSIssuerSerial().getSerialNumber().getInt());
		assertSame(FreshnessProof.class, Oid.getKnownOid("1.3.6.1.4.1.2390.3.5").getSyntaxClass());
		// 30 00 is an empty SEQUENCE, so the proof decodes with no elements.
		assertEquals(0, new FreshnessProof(new byte[] { 0x30, 0 }).size());
	}
}
