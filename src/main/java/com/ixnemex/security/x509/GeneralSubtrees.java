/*
 * Holds an ordered list of GeneralSubtree entries, with GeneralSubtree.class passed to the
 * AsnArray base as the element type and 0x10000010 as the tag; it can be built empty, from an
 * array, or by decoding from a reader.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * Array of GeneralSubtrees
 */
public class GeneralSubtrees extends AsnArray<GeneralSubtree> {
	/****************************************************************************
	 * Constructors
	 ***************************************************************************/

	public GeneralSubtrees() {
		super(GeneralSubtree.class, 0x10000010);
	}

	public GeneralSubtrees(GeneralSubtree[] value) {
		super(value, 0x10000010);
	}

	public GeneralSubtrees(DerDecode reader) throws AsnException {
		super(GeneralSubtree.class, 0x10000010);
		decode(reader);
	}
}
