/*
 * Represents the content of the QcPDS statement as a SEQUENCE OF PdsLocation, with the element
 * type and the outer tag passed to AsnArray. The constructors build an empty list, decode a
 * standalone encoding, wrap an array of locations, or read from a decoder that is already
 * positioned inside a larger structure.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * PdsLocations (content of QcPDS)
 * <pre>
 * PdsLocations ::= SEQUENCE OF PdsLocation
 * </pre>
 */
public class PdsLocations extends AsnArray<PdsLocation> {

    public PdsLocations() {
        super(PdsLocation.class, Asn.theTagSequence);
    }

    public PdsLocations(byte[] encoded) throws AsnException {
        super(PdsLocation.class, Asn.theTagSequence);
        decode(new DerDecode(encoded));
    }

    public PdsLocations(PdsLocation[] pdsLocations) {
        super(pdsLocations, Asn.theTagSequence);
    }

    /**
     * Reads from the caller's decoder rather than from a new one, so the list can be decoded in
     * place as part of an enclosing structure.
     */
    public PdsLocations(DerDecode decoder) throws AsnException {
        super(PdsLocation.class, Asn.theTagSequence);
        decode(decoder);
    }
}
