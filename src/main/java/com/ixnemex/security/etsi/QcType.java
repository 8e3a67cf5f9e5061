package com.ixnemex.security.etsi;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

/**
 * Content of the QcType statement: a sequence of OIDs such as theEtsiQctEsign, theEtsiQctEseal or
 * theEtsiQctWeb.
 */
public class QcType extends AsnArray<AsnObjectIdentifier> {
	
	public QcType() {
		super(AsnObjectIdentifier.class, 268435472);
	}

	public QcType(byte[] encoded) throws AsnException {
		super(AsnObjectIdentifier.class, 268435472);
		decode(new DerDecode(encoded));
	}

	public QcType(AsnObjectIdentifier[] qcTypeIds) {
		super(qcTypeIds, 268435472);
	}

    /**
     * Reads from an existing decoder rather than from a byte array.
     */
    public QcType(DerDecode decoder) throws AsnException {
        super(AsnObjectIdentifier.class, 268435472);
        decode(decoder);
    }
}
