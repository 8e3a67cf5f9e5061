/*
 * Gives an object identifier its own type: each of the three constructors (empty, decoded from a
 * reader, or built from a code string) passes straight to AsnObjectIdentifier, and no fields or
 * behaviour are added.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

public class HoldInstruction extends AsnObjectIdentifier {
	/****************************************************************************
	 * Constructors
	 ***************************************************************************/

	public HoldInstruction() {
	}

	public HoldInstruction(DerDecode reader) throws AsnException {
		super(reader);
	}

	public HoldInstruction(String code) {
		super(code);
	}
}
