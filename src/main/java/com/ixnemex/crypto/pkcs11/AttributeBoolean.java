package com.ixnemex.crypto.pkcs11;

public class AttributeBoolean extends AttributeInteger {
    public AttributeBoolean(int type) { super(type); }
    /**
     * True is stored as 1 and false as 0. getBool treats any non-zero value as true.
     */
    public AttributeBoolean(int type, boolean data) { super(type, (data) ? 1 : 0); }

    /**Equality should be based on type and data.*/
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Any AttributeInteger of the same type and value matches, as the superclass
        // equality allows.
        if (obj instanceof AttributeInteger) {
            AttributeInteger other = (AttributeInteger) obj;
            return myType == other.myType && myInt == other.myInt;
        } else
            return false;
    }
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike.
        return (myType << 16) + myInt;
    }

    public boolean getBool() { return 0 != myInt; }
    public void setBool(boolean data) { myInt = (data) ? 1 : 0; }
    protected int size() { return -1; }
    public String toString() {
        return typeName() + '=' + ((getBool()) ? "true" : "false");
    }
}
