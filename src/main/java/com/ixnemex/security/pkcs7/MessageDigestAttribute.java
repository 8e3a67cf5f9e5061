package com.ixnemex.security.pkcs7;

import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.x509.Attribute;

/**
 * X509 MessageDigestAttribute.
 * 
 * <pre>
 *  The MessageDigest attribute is defined as follows: The attribute value has ASN.1
 *  type MessageDigest:
 *       MessageDigest ::= OCTET STRING
 *               where The message-digest attribute value has ASN.1 type MessageDigest.
 *               The AttrValues field of the attribute value of the attribute, a
 *               MessageDigest value, is the message digest computed on the contents
 *               field of the data to be signed (the contents field of the
 *               encapContentInfo value in the SignedData value).
 * </pre>
 */
public class MessageDigestAttribute extends Attribute {

	/**
	 * Constructor
	 */
	public MessageDigestAttribute() {
		super(Pkcs9.theMessageDigest);
	}

	/**
	 * Retrieve the digest value.
	 * The AttrValues field of the attribute value of the attribute,
	 * a MessageDigest value, is the message digest computed on the
	 * contents field of the data to be signed (the contents field of
	 * the encapContentInfo value in the SignedData value).
	 * 
	 * @return digest value
	 */
	public AsnOctetString getDigest() {
		return (AsnOctetString) getSingleValue();
	}

	/**
	 * Set the digest value.
	 * The AttrValues field of the attribute value of the attribute,
	 * a MessageDigest value, is the message digest computed on the
	 * contents field of the data to be signed (the contents field of
	 * the encapContentInfo value in the SignedData value).
	 * 
	 * @param digest digest value
	 */
	public void setDigest(AsnOctetString digest) {
		setSingleValue(digest);
	}
}
