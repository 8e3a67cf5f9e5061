package com.ixnemex.security.pkcs7;

import com.ixnemex.security.pkcs1.RsaEsOaepParams;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.BerEncode;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Rfc1779;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * EnvelopedData.
 */
public class EnvelopedData extends EnvelopedDataAsn {

	/** algorithm used to encrypt data */
	protected AsnObjectIdentifier myEncryptAlgorithm = Pkcs7.theDesEde3Cbc;

	/** Data encryption key (generated or decrypted) */
	protected SecretKey myKey;

	/** Either plaintext (before message is created) or decrypted message (after message is parsed) */
	protected byte[] myData;

	/**
	 * Constructor
	 */
	public EnvelopedData() {
	}

	/**
	 * Constructor for message parsing.
	 * 
	 * @param decoder where to decode from
	 * @exception AsnException when still ASN1 parsing exceptions
	 */
	public EnvelopedData(DerDecode decoder) throws AsnException {
		decode(decoder);
	}

	/**
	 * Add recipient without known key encryption algorithm (taken from the recipient certificate)
	 * 
	 * @param recipientCert recipient of the data.
	 */
	public void addRecipient(X509Certificate recipientCert)
				throws Pkcs7Exception, NoSuchProviderException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
				BadPaddingException, IllegalBlockSizeException {
		addRecipient(null, recipientCert, null);
	}

	/**
	 * Add recipient without known key encryption algorithm (taken from the recipient certificate)
	 * 
	 * @param recipientCert recipient of the data.
	 * @param provider name of the JCA security provider to use
	 */
	public void addRecipient(X509Certificate recipientCert, String provider)
				throws Pkcs7Exception, NoSuchProviderException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
				BadPaddingException, IllegalBlockSizeException {
		addRecipient(null, recipientCert, provider);
	}

	/**
	 * Add recipient with known key encryption algorithm
	 * 
	 * @param keyEncrAlg key encryption algorithm to use (null=assume from recipient cert)
	 * @param recipientCert recipient of the data.
	 * @param provider name of the JCA security provider to use
	 */
	public void addRecipient(AlgorithmId keyEncrAlg, X509Certificate recipientCert, String provider)
				throws Pkcs7Exception, NoSuchProviderException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
				BadPaddingException, IllegalBlockSizeException {
		// check state
		if (null == myData) {
			throw new Pkcs7Exception("No data to encrypt");
		}
		// get (existing) data encryption key
		if (null != myEncrypted) {
			if (null == myKey) {
				throw new InvalidKeyException("Existing key not decrypted yet");
			}
		} else {
			// generate data encryption key
			AlgorithmId alg = new AlgorithmId(myEncryptAlgorithm);
			Pkcs7Crypto crypto = Pkcs7Crypto.of(alg);
			myKey = crypto.createKey();
			Cipher c = crypto.getEncryptCipher(alg, myKey, null);
			byte[] encr = c.doFinal(myData);
			myEncrypted = new EncryptedContentInfo(Pkcs7.theData, alg, new AsnOctetString(encr));
		}
		RecipientInfo ri = new RecipientInfo();
		// use a different method of finding values if the certificate is one of ours,
		// so that we can decode each field.
		Name issuer;
		AsnInteger serial;
		if (recipientCert instanceof X509CertificateImpl) {
			X509CertificateImpl cert = (X509CertificateImpl) recipientCert;
			issuer = (Name)cert.getIssuerDN(); 
			serial = cert.getAsnSerialNumber();
			if (keyEncrAlg == null) {
				keyEncrAlg = cert.getPublicKeyInfo().getAlgorithmId();
			}
		} else {
			try {
				issuer = Rfc1779.toDn(recipientCert.getIssuerDN().getName());
				serial = new AsnInteger(recipientCert.getSerialNumber());
				if (keyEncrAlg == null) {
					PublicKeyInfo pki = new PublicKeyInfo(new DerDecode(recipientCert.getPublicKey().getEncoded()));
					keyEncrAlg = pki.getAlgorithmId();
				}
			} catch (AsnException e) {
				throw new Pkcs7Exception(e.getMessage(), e);
			} 
		}
		// if the RSA-OAEP algorithm is specified without parameters insert
		// explicit default parameters.
		if (Oid.theRsaEsOaep.equals(keyEncrAlg.getOid()) && keyEncrAlg.getParameter() == null) {
			keyEncrAlg = new AlgorithmId(Oid.theRsaEsOaep, new RsaEsOaepParams());
		}
		// build a recipient info block, and add it to the list
		ri.setIssuerAndSerialNumber(new IssuerAndSerialNumber(issuer, serial));
		ri.setKeyEncryptionAlgorithm(keyEncrAlg);
		byte[] encryptedKey = Pkcs7Crypto.encryptKey(myKey, keyEncrAlg, recipientCert, provider);
		ri.setEncryptedKey(new AsnOctetString(encryptedKey));
		if (null == myRecipients) {
			myRecipients = new AsnArray<RecipientInfo>(RecipientInfo.class, 0x10000011);
		}
		myRecipients.addElement(ri);
	}

	/**
	 * Decode ASN.1 object.
	 * 
	 * @param decoder where to decode from
	 * @exception AsnException when still ASN1 parsing exceptions
	 */
	@Override
	public void decode(DerDecode decoder) throws AsnException {
		decoder.getConstructed(myTag);
		// be tolerant for both
		// EnvelopedData ::= SEQUENCE {...}
		// ContentInfo ::= SEQUENCE { ContentType, Expl[0] EnvelopedData }
		if (decoder.isTag(6)) {
			AsnObjectIdentifier contentType = new AsnObjectIdentifier(decoder);
			contentType = Oid.getOid(contentType);
			if (!contentType.equals(Pkcs7.theEnvelopedData)) {
				throw new AsnException("Not EnvelopedData: " + contentType);
			}
			if (decoder.isTag(0x50000000)) {
				decodeExplicit(decoder, 0x50000000);
			}
		} else {
			decodeInner(decoder);
		}
		decoder.endOfConstructed();
	}

