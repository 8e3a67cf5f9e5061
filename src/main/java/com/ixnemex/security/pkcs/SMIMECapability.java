package com.ixnemex.security.pkcs;

import com.ixnemex.security.pkcs7.Pkcs7;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

/**
 * ASN.1 definition: SMIMECapability ::= SEQUENCE { capabilityID OBJECT
 * IDENTIFIER, parameters OPTIONAL ANY DEFINED BY capabilityID }
 */
public class SMIMECapability extends AsnObject {

	protected AsnObjectIdentifier myCapability;
	protected AsnObject myParameter;

	/**
	 * These local entries take precedence over the global table, so RC2-CBC and RC4 parameters
	 * decode as an AsnInteger.
	 */
	protected final static AsnObjectIdentifier[] theLocalOids = {
	new AsnObjectIdentifier(Pkcs7.theRc2Cbc.getString(),
	Pkcs7.theRc2Cbc.getName(), AsnInteger.class),
	new AsnObjectIdentifier(Pkcs7.theRc4.getString(),
	Pkcs7.theRc4.getName(), AsnInteger.class)};
	protected static AsnObjectIdentifier getLocalOid(AsnObjectIdentifier oid) {
		for (int i = 0; i < theLocalOids.length; i++) {
			if (theLocalOids[i].equals(oid)) {
				return theLocalOids[i];
			}
		}
		// Identifiers not in the local table are resolved through the shared Oid registry.
		return Oid.getOid(oid);
	}
	/**
	 * create an empty ASN.1 SMIMECapability.
	 */
	public SMIMECapability() {
		super(Asn.theTagSequence);
	}

	/**
	 * decode the ASN.1 SMIMECapability
	 * 
	 * @param decoder
	 *            contains the ASN.1 encoding.
	 * 
	 * @exception AsnException
	 *                an ASN.1 Error occured decoding the data.
	 */
	public void decodeInner(DerDecode decoder) throws AsnException {

		myCapability = new AsnObjectIdentifier(decoder);
		// The decoded identifier is replaced by the registered one so that getSyntaxInstance can
		// supply the matching parameter type.
		myCapability = getLocalOid(myCapability);
		// Cleared first so a reused instance does not keep parameters from a previous decode.
		myParameter = null;

		// A zero tag is taken as meaning that no parameters follow the identifier.
		if (decoder.tag() != 0) {

			myParameter = myCapability.getSyntaxInstance();
			// Identifiers with no registered syntax still decode, with their parameters held as an
			// AsnAny.
			if (myParameter == null) {
				myParameter = new AsnAny();
			}

			myParameter.decode(decoder);
		}
	}

	/**
	 * get the ASN.1 encoding.
	 * 
	 * @param encoder
	 *            to receive the encoded.
	 * 
	 * @exception AsnException
	 *                an ASN.1 Error occured encoding the data.
	 * 
	 * @return the number of bytes in the encoding.
	 */
	public int encodeInner(DerEncode encoder) throws AsnException {

		int size = 0;

		size += myCapability.encode(encoder);

		// The parameters are OPTIONAL, so a null parameter writes only the identifier.
		if (myParameter != null) {
			size += myParameter.encode(encoder);
		}

		return size;
	}

	/**
	 * get the capability.
	 */
	public AsnObjectIdentifier getCapability() {
		return myCapability;
	}

	/**
	 * set the capability ID.
	 */
	public void setCapability(AsnObjectIdentifier capability) {
		myCapability = capability;
	}

	/**
	 * get the parameter.
	 */
	public AsnObject getParameter() {
		return myParameter;
	}

	/**
	 * set the parameter.
	 */
	public void setParameter(AsnObject parameter) {
		myParameter = parameter;
	}

	/**
	 * get new parameter instance which will be used in the decoding.
	 */
	protected AsnObject getParameterInstance() {
		return myParameter;
	}

	/**
	 * construct the string representation of the object.
	 */
	public String toString() {
		String s = null;
		if (myParameter != null) {
			s = myCapability + "=" + myParameter;
		} else {
			s = myCapability.toString();
		}
		return s;
	}
}
