package com.ixnemex.security.util;

import java.io.ByteArrayInputStream;

/** ASN.1 OBJECT IDENTIFIER class. */
public class AsnObjectIdentifier extends AsnObject implements Cloneable {
	/** The string representation of myValue. */
	protected String myString;

	/** The symbolic name assigned to the OID. Not used in comparison. @Null */
	protected String myName;

	/** The class representing the DER-encoded values of this OID. @Null */
	protected Class<? extends AsnObject> mySyntax;

	/** The ASN.1 type of the DER-encoded values of this OID. */
	protected TypeIdentifier myType;

	/** Constructs the AsnObjectIdentifier. */
	public AsnObjectIdentifier() {
		// Tag 6 is the ASN.1 OBJECT IDENTIFIER tag.
		super( Asn.theTagObjectIdentifier );
	}

	/** Creates the ASN.1 object by reading it from a byte array. */
	public AsnObjectIdentifier(byte[] encoded) throws AsnException {
		super( Asn.theTagObjectIdentifier );

		// The array must hold one complete encoding, including tag and length.
		decode( new DerDecode( new ByteArrayInputStream( encoded, 0, encoded.length ) ) );
	}

	/**
	 * Creates the ASN.1 object by reading it from a stream.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @throws AsnException
	 *             if there is a stream-error.
	 */
	public AsnObjectIdentifier(DerDecode decoder) throws AsnException {
		super( Asn.theTagObjectIdentifier );

		decode( decoder );
	}

	/**
	 * Creates the ASN.1 object with the given string. The OID has no name or
	 * syntax.
	 * 
	 * @param str
	 *            The OID as string.
	 */
	public AsnObjectIdentifier(String str) {
		super( Asn.theTagObjectIdentifier );

		// A null or empty string raises an unchecked RuntimeException.
		if( str == null || str.isEmpty() ) {
			throw new RuntimeException( "Object Identifier is empty or null." );
		}

		setString( str );
	}

	/**
	 * Creates the ASN.1 object with the given string and name. No ASN.1 syntax
	 * is set.
	 * 
	 * @param str
	 *            The OID as string.
	 * @param name
	 *            The symbolic name (name) of the OID.
	 */
	public AsnObjectIdentifier(String str, String name) {
		super( Asn.theTagObjectIdentifier );

		setString( str );
		myName = name;
	}

	/**
	 * Creates the ASN.1 object with the given string, name and ASN.1 type.
	 * 
	 * @param str
	 *            The OID as string.
	 * @param name
	 *            The symbolic name (name) of the OID.
	 * @param type
	 *            Type definition for values of this OID.
	 */
	public AsnObjectIdentifier(String str, String name, TypeIdentifier type) {
		super( Asn.theTagObjectIdentifier );

		setString( str );
		myName = name;
		// Also sets mySyntax from the type.
		setTypeIdentifier( type );
	}

	/**
	 * Creates the ASN.1 object with the given string, name and ASN.1 syntax.
	 * 
	 * @param str
	 *            The OID as string.
	 * @param name
	 *            The symbolic name (name) of the OID.
	 * @param syntax
	 *            DER codec for values of this OID.
	 */
	public AsnObjectIdentifier(String str, String name, Class<? extends AsnObject> syntax) {
		super( Asn.theTagObjectIdentifier );

		setString( str );
		myName = name;
		// Only the syntax is set. With a non-null name no registry lookup happens, so myType stays
		// null.
		mySyntax = syntax;
	}

	/**
	 * Compares another object with this AsnObjectIdentifier.
	 * 
	 * @param o
	 *            The other object.
	 * @return true <=> the oids are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if( this == o )
			return true;
		if( !( o instanceof AsnObjectIdentifier ) )
			return false;

		// Only the dotted strings count; name, syntax and type are ignored. A decoded OID
		// therefore equals one built from its string.
		return ( ( (AsnObjectIdentifier)o ).getString().equals( getString() ) );
	}

	/**
	 * Decodes the ASN.1 value the ObjectIdentifier points to.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @return The ASN.1 object pointed to by this OID.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public AsnObject getDefinedValue(DerDecode decoder) throws AsnException {
		TypeIdentifier typeId = getTypeIdentifier();
		AsnObject value;
		// A type identifier decodes the value itself. Otherwise the syntax class is used, and
		// without one the class registered for the next tag, or AsnAny if there is none.
		if( typeId != null ) {
			value = typeId.newInstance( decoder );
		} else {
			value = getSyntaxInstance();
			if( value == null ) {
				value = AsnObject.newInstance( decoder.tag() );
			}
			value.decode( decoder );
		}
		return value;
	}

	/**
	 * Creates an instance of the AsnObjectIdentifier from the given decoder.
	 * This will lookup all well known OIDs.
	 * 
	 * @param decoder
	 *            The DER decoder to read from.
	 * @return An instance of the AsnObjectIdentifier from the given DER
	 *         decoder.
	 * @throws AsnException
	 *             There is a stream-error.
	 */
	public static AsnObjectIdentifier getInstance(DerDecode decoder) throws AsnException {
		AsnObjectIdentifier oid = new AsnObjectIdentifier( decoder );
		// Replaces the decoded OID with the registered one, so name and syntax are filled.
		oid = Oid.getOid( oid );
		return( oid );
	}