	/**
	 * Decrypt the message; the result is available through getData().
	 * 
	 * @param recipientCert the certificate that corresponds to the key.
	 * @param wrappingKey key wrapping key that gets the decrypted data key.
	 */
	public void decrypt(X509Certificate recipientCert, PrivateKey wrappingKey)
				throws Pkcs7Exception, NoSuchProviderException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
				BadPaddingException, IllegalBlockSizeException {
		decrypt(recipientCert, wrappingKey, null);
	}

	/**
	 * Decrypt the message; the result is available through getData().
	 * 
	 * @param recipientCert the certificate that corresponds to the key.
	 * @param wrappingKey key wrapping key that gets the decrypted data key.
	 * @param provider JCA security provider name
	 */
	public void decrypt(X509Certificate recipientCert, PrivateKey wrappingKey, String provider)
				throws Pkcs7Exception, NoSuchProviderException, NoSuchAlgorithmException,
				NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
				BadPaddingException, IllegalBlockSizeException {
		// setup and get the correct receiver
		Pkcs7Crypto crypto = Pkcs7Crypto.of(myEncrypted.getAlgorithm());
		int index = findRecipient(recipientCert);
		RecipientInfo ri = myRecipients.elementAt(index);
		// decrypt data key
		myKey = crypto.decryptKey(ri.getKeyEncryptionAlgorithm(), 
					ri.getEncryptedKey().getValue(), 
					wrappingKey, provider);
		// decrypt data
		Cipher c = crypto.getDecryptCipher(myEncrypted.getAlgorithm(), myKey, null);
		myData = c.doFinal(myEncrypted.getContent().getValue());
	}

	/**
	 * Find valid certificate.
	 * 
	 * @param keyStore a KeyStore.
	 * @return certificate for the currently parsed message (no verification) or null
	 * @exception NullPointerException when keyStore is null
	 */
	public X509Certificate findCertificate(KeyStore keyStore) throws KeyStoreException {
		String alias = findCertificateAlias(keyStore);
		if (alias != null) {
			Certificate cert = keyStore.getCertificate(alias);
			if (cert instanceof X509Certificate) {
				return (X509Certificate) cert;
			}
		}
		return null;
	}

	/**
	 * Find valid certificate alias.
	 * 
	 * @param keyStore a KeyStore.
	 * @return alias name for the certificate for the currently parsed message (no verification) or null
	 * @exception NullPointerException when keyStore is null
	 */
	public String findCertificateAlias(KeyStore keyStore) throws KeyStoreException {
		Enumeration<String> en = keyStore.aliases();
		if (null == en) {
			return null;
		}
		while (en.hasMoreElements()) {
			String alias = en.nextElement();
			if (!keyStore.isKeyEntry(alias)) {
				continue;
			}
			Certificate cert = keyStore.getCertificate(alias);
			if (!(cert instanceof X509Certificate)) {
				continue;
			}
			X509Certificate x509 = (X509Certificate) cert;
			for (RecipientInfo ri : myRecipients) {
				if (!x509.getSerialNumber().equals(ri.getIssuerAndSerialNumber().getSerialNumber().getInt())) {
					continue;
				}
				if (!ri.getIssuerAndSerialNumber().getIssuer().equals(x509.getIssuerDN())) {
					continue;
				}
				return alias;
			}
		}
		return null;
	}

	/**
	 * Search the local recipient list for the specific cerificate and return its index.
	 * 
	 * @param cert the certificate that corresponds to a recipient of the message
	 * @return the index of the recipient info in myRecipients that corresponds to the cert.
	 */
	private int findRecipient(X509Certificate cert) throws Pkcs7Exception {
		for (int i = 0; i < myRecipients.size(); i++) {
			RecipientInfo ri = myRecipients.elementAt(i);
			if (cert.getSerialNumber().equals(ri.getIssuerAndSerialNumber().getSerialNumber().getInt())) {
				if (ri.getIssuerAndSerialNumber().getIssuer().equals(cert.getIssuerDN())){
					return i;
				}
			}
		}
		throw new Pkcs7Exception(Pkcs7Exception.theNoCertificateFound);
	}

	/**
	 * Retrieve decrypted data.
	 * 
	 * @return decrypted data or null when not parsed
	 */
	public byte[] getData() {
		return myData;
	}

	/**
	 * Get complete enveloped message.
	 * Call after addRecipient() was called one or more times to complete the message.
	 * 
	 * @return PKCS#7 EnvelopedData message
	 * @exception AsnException when encoding fails
	 */
	public byte[] getEnvelopedMessage() throws AsnException {
		// wrap ourselves up in a content info block
		ContentInfo ci = new ContentInfo(Pkcs7.theEnvelopedData, this);
		ByteArrayOutputStream outp = new ByteArrayOutputStream();
		ci.encode(new BerEncode(outp));
		return outp.toByteArray();
	}

	/**
	 * Set data to be enveloped
	 * 
	 * @param data data to be enveloped
	 */
	public void setData(byte[] data) {
		myData = data;
	}

	/**
	 * Set the encryption algorithm to use (defaults to 3DES)
	 * 
	 * @param alg encryption algorithm as OID
	 */
	public void setEncryptAlgorithm(AsnObjectIdentifier alg) {
		myEncryptAlgorithm = alg;
	}
}
