/*
 * Parses and produces a fixed 292-byte tachograph certificate request: 164 bytes of certificate
 * content followed by a 128-byte RSA signature. The byte constructor splits the input into content
 * and signature. The content-only constructor leaves signature and encoded form null until sign
 * fills them. Both sign and verify build the same 128-byte block in formatMsg from SHA-1 hashes of
 * the content, and both use raw RSA with no padding. So the signature is the private-key operation
 * on that block, and verification compares the public-key result with a freshly built block.
 */
package se.jalrelin.security.tachograph.cert;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;

public class TachographCertificateRequest {
	private TachographCertificateContent myContent;
	private byte[] mySignature;
	private byte[] myData;
	
	
	/**
	 * Content occupies bytes 0 to 163 and the signature bytes 164 to 291.
	 */
	public static final int TOTAL_LENGTH = 164 + 128;
	
	private static final byte TBS_PREFIX = 0x4b;
	private static final byte TBS_PAD_FILL = (byte)0xbb;
	private static final byte TBS_PAD_END = (byte)0xba;
	private static final byte TBS_SUFFIX = (byte)0xbc;
	
	public TachographCertificateRequest(byte[] data) throws TachographException {
		if (data.length != TOTAL_LENGTH) throw new TachographException("Wrong length of certificate request: " + data.length);
		
		myData = new byte[TOTAL_LENGTH];
		System.arraycopy(data, 0, myData, 0, TOTAL_LENGTH);

		byte[] contentBytes = Arrays.copyOfRange(data, 0, 164);
		myContent = new TachographCertificateContent(contentBytes);
		mySignature = Arrays.copyOfRange(data, 164, TOTAL_LENGTH);
	}
	
	public TachographCertificateRequest(TachographCertificateContent content) {
		myContent = content;
	}
	
	
	
	public TachographCertificateContent getContent() {
		return myContent;
	}
	
	/**
	 * Returns the internal array without copying; for a request built from content it stays null
	 * until sign runs.
	 */
	public byte[] getEncoded() {
		return myData;
	}
	
	public PublicKey getPublicKey() {
		return myContent.getPublicKey();
	}
	
	protected byte[] formatMsg() throws NoSuchAlgorithmException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		
		byte[] contentHash = sha1.digest(myContent.getData());
		// digest resets the MessageDigest, so this second call hashes only the 20-byte content
		// hash.
		byte[] hashOfHash = sha1.digest(contentHash);
		
		// prefix, padding, pad end marker, both hashes, suffix: 128 bytes in total
		byte[] msg = new byte[128];
		msg[0] = TBS_PREFIX;
		// The end index is exclusive, so the fill covers indices 1 to 85; 1 + 85 + 1 + 20 + 20 + 1
		// gives the 128 bytes.
		Arrays.fill(msg, 1, 128-42, TBS_PAD_FILL);
		msg[128-42] = TBS_PAD_END;
		System.arraycopy(contentHash, 0, msg, 128-41, 20);
		System.arraycopy(hashOfHash, 0, msg, 128-21, 20);
		msg[128-1] = TBS_SUFFIX;
		
		return msg;
	}
	
	public byte[] sign(PrivateKey issuePrivateKey) throws GeneralSecurityException, IOException {
		return sign(issuePrivateKey, null);
	}
	
	public byte[] sign(PrivateKey issuePrivateKey, String providerName) throws GeneralSecurityException, IOException {
		Cipher rsaCipher = providerName != null ? Cipher.getInstance("RSA/ECB/NoPadding", providerName) : Cipher.getInstance("RSA/ECB/NoPadding");
		rsaCipher.init(Cipher.ENCRYPT_MODE, issuePrivateKey);
		
		byte[] msg = formatMsg();
		// NoPadding with a private key in encrypt mode is the raw RSA private operation; storing
		// the result lets verify check the new signature.
		mySignature = rsaCipher.doFinal(msg);
		
		myData = new byte[TOTAL_LENGTH];
		// Rebuilds the encoded form from the current content, copying exactly 128 signature bytes
		// into the slot the layout reserves.
		System.arraycopy(myContent.getData(), 0, myData, 0, 164);
		System.arraycopy(mySignature, 0, myData, 164, 128);
		return myData;
	}
       
     public void verify() throws GeneralSecurityException {
          verify(null);
     }
     
	public void verify(String providerName) throws GeneralSecurityException {
		Cipher rsaCipher = providerName != null ? Cipher.getInstance("RSA/ECB/NoPadding", providerName) : Cipher.getInstance("RSA/ECB/NoPadding");
		// The key comes from the request's own content, so this checks the request against the key
		// it carries.
		rsaCipher.init(Cipher.DECRYPT_MODE, getPublicKey());
		
		// Needs a signature from the parsing constructor or an earlier sign call.
		byte[] recovered = rsaCipher.doFinal(mySignature);
		
		byte[] msg = formatMsg();
		// Any difference, including a length difference, throws SignatureException instead of
		// returning false.
		if (!Arrays.equals(recovered, msg)) throw new SignatureException("Signature verification failure");
	}
       

	@Override
	public String toString() {
		return myContent != null ? myContent.toString() : "null";
	}
}