	/**
	 * Gets the string representation of the object's value.
	 * 
	 * @return The value of the ASN.1 object as string.
	 */
	public String getString() {
		if( null == myString ) {
			// Computed once from the encoded value and then cached.
			myString = DerDecode.decodeObjectIdentifier( myValue );
		}

		return( myString );
	}

	/**
	 * Gets the name (symbolic name) of the dedicate ASN.1 object identifier.
	 * 
	 * @return The symbolic name or, if not assigned, dotted notation.
	 */
	public String getName() {
		if( null == myName ) {
			// The lookup runs only while myName is null. Name, syntax and type are copied from the
			// registered OID and replace any local ones.
			AsnObjectIdentifier known = Oid.getKnownOid( this );
			if( known != null ) {
				myName = known.myName;
				mySyntax = known.mySyntax;
				myType = known.myType;
			}
		}
		if( null == myName ) {
			// Without a registered name the dotted string becomes the name, so later calls skip
			// the lookup.
			myName = getString();
		}
		return myName;
	}

	/**
	 * Gets the syntax (value class) of the dedicate ASN.1 object identifier.
	 * 
	 * @return The syntax or null if not assigned.
	 */
	public Class<? extends AsnObject> getSyntaxClass() {
		// Fill out cached fields (done by getName)
		if( myName == null ) {
			// A null myName means the registry has not yet been consulted.
			getName();
		}
		return( mySyntax );
	}

	/**
	 * @return A new instance of the defined syntax class or null
	 *         if the syntax class is not set or instantiation was not possible.
	 */
	public AsnObject getSyntaxInstance() {
		try {
			// The type identifier wins over the syntax class. Any exception during instantiation
			// returns null.
			TypeIdentifier type = getTypeIdentifier(); // set cached fields
			if( type != null ) {
				return( type.newInstance() );
			} else {
				Class<? extends AsnObject> syntax = getSyntaxClass();
				if( syntax == null ) {
					return null;
				}
				return( syntax.newInstance() );
			}
		} catch( Exception e ) {
			return( null );
		}
	}

	/**
	 * Gets the ASN.1 type (value class) of the dedicate ASN.1 object identifier.
	 * 
	 * @return The type (resolver) or null if not assigned.
	 */
	public TypeIdentifier getTypeIdentifier() {
		// Fill out cached fields (done by getName)
		if( myName == null ) {
			getName();
		}
		return( myType );
	}

	/**
	 * Computes the hash code of the object.
	 * 
	 * @return The hash code of the object.
	 */
	@Override
	public int hashCode() {
		// Consistent with equals, which also uses only the dotted string.
		return getString().hashCode();
	}

	/**
	 * Sets the name (symbolic name) of the ASN.1 object identifier.
	 * 
	 * @param name
	 *            The name.
	 */
	public void setName(String name) {
		myName = name;
	}

	/**
	 * Sets the AsnObjectIdentifier from the given string.
	 * 
	 * @param str
	 *            The string representation of the OID.
	 */
	public void setString(String str) {
		myString = str;

		// Both fields are replaced together so getString and the encoding agree. Name, syntax and
		// type are kept.
		myValue = DerEncode.encodeObjectIdentifier( str );
	}

	/**
	 * Sets the syntax (value class) of the dedicate ASN.1 object identifier.
	 * 
	 * @param syntax
	 *            The syntax (value class).
	 */
	public void setSyntaxClass(Class<? extends AsnObject> syntax) {
		mySyntax = syntax;
		// Clears the type so getSyntaxInstance and getDefinedValue use the new class.
		myType = null;
	}

	/**
	 * Sets the type definition (resolver) of the OID.
	 * <br>If the the type definition also specifies the value class (in {@link
	 *TypeIdentifier#syntax()}, this will saved, too.
	 * @param type The type definition.
	 */
	public void setTypeIdentifier( TypeIdentifier type ) {
		myType = type;
		// A null type also clears the syntax.
		mySyntax = ( null != type ) ? type.syntax() : null;
	}

	/**
	 * Converts the object to a string in the short notation.
	 * 
	 * @return The short notation as string.
	 */
	@Override
	public String toString() {
		// May trigger the registry lookup in getName.
		return( getName() );
	}
}
