package com.ixnemex.security.util;

/**
 * ASN.1 INSTANCE OF class.
 */
public class AsnInstanceOf extends AsnObject {
	/**
	 * Replaced by the registered instance from Oid.getOid while decoding.
	 */
	protected AsnObjectIdentifier myOid;
	/**
	 * When null, decodeInner picks the value class from the tag it finds.
	 */
	protected Class<? extends AsnObject> myValueClass;
	protected AsnObject myValueObject;
	
	/**
	 * Creates the ASN.1 object with no value.
	 */
	public AsnInstanceOf() {
		// Asn.theTagSequence is 0x10000010: the constructed bit 0x10000000 plus 16, the SEQUENCE tag.
		super( Asn.theTagSequence );
	}
	
	/**
	 * Creates the ASN.1 object with the given value.
	 * 
	 * @param oid
	 *            The OID of the selector.
	 * @param value
	 *            The selected value.
	 */
	public AsnInstanceOf(AsnObjectIdentifier oid, AsnObject value) {
		super(Asn.theTagSequence);

		myOid = oid;
		myValueObject = value;
	}
	
	/**
	 * Creates the ASN.1 object by reading it from a stream.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @param valueClass
	 *            The class to instantiate for the value of the INSTANCE OF.
	 * @throws AsnException
	 *             The ASN.1 tag of the object does not match or there is a
	 *             stream-error.
	 */
	public AsnInstanceOf( DerDecode decoder, Class<? extends AsnObject> valueClass ) throws AsnException {
		super( Asn.theTagSequence );

		myValueClass = valueClass;
		decode( decoder );
	}
	
	/**
	 * Creates a new INSTANCE OF to be used only with decode().
	 * 
	 * @param valueClass
	 *            The class to instantiate for the value of the INSTANCE OF.
	 */
	public AsnInstanceOf(Class<? extends AsnObject> valueClass) {
		super(Asn.theTagSequence);
		
		myValueClass = valueClass;
	}
	
	/**
	 * Decodes the OID and the value of the INSTANCE OF. If no value class is
	 * set, the value class is chosen from the tag of the encoded value.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		// Looking up the known OID makes its name and syntax available.
		myOid = new AsnObjectIdentifier(decoder);
		myOid = Oid.getOid(myOid);
		if (null == myValueClass) {
			// 1342177280 is 0x50000000 and includes the constructed bit. The value's own tag is
			// read inside this wrapper, and AsnAny is used for unknown tags.
			decoder.getConstructed(1342177280);
			
			myValueObject = AsnObject.newInstance(decoder.tag());
			myValueObject.decode(decoder);
			decoder.endOfConstructed();
			
			return;
		}
		
		try {
			// Needs an accessible no-argument constructor. Only the exception text is kept.
			myValueObject = myValueClass.newInstance();
		} catch (Exception e) {
			throw new AsnException(e.toString());
		}
		// This is the same wrapper tag that encodeInner writes, so encoding and decoding match.
		myValueObject.decodeExplicit( decoder, 1342177280 );
	}
	
	/**
	 * Encodes the DER object value into the given encoder.
	 * 
	 * @param encoder
	 *            The DER encoder to write to.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	@Override
	public int encodeInner( DerEncode encoder ) throws AsnException {
		// Both myOid and myValueObject must be set. The result is the sum of both encoded lengths.
		int i = myOid.encode( encoder );
		i += myValueObject.encodeExplicit( encoder, 1342177280 );
		
		return i;
	}
	
	/**
	 * Compares another object with this INSTANCE OF object.
	 */
	@Override
	public boolean equals( Object o ) {
		if( this == o )
			return true;
		if( !(o instanceof AsnInstanceOf) )
			return false;
		
		AsnInstanceOf other = (AsnInstanceOf)o;
		// Each field matches when both sides hold the same reference (including both null) or
		// equals says so.
		if( myOid != other.myOid && ( myOid == null || false == myOid.equals( other.myOid ) ) )
			return false;
		if( myValueObject != other.myValueObject && ( myValueObject == null || false == myValueObject.equals( other.myValueObject ) ) )
			return false;
		
		return true;
	}
	
	/**
	 * Gets the INSTANCE OF's OID.
	 */
	public AsnObjectIdentifier getOid() {
		return (myOid);
	}
	
	/**
	 * Gets the INSTANCE OF's value.
	 */
	public AsnObject getValueObject() {
		return (myValueObject);
	}
	
	/**
	 * Sets the INSTANCE OF's OID.
	 */
	public void setOid( AsnObjectIdentifier oid ) {
		myOid = oid;
	}
	
	/**
	 * Sets the INSTANCE OF's value.
	 */
	public void setValueObject( AsnObject value ) {
		myValueObject = value;
	}
	
	/**
	 * Converts the object to a string in the short notation.
	 * 
	 * @return The short notation as string.
	 */
	@Override
	public String toString() {
		// A null field appears as "null"; the OID appears by its name.
		return myOid + "=" + myValueObject;
	}
}
