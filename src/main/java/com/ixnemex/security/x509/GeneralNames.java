/*
 * Holds an ordered list of GeneralName entries under tag 0x10000010, with GeneralName.class passed
 * to the AsnArray base as the element type; it can be built empty, from an array, or by decoding
 * raw bytes or a reader.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

public class GeneralNames extends AsnArray<GeneralName> {
	public GeneralNames() {
		super(GeneralName.class, 0x10000010);
	}

	public GeneralNames(byte[] raw) throws AsnException {
		super(GeneralName.class, 0x10000010);
		decode(new DerDecode(raw));
	}

	public GeneralNames(GeneralName[] name) {
		super(name, 0x10000010);
	}

	public GeneralNames(DerDecode reader) throws AsnException {
		super(GeneralName.class, 0x10000010);
		decode(reader);
	}
}
