package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.util.List;

/**
 * PKCS#7 EnvelopedData.
 * 
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *  version Version,
 *  recipientInfos RecipientInfos,
 *  encryptedContentInfo EncryptedContentInfo
 * }
 * </pre>
 */
public class EnvelopedDataAsn extends AsnObject {

	/** version, defaults to 0 */
	protected static final int theVersion = 0;

	/** version of this EnvelopedData object, defaults to 0 */
	protected AsnEnumInteger myVersion;

	/** list of all recipients */
	protected AsnArray<RecipientInfo> myRecipients;

	/** encrypted content of this EnvelopedData object */
	protected EncryptedContentInfo myEncrypted;

	/**
	 * Constructor
	 */
	public EnvelopedDataAsn() {
		super(0x10000010);
	}

	/**
	 * Constructor that directly parses from ASN.1 binary notation
	 * 
	 * @param decoder where to decode from
	 * @exception AsnException when still ASN1 parsing exceptions
	 */
	public EnvelopedDataAsn(DerDecode decoder) throws AsnException {
		super(0x10000010);
		decode(decoder);
	}

	/**
	 * Inner decode.
	 * 
	 * @param decoder where to decode from
	 * @exception AsnException when ASN1 parsing exceptions
	 */
	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		// parse inner fields
		myVersion = new AsnEnumInteger(decoder);
		if (theVersion != myVersion.getInt()) {
			throw new AsnException("Unsupported version of EnvelopedData: " + myVersion.toString());
		}
		myRecipients = new AsnArray<RecipientInfo>(decoder, RecipientInfo.class, 0x10000011);
		myEncrypted = new EncryptedContentInfo(decoder);
	}

	/**
	 * Inner encode.
	 * 
	 * @param encoder where to encode to
	 * @return number of bytes encoded
	 * @exception AsnException when still ASN1 parsing exceptions
	 */
	@Override
	public int encodeInner(DerEncode encoder) throws AsnException {
		if (null == myVersion) {
			myVersion = new AsnEnumInteger(theVersion);
		}
		// write inner fields to encoder
		int l = myVersion.encode(encoder);
		l += myRecipients.encode(encoder);
		l += myEncrypted.encode(encoder);
		return l;
	}

	/**
	 * Return EncryptedContentInfo.
	 * 
	 * @return encrypted content
	 */
	public EncryptedContentInfo getEncryptedContentInfo() {
		return myEncrypted;
	}

	/**
	 * Retrieve the number of recipients in the message
	 * 
	 * @return number of recipients
	 */
	public int getRecipientCount() {
		if (null != myRecipients) {
			return myRecipients.size();
		}
		return 0;
	}

	/**
	 * Return recipient infos.
	 * 
	 * @return recipient infos
	 */
	public List<RecipientInfo> getRecipients() {
		if (null == myRecipients) {
			myRecipients = new AsnArray<RecipientInfo>(RecipientInfo.class, 0x10000011);
		}
		return myRecipients;
	}
	/**
	 * Return version of this EnvelopedData object.
	 * 
	 * @return message version.
	 */
	public int getVersion() {
		return (null == myVersion ? theVersion : myVersion.getInt());
	}

	/**
	 * Set EncryptedContentInfo.
	 * 
	 * @param encrypted encrypted content
	 */
	public void setEncryptedContentInfo(EncryptedContentInfo encrypted) {
		myEncrypted = encrypted;
	}

	/**
	 * Set recipient infos.
	 * 
	 * @param recipients recipient infos
	 */
	public void setRecipients(List<RecipientInfo> recipients) {
		myRecipients = new AsnArray<RecipientInfo>(recipients, 0x10000011);
	}

	/**
	 * Create ASN.1 textual representation.
	 * 
	 * @return textual representation
	 */
	@Override
	public String toString() {
		String s = "Version: " + myVersion + "\n" + "Recipients: " + myRecipients + "\n" + "Encrypted: " + myEncrypted;
		return s;
	}
}
