package com.ixnemex.security.pkcs12;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * This class can be used to manage a vector of SafeBag-s.
 *
 * SafeContents ::= SEQUENCE OF SafeBag
 */
public class SafeContents extends AsnArray<SafeBag> {
    /**
     * Construct an empty SafeContents object
     */
    public SafeContents() {
        super(SafeBag.class, Asn.theTagSequence);
    }

    /**
     * Construct a SafeContents object from an input stream
     *
     * @param input Decoding stream
     * @exception AsnException      On decoding error
     */
    public SafeContents(DerDecode input) throws AsnException {
        super(input, SafeBag.class, Asn.theTagSequence);
    }

    /**
     * Add a SafeBag at the end of the contents.
     *
     * @param bag   SafeBag object.
     */
    public void addBag(SafeBag bag) {
        addElement(bag);
    }

    /**
     * Return the SafeBag stored at a given index.
     *
     * @param i     Index in vector
     * @return      The stored SafeBag object.
     */
    public SafeBag bagAt(int i) {
        return get(i);
    }
}
