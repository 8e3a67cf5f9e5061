/*
 * Parses distinguished-name strings and checks their printed form, covering quotes, escapes, hex
 * values, OID keywords, ';' separators and multi-valued RDNs. It also checks that the DER equals
 * what X500Principal builds from the same string, and that the name survives decoding and the
 * Rfc1779 round trip. Separate tests cover an empty last value, a registered keyword and setRdns
 * on a decoded name.
 */
package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class NameTest {

	@Test
	void parsesAndPrintsDistinguishedNamesAsTheJdkReadsThem() throws Exception {
		// Quoted values are printed back with backslash escapes, and '=' inside a value loses its
		// escape. OID. prefixes and dotted OIDs map to keywords when known. #-prefixed BER values
		// print as their decoded text, and the hex escape \41 becomes A.
		String[][] cases = { // input, our string
				{ "cn=Ann O'Neil\\, Jr.,serialNumber=1234+ou=Unit,o=Test Org,c=SE", "cn=Ann O'Neil\\, Jr.,serialNumber=1234+ou=Unit,o=Test Org,c=SE" },
				{ "CN=\"Smith, John\",O=\"A+B\",C=US", "cn=Smith\\, John,o=A\\+B,c=US" },
				{ "cn=a\\+b\\=c\\<d\\>\\;e\\\\f\\\"g", "cn=a\\+b=c\\<d\\>\\;e\\\\f\\\"g" },
				{ "OID.2.5.4.3=Foo;2.5.4.10=Bar", "cn=Foo,o=Bar" },
				{ "CN=#0C03616263, O = x ", "cn=abc,o=x" },
				{ "1.2.3.4=#1303616263,cn=\\#1,cn=\\41", "1.2.3.4=abc,cn=\\#1,cn=A" },
				{ "cn=Åsa Öberg,email=a@b.se", "cn=Åsa Öberg,email=a@b.se" } };
		for (String[] c : cases) {
			Name n = new Name(c[0]);
			assertEquals(c[1], n.toString(), c[0]);
			// The JDK parser is the reference: both encodings of the same input must compare
			// equal.
			assertEquals(new X500Principal(c[0]), new X500Principal(n.getEncoded()), c[0]);
			assertEquals(n, new Name(new X500Principal(c[0]).getEncoded()), c[0]);
			// The Rfc1779 string form must parse back to an equal Name.
			assertEquals(n, Rfc1779.toDn(Rfc1779.toString(n)), c[0]);
		}
		X500Principal p = TestPki.jdk("ee.pem").getSubjectX500Principal();
		assertEquals(p, new X500Principal(Name.toName(p).getEncoded()));
		// The most specific RDN comes first, values are separated by ", ", and the two values of
		// the multi-valued RDN are joined by a space.
		assertEquals("Ann O'Neil, Jr., 1234 Unit, Test Org, SE", Name.toName(p).toSimpleString());
		// A missing '=', an unknown keyword and an empty string must all throw AsnException.
		for (String bad : new String[] { "cn", "foo=bar", "" })
			assertThrows(AsnException.class, () -> Rfc1779.toDn(bad), bad);
	}

	@Test
	void parsesEmptyLastValueAndMixedCaseNames() throws Exception {
		// An empty value at the end of the string must still encode as the JDK encodes it.
		assertEquals(new X500Principal("cn=a,o="), new X500Principal(new Name("cn=a,o=").getEncoded()));
		// setName registers a keyword for the rest of the run, and the mixed-case keyword then
		// parses and prints as registered.
		Rfc1779.setName(new AsnObjectIdentifier("1.2.3.99"), "testAttr");
		assertEquals("testAttr=x", new Name("testAttr=x").toString());
	}

	@Test
	void decodedNameEncodesNewRdns() throws Exception {
		Name n = new Name(new Name("cn=a").getEncoded());
		// n came from DER, so getEncoded must reflect the replaced RDNs rather than the bytes it
		// was decoded from.
		n.setRdns(new Name("cn=b").getRdns());
		assertEquals(new X500Principal("cn=b"), new X500Principal(n.getEncoded()));
	}
}
