/*
 * Static helpers for keys held on a PKCS#11 token, with no shared state. They find a key pair by
 * ID and rebuild an RSA, DSA or EC public key from a token object's attributes. They also move EC
 * points between the raw uncompressed form and a DER OCTET STRING wrapper. Other helpers resolve a
 * slot from a number, token label or slot description, and strip sign bytes from BigInteger
 * encodings.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.crypto.pkcs11.SlotInfo;
import com.ixnemex.crypto.pkcs11.TokenInfo;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.DSAParameters;
import com.ixnemex.security.x509.DsaPublicKeyX509;
import com.ixnemex.security.x509.EcParameters;
import com.ixnemex.security.x509.EccPublicKeyX509;
import com.ixnemex.security.x509.RsaPublicKeyX509;
import com.ixnemex.util.conv.ByteArrayUtil;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Locale;

public class Pkcs11Util {

	/**
	 * This is the marker byte of an uncompressed EC point. The same value is also the DER tag of
	 * an OCTET STRING, and fixEcPoint depends on that overlap.
	 */
	private static final byte UN_COMPRESSED = 0x04;

	public static ObjectHandle[] findKeyPairHandles(Session s, byte[] id) throws Pkcs11Exception {
		return findKeyPairHandles(s, new Attribute(Attribute.CKA_ID, id));
	}

	/**
	 * Runs two searches on the session, each started by its own findObjectsInit. Exactly one
	 * public key and exactly one private key must carry the attribute; finding none or several of
	 * either throws. The result is ordered as public, then private.
	 */
	public static ObjectHandle[] findKeyPairHandles(Session s, Attribute idAttr) throws Pkcs11Exception {
		// CKA_CLASS = CKO_PUBLIC_KEY
		s.findObjectsInit(new Attribute[] { new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_PUBLIC_KEY), idAttr });
		ObjectHandle[] publ = s.findObjects();
		if ((publ == null) || (publ.length == 0)) {
			throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "Found no public key with "
					+ getIdStringMsg(idAttr));
		}
		if (publ.length > 1) {
			throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR,
					"Found more than one public key with " + getIdStringMsg(idAttr));
		}
		// CKA_CLASS = CKO_PRIVATE_KEY
		s.findObjectsInit(new Attribute[] { new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_PRIVATE_KEY), idAttr });
		ObjectHandle[] priv = s.findObjects();
		if ((priv == null) || (priv.length == 0)) {
			throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "Found no private key with "
					+ getIdStringMsg(idAttr));
		}
		if (priv.length > 1) {
			throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR,
					"Found more than one private key with " + getIdStringMsg(idAttr));
		}
		ObjectHandle[] handles = { publ[0], priv[0] };
		return handles;
	}

	/**
	 * CKA_ID values are shown as their bytes, and any other attribute uses its toString.
	 */
	private static String getIdStringMsg(Attribute attr) {
		int type = attr.type();
		if (type == Attribute.CKA_ID) {
			return "ID=" + ByteArrayUtil.getByteArrayAsString(attr.getValue());
		} else {
			return "attribute " + attr.toString();
		}
	}

	/**
	 * Reads CKA_KEY_TYPE first and builds the matching key. An unsupported type, or any exception
	 * while reading, returns null instead of throwing.
	 */
	public static PublicKey getPublicKeyFromHandle(ObjectHandle obj) {
		try {
			AttributeInteger keyType = new AttributeInteger(Attribute.CKA_KEY_TYPE);
			obj.getAttributeValue(new AttributeInteger[] { keyType });
			switch (keyType.getInt()) {
			case Attribute.CKK_RSA:
				return getPublicRsaKey(obj);
			case Attribute.CKK_DSA:
				return getPublicDsaKey(obj);
			case Attribute.CKK_EC:
				return getPublicEcKey(obj);
			default:
				return null;
			}
		} catch (Exception pe) {
			return null;
		}
	}

	public static RsaPublicKeyX509 getPublicRsaKey(ObjectHandle obj) throws Pkcs11Exception {
		Attribute modulus = new Attribute(Attribute.CKA_MODULUS);
		Attribute publicExponent = new Attribute(Attribute.CKA_PUBLIC_EXPONENT);
		obj.getAttributeValue(new Attribute[] { modulus, publicExponent });
		// Token attributes hold unsigned big-endian integers. Passing signum 1 keeps a set top bit
		// from being read as a negative number.
		BigInteger mod = new BigInteger(1, modulus.getValue());
		BigInteger exp = new BigInteger(1, publicExponent.getValue());
		return new RsaPublicKeyX509(mod, exp);
	}

	public static DsaPublicKeyX509 getPublicDsaKey(ObjectHandle obj) throws Pkcs11Exception {
		Attribute value = new Attribute(Attribute.CKA_VALUE);
		obj.getAttributeValue(new Attribute[] { value });
		BigInteger y = new BigInteger(1, value.getValue());
		DSAParameters params = getDsaParameters(obj);
		return new DsaPublicKeyX509(params, y);
	}

	public static DSAParameters getDsaParameters(ObjectHandle obj) throws Pkcs11Exception {
		Attribute prime = new Attribute(Attribute.CKA_PRIME);
		Attribute subPrime = new Attribute(Attribute.CKA_SUBPRIME);
		Attribute base = new Attribute(Attribute.CKA_BASE);
		obj.getAttributeValue(new Attribute[] { prime, subPrime, base });
		BigInteger p = new BigInteger(1, prime.getValue());
		BigInteger q = new BigInteger(1, subPrime.getValue());
		BigInteger g = new BigInteger(1, base.getValue());
		return new DSAParameters(p, q, g);
	}

	public static EccPublicKeyX509 getPublicEcKey(ObjectHandle obj) throws Pkcs11Exception, AsnException {
		Attribute params = new Attribute(Attribute.CKA_EC_PARAMS);
		Attribute point = new Attribute(Attribute.CKA_EC_POINT);
		obj.getAttributeValue(new Attribute[] { params, point });
		// CKA_EC_PARAMS holds DER-encoded curve parameters, which are decoded here into
		// EcParameters.
		EcParameters ecParams = new EcParameters(new DerDecode(params.getValue()));
		byte[] ecPoint = fixEcPoint(point.getValue()); // strip a DER wrapper, if any
		return new EccPublicKeyX509(ecParams, ecPoint);
	}

	/**
	 * Compare the curve specification parts but don't look at the name of the
	 * curve. (java.security.spec.ECParameterSpec.equals(...) doesn't match with
	 * same parameters but different names).
	 */
	public static boolean compareEcParameter(ECParameterSpec p1, ECParameterSpec p2) {
		// Equal specs, including the same name, match at once. Otherwise cofactor, curve,
		// generator and order are compared one by one.
		if (p1.equals(p2)) {
			return true;
		}
		if ((p1.getCofactor() == p2.getCofactor()) && (p1.getCurve().equals(p2.getCurve()))
				&& (p1.getGenerator().equals(p2.getGenerator()))
				&& (p1.getOrder().equals(p2.getOrder()))) {
			return true;
		}
		return false;
	}

	/**
	 * Encode the ECC point in uncompressed format (i.e. with leading
	 * byte marker 04).
	 * @param x The x coordinate as a byte array 
	 * @param y the y coordinate as a byte array
	 * @param keyLength the key length (in bytes). For example EC-256 should be 256 (bits) / 8 = 32 (bytes). 
	 * @return the ECC point in uncompressed format
	 */
	public static byte[] encodeUncompressed(byte[] x, byte[] y, int keyLength, boolean ecPointDer) {
		// Each coordinate is right-aligned into a slot of keyLength bytes. Shorter input is
		// zero-padded on the left, and longer input loses its leading bytes. With keyLength 32, a
		// 33-byte x that carries a sign zero is copied from index 1, a 31-byte y lands one byte
		// in, and the result is 65 bytes.
		int byteLen = keyLength;
		byte[] e = new byte[1 + 2 * byteLen];
		e[0] = UN_COMPRESSED;
		int offset = 1;
		for (byte[] b : new byte[][] { x, y }) {
			int byteDiff = b.length - byteLen;
			if (byteDiff < 0) {
				System.arraycopy(b, 0, e, offset - byteDiff, b.length);
			} else {
				System.arraycopy(b, byteDiff, e, offset, byteLen);
			}
			offset += byteLen;
		}
		if (ecPointDer) { // wrap the point in a DER OCTET STRING
			try {
				// If wrapping throws, the unwrapped point is returned.
				e = new AsnOctetString(e).toByteArray();
			} catch (AsnException ignored) {
			}
		}
		return e;
	}

	public static byte[] encodeUncompressed(ECPoint ecPoint, int keyLength, boolean ecPointDer) {
		// BigInteger.toByteArray may add a sign byte or come out shorter than keyLength, and the
		// overload above trims or pads it.
		return encodeUncompressed(ecPoint.getAffineX().toByteArray(), ecPoint.getAffineY().toByteArray(), keyLength,
				ecPointDer);
	}

	/**
	 * Fix encoded ECC point (remove wrapper).
	 */
	public static byte[] fixEcPoint(byte[] ecPoint) {
		// Unwraps only when the input starts with 0x04, decodes with a positive length, and the
		// bytes beyond that length match DerDecode's tag-and-length size. A 67-byte input of 04 41
		// followed by a 65-byte point passes and yields the inner point. Any other input,
		// including one that fails to decode, is returned unchanged.
		if ((ecPoint.length > 2) && (ecPoint[0] == UN_COMPRESSED)) {
			try {
				DerDecode der = new DerDecode(ecPoint);
				int length = der.length();
				if ((length > 0) && (ecPoint.length - length == der.lengthTagLen())) {
					return der.getValue(UN_COMPRESSED); // contents of the ASN.1 OCTET STRING wrapper
				}
			} catch (AsnException ignored) {
			}
		}
		return ecPoint;
	}

	public static int getSlot(Pkcs11 p11, String descrOrLabel) throws Pkcs11Exception {
		try {
			// A string that parses as an integer is taken as the slot number without checking
			// labels, so "1" gives slot 1.
			return Integer.parseInt(descrOrLabel);
		} catch (Exception ignore) {
		}

		// Slots have descriptions and tokens have labels.
		// They are not the same thing and they are not necessarily correlated.
		// So both are searched, token labels first, for the first one that
		// contains the given text (case-insensitive).

		String lcDesc = descrOrLabel.toLowerCase(Locale.ENGLISH);

		// A single TokenInfo is reused and refilled by get for each slot, and SlotInfo below works
		// the same way.
		TokenInfo tinfo = new TokenInfo(p11);
		int[] slots = p11.getSlots(true);
		
		for (int slot : slots) {
			tinfo.get(slot);
			if (tinfo.label().toLowerCase(Locale.ENGLISH).contains(lcDesc)) {
				return slot;
			}
		}
		
		SlotInfo sinfo = new SlotInfo(p11);
		for (int slot : slots) {
			sinfo.get(slot);
			if (sinfo.slotDescription().toLowerCase(Locale.ENGLISH).contains(lcDesc)) {
				return slot;
			}
		}

		throw new Pkcs11Exception("Slot or token not found: " + descrOrLabel);
	}
	
	/**
	 * Converts a BigInteger to a byte[] without a leading zero sign byte.
	 */
	public static byte[] toByteArray(BigInteger bi) {
		// For example, 255 encodes as 00 FF and becomes FF. Zero stays a single 00 byte, because
		// the length must exceed 1 before anything is dropped.
		byte[] ba = bi.toByteArray();
		if ((ba.length > 1) && (ba[0] == 0)) {
			ba = Arrays.copyOfRange(ba, 1, ba.length);
		}
		return ba;
	}
}
