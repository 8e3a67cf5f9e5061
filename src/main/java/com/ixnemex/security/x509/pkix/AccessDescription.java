package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.GeneralName;

/**
 * X.509 access description object. It is used by X.509 access description
 * extensions, e.g. authority information access extension.
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * AuthorityInfoAccessSyntax ::=
 *         SEQUENCE SIZE (1..MAX) OF AccessDescription
 *
 * AccessDescription ::= SEQUENCE {
 *   accessMethod          OBJECT IDENTIFIER,
 *   accessLocation        GeneralName }
 * </pre> </blockquote>
 *
 * @see         	AuthorityInfoAccess
 */
public class AccessDescription extends AsnObject {

    //---     Constructors
    /**
     * Constructs an empty object.
     */
    public AccessDescription() {
        // Both fields start null; encodeInner needs both set or it fails.
        super(Asn.theTagSequence);
    }
    
    /**
     * Constructs an object from method/location.
     * @param accessMethod      access method identifier.
     * @param accessLocation    access location identifier.
     */
    public AccessDescription(
        AsnObjectIdentifier accessMethod, GeneralName accessLocation) {
        super(Asn.theTagSequence);
        // The given objects are stored as they are, and later changes to them show up in
        // encodings.
        myAccessMethod = accessMethod;
        myAccessLocation = accessLocation;
    }
    
    /**
     * Constructs an access description object from DER decoded input.
     * @param      decoder        DER decoder.
     * @exception  AsnException   thrown if invalid data.
     */
    public AccessDescription(DerDecode decoder) throws AsnException {
        super(Asn.theTagSequence);
        decode(decoder);
    }

    //---     Public methods
    /**
     * Decodes an access description object from DER encoded data.
     * @param   decoder         DER decoder.
     * @exception   AsnException    invalid data.
     * @see         DerDecode
     * @see         DerEncode
     */
    @Override
    public void decodeInner(DerDecode decoder) throws AsnException {
        // Decodes the access method
        myAccessMethod = new AsnObjectIdentifier(decoder);

        // Decodes the access location
        myAccessLocation = new GeneralName(decoder);
    }

    /**
     * Encodes this object into the DER encoded output stream.
     * @param encoder   DER encoder.
     * @return          the number of encoded bytes
     * @exception AsnException  invalid data.
     */
    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
        // Access method must come before location, as in the grammar. Neither field has a default.
        int l = myAccessMethod.encode(encoder);
        l += myAccessLocation.encode(encoder);
        return l;
    }

    /**
     * Returns the access location identifier.
     * @return      access location identifier.
     */
    public GeneralName getAccessLocation() {
        // Returns the held object itself, not a copy.
        return myAccessLocation;
    }

    /**
     * Returns the access method identifier.
     * @return      access method identifier.
     */
    public AsnObjectIdentifier getAccessMethod() {
        return myAccessMethod;
    }

    /**
     * Sets the access location identifier.
     * @param accessLocation        access location identifier.
     */
    public void setAccessLocation(GeneralName accessLocation) {
        myAccessLocation = accessLocation;
    }

    /**
     * Sets the access method identifier.
     * @param accessMethod      access method identifier.
     */
    public void setAccessMethod(AsnObjectIdentifier accessMethod) {
        myAccessMethod = accessMethod;
    }

    /**
     * Returns the string representation of this access description object.
     * @returns     string representation of this access description object.
     */
    @Override
    public String toString() {
        // Unset fields print as "null".
        return "AccessMethod=" + myAccessMethod + ", AccessLocation=" + myAccessLocation;
    }

    // Instance vars
    /** Access method identifier. */
    protected AsnObjectIdentifier   myAccessMethod;
    /** Access location identifier. */
    protected GeneralName   myAccessLocation;
}
