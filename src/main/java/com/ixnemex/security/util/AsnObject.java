package com.ixnemex.security.util;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents DER-encoded ASN.1 objects. It holds a byte array of the
 * value. This value is an unparsed DER-encoding. This class is often subclassed
 * to parse the DER-encoding.
 */
public class AsnObject implements AsnArrayElem {
	private static final Logger LOG = Logger.getLogger(AsnObject.class.getName());

	/** The tag. */
	protected int myTag;

	/** The length of the encoding. */
	protected int myLength;

	/** The DER-encoded value (the part without tag and length). */
	protected byte[] myValue;

	/**
	 * Creates an empty object with the given tag.
	 */
	public AsnObject(int tag) {
		// myValue stays null until it is set or decoded.
		myTag = tag;
	}

	/**
	 * Creates an object with the given tag and the given DER-encoded value.
	 */
	protected AsnObject(int tag, byte[] value) {
		myTag = tag;

		myValue = value;
	}

	/**
	 * Decodes the contents of the ASN.1 object from the given decoder. This
	 * also modifies the object accordingly.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	@Override
	public void decode(DerDecode decoder) throws AsnException {
		// Bit 0x10000000 marks a constructed tag. Primitive objects keep their content bytes in
		// myValue. Constructed objects are read between getConstructed and endOfConstructed, which
		// bound what decodeInner may consume.
		if( 0 == ( myTag & Asn.theConstructed ) ) {
			myValue = decoder.getValue( myTag );
			
			return;
		}
		
		decoder.getConstructed(myTag);
		decodeInner(decoder);
		decoder.endOfConstructed();
	}
	
	/**
	 * Decodes the contents of the ASN.1 object from the given decoder using
	 * an implicit tag. This also modifies the object accordingly.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @param implicitTag
	 *            The tag that is expected for the object. If the object is
	 *            constructed, it will be a constructed tag anyway.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public void decodeEx(DerDecode decoder, int implicitTag) throws AsnException {
		// The object's own constructed bit is kept. A SEQUENCE type 0x10000010 under implicit tag
		// 3 is therefore expected as 0x10000003.
		decoder.setNextTag(implicitTag | (myTag & Asn.theConstructed));
		
		decode(decoder);
	}
	
	/**
	 * Decodes the contents of the ASN.1 object from the given decoder. This
	 * also modifies the object accordingly.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @param explicitTag
	 *            The tag that is expected to wrap the object.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public void decodeExplicit(DerDecode decoder, int explicitTag) throws AsnException {
		// The outer tag wraps a complete encoding that carries this object's own tag.
		decoder.getConstructed(explicitTag);
		decode(decoder);
		decoder.endOfConstructed();
	}
	
	/**
	 * Decodes the contents of the object. This must be overrided by derived
	 * classes if the object is constructed.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public void decodeInner(DerDecode decoder) throws AsnException {
		// Constructed subclasses must override this; primitive objects never reach it.
		throw new AsnException("decodeInner() not overrided");
	}
	
	/**
	 * Encodes the complete DER object (including tag and length) into the given
	 * encoder.
	 * 
	 * @param encoder
	 *            The DER encoder to write to.
	 * @return The length of the encoding.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	@Override
	public int encode(DerEncode encoder) throws AsnException {
		// Set the tag and length fields.
		if (0 == (myTag & Asn.theConstructed)) {
			// A null value is written as zero-length content.
			myLength = encoder.encodeValue( myTag, null != myValue ? myValue.length : 0, myValue );
			return myLength;
		}
		encoder.putConstructed( myTag );
		encodeInner( encoder );
		// The constructed length is the one endOfConstructed reports.
		return encoder.endOfConstructed();
	}

	/**
	 * Encodes the complete DER object (including tag and length) into the given
	 * encoder using an implicit tag.
	 * 
	 * @param encoder
	 *            The DER encoder to write to.
	 * @param implicitTag
	 *            The tag to use for the object. If the object is
	 *            constructed, it will be a constructed tag anyway.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public int encodeEx(DerEncode encoder, int implicitTag) throws AsnException {
		encoder.setNextTag(implicitTag | (myTag & Asn.theConstructed));
		
		return encode(encoder);
	}
	
	/**
	 * Encodes the DER object (including tag and length) into the given encoder.
	 * 
	 * @param encoder
	 *            The DER encoder to write to.
	 * @param explicitTag
	 *            The tag that is expected to wrap the object.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public int encodeExplicit(DerEncode encoder, int explicitTag) throws AsnException {
		encoder.putConstructed( explicitTag );
		// The inner length is not needed; the wrapper's length is returned.
		encode( encoder );
		
		return encoder.endOfConstructed();
	}
	
	/**
	 * Encodes the contents of the object. This must be overrided by derived
	 * classes if the object is constructed.
	 * 
	 * @param encoder
	 *            The DER encoder to write to.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public int encodeInner(DerEncode encoder) throws AsnException {
		throw new AsnException("encodeInner() not overrided");
	}
	
	/**
	 * Compares another object with this object.
	 */
	@Override
	public boolean equals(Object other) {
		if( this == other )
			return true;
		if( !(other instanceof AsnObject) )
			return false;
		
		AsnObject otherAsn = (AsnObject)other;
		if( myTag != otherAsn.myTag )
			return false;
		// Constructed objects compare by toString, since myValue need not hold their encoding.
		if( 0 != ( myTag & Asn.theConstructed ) )
			return( toString().equals( other.toString() ) );
		
		byte[] otherValue = otherAsn.myValue;
		// This also covers two null values.
		if( myValue == otherValue )
			return true;
		if( null == myValue || null == otherValue )
			return false;
		if( myValue.length != otherValue.length )
			return false;
		for( int i = 0; i < myValue.length; ++i ) {
			if( myValue[i] != otherValue[i] )
				return false;
		}
		
		return true;
	}
	
