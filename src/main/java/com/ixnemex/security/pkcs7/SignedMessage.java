package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Defines the external representation for SignedData contained within a ContentInfo */
public class SignedMessage extends ContentInfo {

	/** Creates the signed message and stores the signed data */
	public SignedMessage(SignedData data) {
		super(Pkcs7.theSignedData, data);
	}

	/** Creates the Signed Message by decoding it from a buffer */
	public SignedMessage(DerDecode decoder) throws AsnException {
		super(decoder);
	}

	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		myContentType = new AsnObjectIdentifier(decoder);
		myContentType = Oid.getOid(myContentType);
		myContent = null;
		// the content is wrapped in an explicit [0] tag
		if (decoder.isTag(1342177280)) {
			decoder.getConstructed(1342177280);
			myContent = new SignedData(decoder);
			decoder.endOfConstructed();
		}
	}
	
	/** Returns the signed contents contained in this signed data */
	public SignedData getSignedData() {
		return (SignedData)myContent;
	}
	
	/** Reads a DER encoded object */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		DerDecode decoder;
		try {
			decoder = new DerDecode(in);
			decode(decoder);
		} catch (AsnException e) {
			throw new IOException("Decoding error");
		}
	}	
	
	/** Signs the message with the given certificate and private key */
	public byte[] sign(X509Certificate signerCertificate, PrivateKey signerKey)
	throws Pkcs7Exception, CertificateException, InvalidKeyException {
		return getSignedData().sign(signerCertificate, signerKey);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		DerEncode encoder;
		try {
			encoder = new DerEncode(out);
			encode(encoder);
		} catch (AsnException e) {
			throw new IOException("Encoding error");
		}
	}
}
