/*
 * Formats an X.509 certificate, given as an X509Certificate or as encoded bytes. The output is the
 * subject, then in parentheses the issuer, the serial number in hex and the hex SHA-1 digest of
 * the encoding. Bytes are decoded through the "iD2X509" provider, which the static block installs
 * when the class loads. A static flag shared by all instances can drop the subject.
 */
package com.ixnemex.text.format;

import com.ixnemex.security.x509.provider.ID2X509;
import com.ixnemex.util.conv.HexConv;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a X.509 certificate from either a byte[] or a X509Certificate and converts to an output
 * string or StringBuffer.
 */
public class CertificateFormat extends Format {
	static {
		ID2X509.install();
	}

	/**
	 * When true, the subject DN is omitted, so output starts with " (" and the issuer; the setting
	 * applies to every instance at once.
	 */
	private static boolean hidePersonalDataInLogs = false;

	public static void setHidePersonalDataInLogs(boolean hidePersonalDataInLogs) {
		CertificateFormat.hidePersonalDataInLogs = hidePersonalDataInLogs;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		try {
			X509Certificate c = null;

			if (obj instanceof X509Certificate)
				c = (X509Certificate)obj;
			else if (obj instanceof byte[]) {
				try {
					c = (X509Certificate)(CertificateFactory.getInstance("X509", "iD2X509")).generateCertificate(new ByteArrayInputStream(
							(byte[])obj));
				} catch (CertificateEncodingException | NoSuchProviderException e) {

				}
			}
			else
				throw new IllegalArgumentException("Argument must be X509Certificate or byte[]");
			if (!hidePersonalDataInLogs)
				toAppendTo.append(c.getSubjectDN());
			toAppendTo.append(" (");
			toAppendTo.append(c.getIssuerDN());
			toAppendTo.append(", serial=");
			// BigInteger.toByteArray gives a two's-complement big-endian encoding, so a positive
			// serial with its top bit set gains a leading zero byte.
			toAppendTo.append(HexConv.toHexString(c.getSerialNumber().toByteArray()));
			toAppendTo.append(", SHA-1=");

			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte certHash[] = md.digest(c.getEncoded());
			toAppendTo.append(HexConv.toHexString(certHash));

			toAppendTo.append(")");
			return toAppendTo;
		}
		catch (CertificateException e) {
			// A decoding failure returns a new buffer rather than toAppendTo, holding "<not a
			// cert>" followed by the input in hex when bytes were given.
			return new StringBuffer("<not a cert>" + (obj instanceof byte[] ? HexConv.toHexString((byte[])obj) : ""));
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public static Format getInstance(String spec) {
		return new CertificateFormat();
	}

	@Override
	public Object parseObject(String source, ParsePosition status) {
		return null;
	}
}
