package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.Name;

/**
 * PKCS#7 IssuerAndSerialNumber.
 * 
 * <pre>
 *    IssuerAndSerialNumber ::= SEQUENCE {
 *        issuer Name,
 *        serialNumber CertificateSerialNumber
 *    }
 * </pre>
 */
public class IssuerAndSerialNumber extends AsnObject {

	/** name of issuer */
	protected Name myIssuer;

	/** serial number */
	protected AsnInteger mySerialNumber;

	/**
	 * Constructor
	 */
	public IssuerAndSerialNumber() {
		super(0x10000010);
	}

	/**
	 * Constructor
	 * 
	 * @param decoder where to decode from
	 * @exception AsnException when still ASN1 parsing exceptions
	 */
	public IssuerAndSerialNumber(DerDecode decoder) throws AsnException {
		super(0x10000010);
		decode(decoder);
	}

	/**
	 * Constructor
	 * 
	 * @param issuer issuer of the signer's certificate
	 * @param serialNumber serial number of the signer's certificate
	 */
	public IssuerAndSerialNumber(Name issuer, AsnInteger serialNumber) {
		super(0x10000010);
		mySerialNumber = serialNumber;
		myIssuer = issuer;
	}

	/**
	 * Inner decode.
	 * 
	 * @param decoder where to decode from
	 * @exception AsnException when ASN1 parsing exceptions
	 */
	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		myIssuer = new Name(decoder);
		mySerialNumber = new AsnInteger(decoder);
	}

	/**
	 * Inner encode 
	 * 
	 * @param encoder where to encode to
	 * @return number of bytes encoded
	 * @exception AsnException when still ASN1 parsing exceptions
	 */
	@Override
	public int encodeInner(DerEncode encoder) throws AsnException {
		byte[] issuer = myIssuer.getEncoded();
		int l = encoder.putEncoded(issuer, 0, issuer.length);
		l += mySerialNumber.encode(encoder);
		return l;
	}

	/**
	 * Retrieve issuer of the signer's certificate
	 * 
	 * @return issuer.
	 */
	public Name getIssuer() {
		return myIssuer;
	}

	/**
	 * Retrieve serial number belonging to the signer's certificate
	 * 
	 * @return serial number of signer's cert.
	 */
	public AsnInteger getSerialNumber() {
		return mySerialNumber;
	}

	/**
	 * Set the issuer
	 * 
	 * @param issuer issuer of the signer's certificate
	 */
	public void setIssuer(Name issuer) {
		myIssuer = issuer;
	}

	/**
	 * Set the serial number
	 * 
	 * @param serialNumber serial number of the signer's certificate
	 */
	public void setSerialNumber(AsnInteger serialNumber) {
		mySerialNumber = serialNumber;
	}

	/**
	 * Create ASN.1 textual representation.
	 * 
	 * @return textual representation
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append(myIssuer).append(", ");
		if (mySerialNumber != null) {
			sb.append("0x").append(mySerialNumber.toString(16));
		} else {
			sb.append(mySerialNumber); 
		}
		return new String(sb);
	}
}
