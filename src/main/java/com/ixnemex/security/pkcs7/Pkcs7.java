package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;

/**
 * PKCS#7 constants.
 */
public class Pkcs7 {

	/** Type ID for OctetStrings (used in Algorithm parameters) */
	private static final TypeIdentifier octetString = new TypeIdentifier(AsnOctetString.class);

	/** Type ID for RC2-CBC parameters */
	private static final TypeIdentifier rc2CbcParam = new TypeIdentifier(Rc2CbcParameter.class);

	/** PKCS#7 ContentType: Data */
	public static final AsnObjectIdentifier theData = new AsnObjectIdentifier("1.2.840.113549.1.7.1", "Data", AsnOctetString.class);

	/** PKCS#7 ContentType: SignedData */
	public static final AsnObjectIdentifier theSignedData = new AsnObjectIdentifier("1.2.840.113549.1.7.2", "SignedData", SignedData.class);

	/** PKCS#7 ContentType: EnvelopedData */
	public static final AsnObjectIdentifier theEnvelopedData = new AsnObjectIdentifier("1.2.840.113549.1.7.3", "EnvelopedData", EnvelopedData.class);

	/** PKCS#7 ContentType: SignedEnvelopedData */
	public static final AsnObjectIdentifier theSignedEnvelopedData = new AsnObjectIdentifier("1.2.840.113549.1.7.4", "SignedEnvelopedData");

	/** PKCS#7 ContentType: DigestedData */
	public static final AsnObjectIdentifier theDigestedData = new AsnObjectIdentifier("1.2.840.113549.1.7.5", "DigestedData", DigestedData.class);

	/** PKCS#7 ContentType: EncryptedData */
	public static final AsnObjectIdentifier theEncryptedData = new AsnObjectIdentifier("1.2.840.113549.1.7.6", "EncryptedData", EncryptedData.class);

	/** RC2 in CBC mode */
	public static final AsnObjectIdentifier theRc2Cbc = new AsnObjectIdentifier("1.2.840.113549.3.2", "Rc2Cbc", rc2CbcParam);

	/** RC4 */
	public static final AsnObjectIdentifier theRc4 = new AsnObjectIdentifier("1.2.840.113549.3.4", "Rc4");

	/** Triple DES (EDE3) in CBC mode */
	public static final AsnObjectIdentifier theDesEde3Cbc = new AsnObjectIdentifier("1.2.840.113549.3.7", "DesEde3Cbc", octetString);

	/** DES in CBC mode */
	public static final AsnObjectIdentifier theOiwSecDesCbc = new AsnObjectIdentifier("1.3.14.3.2.7", "OiwSecDesCbc", octetString);
	
	/** AES Cbc 128-bit key */
	public static final AsnObjectIdentifier theAes128Cbc = new AsnObjectIdentifier("2.16.840.1.101.3.4.1.2", "Aes128-CBC");

	/** AES Cbc 192-bit key */
	public static final AsnObjectIdentifier theAes192Cbc = new AsnObjectIdentifier("2.16.840.1.101.3.4.1.22", "Aes192-CBC");

	/** AES Cbc 256-bit key */
	public static final AsnObjectIdentifier theAes256Cbc = new AsnObjectIdentifier("2.16.840.1.101.3.4.1.42", "Aes256-CBC");

	// register all OIDs declared above (must run after their initialization)
	static {
		Oid.addAllOidsInClass(Pkcs7.class);
	}
}
