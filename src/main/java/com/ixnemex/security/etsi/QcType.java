/*
 * Represents the QcType statement content as a SEQUENCE OF object identifiers, such as the esign,
 * eseal and web QC type constants. The constructors give an empty list, decode a standalone
 * encoding, wrap an array of identifiers, or read from a decoder that is already placed inside an
 * enclosing structure.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

public class QcType extends AsnArray<AsnObjectIdentifier> {
	
	public QcType() {
		super(AsnObjectIdentifier.class, Asn.theTagSequence);
	}

	public QcType(byte[] encoded) throws AsnException {
		super(AsnObjectIdentifier.class, Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	public QcType(AsnObjectIdentifier[] qcTypeIds) {
		super(qcTypeIds, Asn.theTagSequence);
	}

    public QcType(DerDecode decoder) throws AsnException {
        super(AsnObjectIdentifier.class, Asn.theTagSequence);
        decode(decoder);
    }
}
