/*
 * Models the PSD2 QC statement content as a SEQUENCE of a list of PSP roles, the competent
 * authority's name and the competent authority's identifier. The full constructor and decodeInner
 * fill all three fields in the same order that encodeInner writes them. The getters read straight
 * from these fields, so they work only on an instance built by the full constructor or already
 * decoded.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnUtf8String;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.List;
import java.util.Objects;

/**
 * <pre>
 * id-etsi-psd2-qcStatement       OBJECT IDENTIFIER ::= {id-etsi-psd2 2}
 *
 * PSD2QCType ::= SEQUENCE
 * {   rolesOfPSP       SEQUENCE OF RoleOfPSP,
 *     nCAName          UTF8String,
 *     nCA Identifier   UTF8String
 * }
 *
 * RoleOfPSP ::= SEQUENCE
 * {   roleOfPspOid     OBJECT IDENTIFIER,
 *     roleOfPspName    UTF8String }
 * </pre>
 */
public class Psd2QcType extends AsnObject {

    private AsnArray<RoleOfPsp> rolesOfPsp; // SEQUENCE OF RoleOfPSP,
    private AsnUtf8String ncaName; // nCA Name
    private AsnUtf8String ncaId; // nCA Identifier

    public Psd2QcType() {
        super(Asn.theTagSequence);
    }

    public Psd2QcType(List<RoleOfPsp> rolesOfPsp, String ncaName, String ncaId) {
        // Runs the no-argument constructor so the outer SEQUENCE tag is set before the fields are
        // assigned.
        this(); // Ensure full initialization of the object
        // Any null argument fails at once with NullPointerException, which keeps all three fields
        // non-null for encoding and for the getters.
        this.rolesOfPsp = new AsnArray<>(Objects.requireNonNull(rolesOfPsp), Asn.theTagSequence);
        this.ncaName = new AsnUtf8String(Objects.requireNonNull(ncaName));
        this.ncaId = new AsnUtf8String(Objects.requireNonNull(ncaId));
    }

    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // The roles list is decoded as a SEQUENCE of RoleOfPsp from the same decoder, so its end
        // fixes where the name element begins.
        rolesOfPsp = new AsnArray<>(decoder, RoleOfPsp.class, Asn.theTagSequence);
        ncaName = new AsnUtf8String(decoder);
        ncaId = new AsnUtf8String(decoder);
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        int l = 0;
        l += rolesOfPsp.encode(encoder); // SEQUENCE OF RoleOfPSP,
        l += ncaName.encode(encoder);
        l += ncaId.encode(encoder);
        return l;
    }

    public List<RoleOfPsp> getRolesOfPsp() {
        return rolesOfPsp.getVector();
    }

    public String getNcaName() {
        return ncaName.getString();
    }

    public String getNcaId() {
        return ncaId.getString();
    }

    @Override
    public String toString() {
        // Roles are joined with "; " inside brackets, and each role prints as its oid and name.
        return "rolesOfPsp=[" + rolesOfPsp.toString("; ") + "], ncaName=" + ncaName + ", ncaId=" + ncaId;
    }
}
