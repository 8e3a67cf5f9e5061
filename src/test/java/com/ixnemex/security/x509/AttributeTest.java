/*
 * Checks that an Attribute decoded from DER, whose single value has already been read, still
 * encodes a value added afterwards, so that decoding it again shows two values.
 */
package com.ixnemex.security.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnUtf8String;
import com.ixnemex.security.util.DerDecode;

import org.junit.jupiter.api.Test;

class AttributeTest {

	@Test
	void valueAddedAfterTheSingleValueWasReadIsEncoded() throws Exception {
		byte[] der = new Attribute(new AsnObjectIdentifier("2.5.4.72"), new AsnObject[] { new AsnUtf8String("admin") }).toByteArray();
		Attribute a = new Attribute(new DerDecode(der));
		// Reading the single value first is the step under test; the value added next must not be
		// lost from the encoding.
		assertNotNull(a.getSingleValue());
		a.addValue(new AsnAny(new DerDecode(new AsnUtf8String("audit").toByteArray())));
		assertEquals(2, new Attribute(new DerDecode(a.toByteArray())).getValues().size());
	}
}