	/**
	 * Gets the length of the encoding.
	 */
	public int getLength() {
		return (myLength);
	}
	
	/**
	 * Gets the tag of the object.
	 */
	public int getTag() {
		return (myTag);
	}

	/**
	 * Gets the DER-encoded value. This is the value of primitive objects, and
	 * the inner elements of constructed objects.
	 */
	public byte[] getValue() {
		return (myValue);
	}
	
	/**
	 * Computes the hash code of the object.
	 */
	@Override
	public int hashCode() {
		if (null == myValue)
			return (toString().hashCode());
		
		// Sum of signed bytes weighted by position: {1, 2} gives 1*1 + 2*2 = 5. Without a value,
		// the string form is hashed instead.
		int retval = 0;
		for (int i = 0; i < myValue.length; ++i)
			retval += myValue[i] * (i + 1);
		
		return (retval);
	}
	
	/**
	 * Creates an instance of the class that represents the ASN.1 type that has
	 * the given tag value. If the tag value is out of the range of the
	 * Asn.theClasses array, no class is defined for that tag or the class
	 * cannot be instantiated, AsnAny will be returned.
	 */
	@SuppressWarnings("unchecked")
	public static <V extends AsnObject> V newInstance(int tag) {
		// Asn.theClasses is indexed by tag. A failing instantiation is logged at WARNING and falls
		// back to AsnAny. The cast is unchecked, so V must fit the class registered for the tag.
		if (tag < Asn.theClasses.length && null != Asn.theClasses[tag]) {
			try {
				return (V) Asn.theClasses[tag].newInstance();
			} catch (Exception e) {
				LOG.log( Level.WARNING, "Cannot create new instance of " + Asn.theClasses[tag], e );
			}
		}
		return (V) new AsnAny();
	}
	
	/**
	 * Sets the raw value of the ASN.1 object.
	 * 
	 * @param value
	 *            The raw value.
	 */
	public void setValue(byte[] value) {
		myValue = value;
	}
	
	/**
	 * Encodes the value as a byte array.
	 * 
	 * @return The DER-encoding of the ASN.1 value as byte array.
	 * @throws AsnException
	 *             if encoding was not possible.
	 */
	public byte[] toByteArray() throws AsnException {
		// With a stored value, the tag and value are written directly. Otherwise the object is
		// fully encoded.
		if( null != myValue ) {
			return DerEncode.toByteArray( myTag, myValue );
		} else {
			ByteArrayOutputStream outp = new ByteArrayOutputStream();
			DerEncode encoder = new DerEncode(outp);
			
			encode(encoder);
			
			return (outp.toByteArray());
		}
	}
	
	/**
	 * Converts the object to a string in the short notation.
	 * 
	 * @return The short notation as string.
	 */
	@Override
	public String toString() {
		// An overriding getValue may fill myValue; the return value is not used here.
		if( null == myValue )
			getValue();
		if( null == myValue )
			return( "" );
		
		// Unparsed content is shown as '#' followed by its hex form.
		return( "#" + HexConv.toHexString( myValue ) );
	}

}
