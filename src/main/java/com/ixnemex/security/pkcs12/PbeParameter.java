/*
 * Models a PBE parameter as an ASN.1 SEQUENCE of a salt octet string followed by an
 * iteration-count integer. It is read from a DerDecode stream and written to a DerEncode stream in
 * that same order, and the Pkcs12 PBE algorithm identifiers use it as their parameter type.
 */
package com.ixnemex.security.pkcs12;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class PbeParameter extends AsnObject {

    protected AsnOctetString mySalt;
    protected AsnEnumInteger myIterations;
public PbeParameter(  ) {
    super (Asn.theTagSequence);
}
public PbeParameter( byte[] salt, int iterations ) {
    super (Asn.theTagSequence);
    // A null salt leaves mySalt null here, while setSalt always wraps its argument.
    mySalt = null == salt ? null : new AsnOctetString(salt);
    myIterations = new AsnEnumInteger(iterations);
}
public PbeParameter( DerDecode decoder ) throws AsnException {
    super (Asn.theTagSequence);
    decode( decoder );
}
@Override
public void decodeInner( DerDecode decoder ) throws AsnException {
    mySalt = new AsnOctetString( decoder );
    myIterations = new AsnEnumInteger( decoder );
}
@Override
public int encodeInner( DerEncode encoder ) throws AsnException {
    // Both fields must be set before encoding; the result is the salt length plus the iteration
    // length.
    int l = mySalt.encode(encoder);
    l += myIterations.encode(encoder);
    return l;
}
/**
 * After the no-argument constructor, an absent count reads as 0 and an absent salt as null.
 */
public int getIterations() {
    return null == myIterations ? 0 : myIterations.getInt();
}
public byte[] getSalt() {
    return null == mySalt ? null : mySalt.getValue();
}
public void setIterations( int iterations ) {
    myIterations = new AsnEnumInteger(iterations);
}
public void setSalt( byte[] salt ) {
    mySalt = new AsnOctetString(salt);
}
@Override
public String toString() {
    return mySalt + ", " + myIterations;
}
}
