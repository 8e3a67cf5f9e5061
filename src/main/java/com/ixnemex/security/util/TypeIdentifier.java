package com.ixnemex.security.util;

/**
 * Holder for universal ASN.1 syntax data type and/or tag (for context-specific and application set tags)<br>
 * Contains an ASN.1 syntax, a tag and flags specifying whether the represented type is optional or is a single instance of its kind.
 **/
public class TypeIdentifier {
    /**
     * May be null. In that case newInstance(DerDecode) accepts only an absent value (decoder tag
     * 0) or a NULL (tag 5), and rejects anything else.
     */
    protected Class<? extends AsnObject> mySyntax;
    protected int myTag = 0;
    protected boolean myOptional = false;
    protected boolean mySingleValue = false;

    /**
     * Creates a new instance of the class TypeIdentifier
     **/
    public TypeIdentifier(Class<? extends AsnObject> syntax) {
        mySyntax = syntax;
    }

    /**
     * Creates a new instance of the class TypeIdentifier
     **/
    public TypeIdentifier(Class<? extends AsnObject> syntax, int tag, boolean optional) {
        mySyntax = syntax;
        myTag = tag;
        myOptional = optional;
    }

    /**
     * Creates a new instance of the class TypeIdentifier
     **/
    public TypeIdentifier(Class<? extends AsnObject> syntax, boolean singleValue) {
        // Leaves myTag at 0 and myOptional false. A zero tag means the syntax class decodes under
        // its own tag.
        mySyntax = syntax;
        mySingleValue = singleValue;
    }

    /**
     * Returns if the ASN.1 syntax and/or tag is Optional
     * Returns
     *     true if Optional, else False
     * Throws
     *     None
     **/
    public boolean isOptional() {
        return myOptional;
    }

    /**
     * Returns if the ASN.1 syntax and/or tag is Single-valued
     * Returns
     *     true if a single kind instance, else False
     * Throws
     *     None
     **/
    public boolean isSingleValue() {
        return mySingleValue;
    }

    /**
     * Creates an instance of the AsnObject constituent identified by this TypeIdentifier
     * Returns the newly allocated AsnObject
     * Throws
     *     AsnException Unable to allocate new instance
     **/
    public AsnObject newInstance() throws AsnException {
        // A plain AsnObject is built with the stored tag, because the class alone names no type.
        // Subclasses use their no-argument constructor, and myTag is ignored here.
        if (AsnObject.class == syntax()) {
            return new AsnObject(tag());
        }

        try {
            return syntax().newInstance();
        } catch (InstantiationException e) {
            throw new AsnException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new AsnException(e.getMessage(), e);
        }
    }

    /**
     * Creates an instance of the next AsnObject constituent by this DerDecode
     * Returns
     *     the newly allocated AsnObject, or null if no data is present and none is required
     * Throws
     *     AsnException Unable to allocate new instance
     **/
    public AsnObject newInstance(DerDecode decoder) throws AsnException {
        int dataTag = decoder.tag();

        // A decoder tag of 0 is treated as "no further element". The result is null when nothing
        // is required; otherwise decoding fails.
        if (0 == dataTag) {
            // tag 5 is the ASN.1 NULL tag
            if (null == mySyntax || myOptional || mySyntax == AsnNullObject.class ||
                    (mySyntax == AsnObject.class && myTag == Asn.theTagNull)) {
                return null;
            }
            throw new AsnException("Type identified by oid expected");
        }

        AsnObject answer;

        // With no syntax, only a NULL element may follow. Any other tag is an error.
        if (null == mySyntax) {
            if (dataTag != Asn.theTagNull) {
                throw new AsnException("No type identified by oid expected");
            }
            answer = new AsnNullObject();
            answer.decode(decoder);
        } else {
            if (AsnObject.class == mySyntax) {
                answer = new AsnObject(myTag);
                answer.decode(decoder);
            } else {
                try {
                    answer = mySyntax.newInstance();
                } catch (Exception e) {
                    throw new AsnException("Type instantiation error: " + e.getMessage());
                }
                // A nonzero myTag is passed to decodeEx. 0 is the default from the field
                // initializer, so plain decode is used.
                if (0 != myTag) {
                    answer.decodeEx(decoder, myTag);
                } else {
                    answer.decode(decoder);
                }
            }
        }

        return answer;
    }

    /**
     * Sets the ASN.1 syntax and/or tag to be Optional
     * Returns
     *     None
     * Throws
     *     None
     **/
    public void setOptional() {
        myOptional = true;
    }

    /**
     * Sets the ASN.1 syntax and/or tag to be a Single-valued
     * Returns
     *     None
     * Throws
     *     None
     **/
    public void setSingleValue() {
        mySingleValue = true;
    }

    /**
     * Sets the asn1 tag
     * Returns
     *     None
     * Throws
     *     None
     **/
    public void setTag(int tag) {
        myTag = tag;
    }

    /**
     * Returns the ASN.1 syntax
     * Returns
     *     the asn1 syntax class
     * Throws
     *     None
     **/
    public Class<? extends AsnObject> syntax() {
        return mySyntax;
    }

    /**
     * Returns the ASN.1 tag
     * Returns
     *     the asn1 tag
     * Throws
     *     None
     **/
    public int tag() {
        return myTag;
    }

    /**
     * Returns the string representation of this ASN1 syntax
     * Returns
     *     the string representation of ASN1 syntax
     * Throws
     *     None
     **/
    @Override
    public String toString() {
        String s = "Class " + mySyntax + ", tag " + myTag + ", optional " + myOptional +
                ", singleValue " + mySingleValue;

        return s;
    }

}
