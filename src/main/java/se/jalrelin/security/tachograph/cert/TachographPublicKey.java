/*
 * Builds an RSA public key and its 8-byte CHR from one of three byte layouts, chosen by length
 * alone: a 144-byte public key distribution, a certificate content block, or a full certificate
 * request. The distribution is parsed here. The other two are handed to
 * TachographCertificateContent, directly or through TachographCertificateRequest.
 */
package se.jalrelin.security.tachograph.cert;

import com.ixnemex.security.x509.RsaPublicKeyX509;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;

public class TachographPublicKey {
	private final byte[] chr;
	private final PublicKey key;
	
	private final static int N_LENGTH = 128;
	private final static int E_LENGTH =   8;
	/**
	 * An 8-byte CHR, a 128-byte modulus and an 8-byte exponent give 144 bytes.
	 */
	public  final static int PUBLIC_KEY_DISTRIBUTION_LENGTH = 8 + N_LENGTH + E_LENGTH;
	
	public TachographPublicKey(byte[] data) throws TachographException {
		if (data.length == PUBLIC_KEY_DISTRIBUTION_LENGTH) {
			this.chr = Arrays.copyOfRange(data, 0, 8);
			int offs = 8;
			byte[] n = Arrays.copyOfRange(data, offs, offs + N_LENGTH);
			offs += N_LENGTH;
			byte[] e = Arrays.copyOfRange(data, offs, offs + E_LENGTH);
			// Signum 1 reads both fields as unsigned, so a modulus with its top bit set stays
			// positive.
			key = new RsaPublicKeyX509(new BigInteger(1, n), new BigInteger(1, e));
		} else {
			TachographCertificateContent tcc;
			if (data.length == TachographCertificateContent.TOTAL_LENGTH) {
				tcc = new TachographCertificateContent(data);
			} else if (data.length == TachographCertificateRequest.TOTAL_LENGTH) {
				tcc = new TachographCertificateRequest(data).getContent();
			} else {
				throw new TachographException("Invalid length of public key distribution: " + data.length);
			}
			
			this.chr = tcc.getCHR();
			this.key = tcc.getPublicKey();
		}
	}
	
	
	public byte[] getCHR() {
		return chr;
	}
	
	public PublicKey getPublicKey() {
		return key;
	}
	
	
	@Override
	public String toString() {
		String s = "{ CHR=" + TachographCertificateContent.toStringCAR(chr) + 
				",\r\n key=" + key + " }";
		return s;
	}
}
