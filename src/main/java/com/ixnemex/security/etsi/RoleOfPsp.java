/*
 * Models one PSD2 role as a SEQUENCE of a role OID and a role name in UTF8String. The full
 * constructor rejects null arguments, and decodeInner reads the two elements in the same order
 * that encodeInner writes them. getName unwraps the string, which requires that the instance was
 * built fully or has been decoded.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnUtf8String;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.Objects;

/**
 * RoleOfPsp
 *
 * <pre>
 * RoleOfPSP ::= SEQUENCE
 * {   roleOfPspOid     OBJECT IDENTIFIER,
 *     roleOfPspName    UTF8String }
 * </pre>
 */
public class RoleOfPsp extends AsnObject {

    private AsnObjectIdentifier oid;
    private AsnUtf8String name;

    public RoleOfPsp() {
        super(Asn.theTagSequence);
    }

    public RoleOfPsp(AsnObjectIdentifier oid, String name) {
        // Sets the outer SEQUENCE tag through the no-argument constructor before the two fields
        // are stored.
        this(); // Ensure full initialization of the object
        // Null arguments throw NullPointerException here, so both fields are present for encoding
        // and for getName.
        this.oid = Objects.requireNonNull(oid);
        this.name = new AsnUtf8String(Objects.requireNonNull(name));
    }

    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        oid = new AsnObjectIdentifier(decoder);
        name = new AsnUtf8String(decoder);
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        int l = 0;
        l += oid.encode(encoder);
        l += name.encode(encoder);
        return l;
    }

    /**
     * Returns the stored identifier object itself, which is the same instance passed to the
     * constructor or created by decoding.
     */
    public AsnObjectIdentifier getOid() {
        return oid;
    }

    public String getName() {
        return name.getString();
    }

    @Override
    public String toString() {
        return "oid=" + oid + ", name=" + name;
    }
}
