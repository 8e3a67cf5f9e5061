package com.ixnemex.security.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DER encoding.
 */
public class DerEncode {

	/**
	 * Temporary Tag and Length.
	 */
	private byte[] myEncodedTagLen = new byte[16];

	/**
	 * Output stream.
	 */
	private OutputStream myOutput;

	/**
	 * Number of current stack elements.
	 */
	private int myLevel;

	/**
	 * Work stack for nested structures.
	 */
	private OutputStream[] myOutStack;

	/**
	 * Stack for tags of nested structures.
	 */
	private int[] myTagStack;

	/**
	 * Next tag for implicit conversion, overrides the tag of the next
	 * {@code put*} or {@code encodeValue} operation.
	 */
	private int myNextTag;

	/**
	 * Fixed TimeZone GMT.
	 */
	private static final TimeZone theGMT = TimeZone.getTimeZone("GMT");

	/**
	 * Construct an object with an output stream.
	 * 
	 * @param output
	 *            Result stream.
	 */
	public DerEncode(OutputStream output) {
		myOutput = output;
	}

	/**
	 * Encode an integer with Base 128.
	 * 
	 * @param data
	 *            Buffer for encoding. May be {@code null} to calculate the
	 *            required length.
	 * @param offset
	 *            First byte of integer in {@code data}.
	 * @param intValue
	 *            The value to encode.
	 * @return Number of bytes of the encoded integer.
	 */
	protected static int encodeBase128(byte[] data, int offset, int intValue) {
		int value = intValue;
		int blen = 1;
		for (int tvalue = value; tvalue >= 0x80; tvalue >>= 7)
			blen++;
		if (null != data) {
			int i = blen - 1;
			data[offset + i] = (byte) (value & 0x7f);
			while (--i >= 0) {
				value >>= 7;
				data[offset + i] = (byte) (0x80 | (value & 0x7f));
			}
		}
		return blen;
	}

	/**
	 * Encode an integer with Base 256.
	 * 
	 * @param data
	 *            Buffer for encoding. May be {@code null} to calculate the
	 *            required length.
	 * @param offset
	 *            First byte of integer in {@code data}.
	 * @param intValue
	 *            The value to encode.
	 * @return Number of bytes of the encoded integer.
	 */
	protected static int encodeBase256(byte[] data, int offset, int intValue) {
		int value = intValue;
		int blen = 1;
		// We don't know about negative values, only positive
		for (int tvalue = value; tvalue >= 0x100; tvalue >>= 8)
			blen++;
		if (null != data)
			for (int i = blen; --i >= 0;) {
				data[offset + i] = (byte) (value & 0xff);
				value >>= 8;
			}
		return blen;
	}

	/**
	 * Encode an integer in the most economic Base 256.
	 * 
	 * @param data
	 *            Buffer for encoding. May be {@code null} to calculate the
	 *            required length.
	 * @param offset
	 *            First byte of integer in {@code data}.
	 * @param intValue
	 *            The value to encode.
	 * @return Number of bytes of the encoded integer.
	 */
	protected static int encodeInteger(byte[] data, int offset, int intValue) {
		int value = intValue;
		int blen = 1;
		for (int tvalue = value; tvalue < -0x80 || tvalue > 0x7f; tvalue >>= 8)
			blen++;
		if (null != data)
			for (int i = blen; --i >= 0;) {
				data[offset + i] = (byte) (value & 0xff);
				value >>= 8;
			}
		return blen;
	}

	/**
	 * Encode an object identifier. This form begins with a BigEndian sequence
	 * of elements: <code>OID value</code> | <code>first element * 40 + second
	 * element</code> | <code>additional elements</code>... Each element is
	 * encoded base 128 (multi-byte for numbers >= 0x80).
	 * 
	 * @param objectIdentifier
	 *            Object Identifier in dotted decimal form.
	 * @return Encoded identifier without tag and length.
	 */
	public static byte[] encodeObjectIdentifier(String objectIdentifier) {
		// First node may be 0,1,2 which is pre-calculated * 40
		if (objectIdentifier.charAt(0) < '0' || objectIdentifier.charAt(0) > '2')
			return null;
		byte[] data = new byte[objectIdentifier.length()];
		int blen = 0;
		for (int index = 1, next; index < objectIdentifier.length() && '.' == objectIdentifier.charAt(index); index = next) {
			if (0 > (next = objectIdentifier.indexOf('.', index + 1)))
				next = objectIdentifier.length();
			int value = Integer.parseInt(objectIdentifier.substring(index + 1, next));
			if (0 == blen)
				value += (objectIdentifier.charAt(0) - '0') * 40;
			blen += encodeBase128(data, blen, value);
		}
		byte[] dat = new byte[blen];
		System.arraycopy(data, 0, dat, 0, blen);
		return dat;
	}

	/**
	 * Encode a string type.
	 * 
	 * @param type
	 *            String type
	 * @param str
	 *            String to encode.
	 * @return The encoded data.
	 */
	public static byte[] encodeString(int type, String str) {
		byte[] data = null;
		int i = 0;
		switch (type) {
		case Asn.theTagIa5String:
		case Asn.theTagNumericString:
		case Asn.theTagPrintableString:
		case Asn.theTagT61String:
		case Asn.theTagVisibleString:
			// Encoded as ISO-8859-1, a superset of US-ASCII
			data = str.getBytes(StandardCharsets.ISO_8859_1);
			break;
		case Asn.theTagBmpString:
			i = 2 * str.length();
			data = new byte[i];
			for (int j = 0; j < str.length(); j++) {
				char c = str.charAt(j);
				data[2 * j] = (byte) (c / 256);
				data[2 * j + 1] = (byte) (c % 256);
			}
			break;
		case Asn.theTagUtf8String:
			data = str.getBytes(StandardCharsets.UTF_8);
			break;
		case Asn.theTagUniversalString:
			i = 4 * str.codePointCount(0, str.length());
			data = new byte[i];
			for (int j = 0, k = 0; k < str.length(); j++) {
				int c = str.codePointAt(k);
				k += Character.charCount(c);
				data[4 * j] = 0;
				data[4 * j + 1] = (byte) (c >> 16);
				data[4 * j + 2] = (byte) (c / 0x100);
				data[4 * j + 3] = (byte) (c % 0x100);
			}
			break;
		}
		return data;
	}

	/**
	 * Encode tag and length part. A length of -1 gives the indefinite form,
	 * length values up to 127 are direct one byte, larger values use the long
	 * form with a leading byte 0x80 | number of length bytes.
	 * 
	 * @param encoded
	 *            Output byte array encoded with tag, length.
	 * @param tag
	 *            Tag in ASN.1/Java CONTEXT_SPECIFIC encoding
	 *            (TCC hhhh hhhh hhhh hhhh)
	 * @param length
	 *            Constructed sub-objects: total encoded length of the object.
	 *            Otherwise: the value's length.
	 * @return Number of bytes written to {@code encoded}.
	 */
	protected static int encodeTagLen(byte encoded[], int tag, int length) {
		int len = 0;

		// If (tag-) number >=31 we use the long encoding
		if ((tag & Asn.theTagBits) >= 31) {
			// Encode Context, Primary/Constructed, Tag in TCC hhhhhhhh form
			// then encode number followed by Length
			encoded[len++] = (byte) ((tag >> Asn.theClassShift & Asn.theEncodedShiftBits) | Asn.theLowTagBits);
			len += encodeBase128(encoded, len, tag & Asn.theTagBits);
		} else
			// Encode Context, Primary/Constructed, Tag
			// TCC hhhh hhhh hhhh
			encoded[len++] = (byte) ((tag >> Asn.theClassShift & Asn.theEncodedShiftBits) | (tag & Asn.theLowTagBits));

		if (-1 == length) {
			encoded[0] |= Asn.theEncodedConstructed;
			encoded[len++] = (byte) Asn.theIndefiniteLength;
		} else if (length > Asn.theShortLength) {
			int i = encodeBase256(encoded, len + 1, length);
			encoded[len] = (byte) (Asn.theLongLengthForm | i);
			len += 1 + i;
		} else
			encoded[len++] = (byte) length;

		return len;
	}

	/**
	 * Encode a GeneralizedTime type in the format
	 * <code>yyyyMMddHHmmssZ</code>.
	 * 
	 * @param type
	 *            String type Asn.theTagGeneralizedTime or Asn.theTagUtcTime
	 * @param time
	 *            The time to encode.
	 * @return The encoded data.
	 */
	public static byte[] encodeTime(int type, Date time) {
		return encodeTime(type, time, 0);
	}

	/**
	 * Encode a GeneralizedTime or UTCTime type in the format
	 * <code>yyyyMMddHHmmssZ</code>; UTCTime omits the century.
	 * 
	 * @param type
	 *            String type Asn.theTagGeneralizedTime or Asn.theTagUtcTime
	 * @param time
	 *            The time to encode.
	 * @param precision
	 *            Number of leading characters of the pattern
	 *            {@code yyyyMMddHHmmss} to use; 0 or 14 and above use all.
	 * @return The encoded data.
	 */
	public static byte[] encodeTime(int type, Date time, int precision) {
		String format;
		if (0 < precision && precision < 14)
			format = "yyyyMMddHHmmss".substring(0, precision) + "'Z'";
		else
			format = "yyyyMMddHHmmss'Z'";
		DateFormat dateFormat;
		if (Asn.theTagUtcTime == type)
			dateFormat = new SimpleDateFormat(format.substring(2), Locale.US);
		else
			dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(theGMT);
		return dateFormat.format(time).getBytes();
	}

	/**
	 * Encode a simple value.
	 * 
	 * @param contentTag
	 *            Tag of the object as defined in {@link Asn}; a tag set by
	 *            {@link #setNextTag} overrides this value.
	 * @param length
	 *            Content length
	 * @param content
	 *            Content bytes, or Null to reserve the space. The length of
	 *            {@code content} up to {@code length} characters must
	 *            be allocated.
	 * @return Number of bytes written: tag and length, plus the content
	 *         length if content is given.
	 */
	public int encodeValue(int contentTag, int length, byte[] content) throws AsnException {

		// If a tag is provided by an implicit conversion use it
		int tag = 0 != myNextTag ? myNextTag : contentTag;
		myNextTag = 0;

		int len = encodeTagLen(myEncodedTagLen, tag, length);
		try {
			myOutput.write(myEncodedTagLen, 0, len);
			if (null != content) {
				len += length;
				myOutput.write(content, 0, length);
			}
		} catch (IOException e) {
			throw new AsnException(e.getMessage(), e);
		}
		return len;
	}

	/**
	 * Output the enclosing tag and length of a constructed object followed by
	 * its buffered content.
	 * 
	 * @return Total number of bytes written for the constructed object.
	 */
	public int endOfConstructed() throws AsnException {
		if (myLevel == 0)
			return 0;
		BufferOutput value = (BufferOutput) myOutStack[myLevel];
		int vlen = value.size();
		int tag = myTagStack[myLevel];
		myLevel--;
		myOutput = myOutStack[myLevel];
		int len = encodeValue(tag, vlen, null);
		try {
			value.writeTo(myOutput);
		} catch (IOException e) {
			throw new AsnException(e.getMessage(), e);
		}
		len += vlen;
		return len;
	}

	/**
	 * Return the current nesting level.
	 * 
	 * @return Level of constructed objects, 0 is the top level.
	 */
	public int level() {
		return myLevel;
	}

	/**
	 * Output current byte.
	 * 
	 * @param value
	 *            Next byte in the output
	 */
	public void putByte(byte value) throws AsnException {
		try {
			myOutput.write(value);
		} catch (IOException e) {
			throw new AsnException(e.getMessage(), e);
		}
	}

	/**
	 * Start to output a constructed object. The fixed tag with the sub-tag is
	 * output with the total length if {@link #endOfConstructed} is called.
	 * 
	 * @param contentTag
	 *            Tag of the object as defined in {@link Asn}; a tag set by
	 *            {@link #setNextTag} overrides this value.
	 */
	public void putConstructed(int contentTag) {
		// If a tag is provided by an implicit conversion use it
		int tag = 0 != myNextTag ? myNextTag : contentTag;
		myNextTag = 0;

		if (null == myOutStack) {
			// 32 layers should be enough for encoding any structure
			myOutStack = new OutputStream[32];
			Arrays.fill(myOutStack, null);
		}
		if (null == myTagStack) {
			// 32 layers should be enough for encoding any structure
			myTagStack = new int[32];
			Arrays.fill(myTagStack, 0);
		}
		myOutStack[myLevel] = myOutput;
		myLevel++;
		if (null == myOutStack[myLevel])
			myOutStack[myLevel] = new BufferOutput(1024);
		else
			((BufferOutput) myOutStack[myLevel]).reset();
		myOutput = myOutStack[myLevel];
		myTagStack[myLevel] = tag;
	}

	/**
	 * Output an encoded object or part of it. Empty elements should be omitted
	 * except for optional ones with implicit conversion.
	 * 
	 * @param encoded
	 *            Complete encoded object including tag and length
	 * @param offset
	 *            Beginning offset of object in {@code encoded}
	 * @param length
	 *            Total length of the object
	 * @return Object length
	 */
	public int putEncoded(byte[] encoded, int offset, int length) throws AsnException {
		try {
			myOutput.write(encoded, offset, length);
		} catch (IOException e) {
			throw new AsnException(e.getMessage(), e);
		}
		return length;
	}

	/**
	 * Set next tag for implicit conversion. At the next {@code put*}
	 * operation this tag overrides the manual one. This allows an easy
	 * implementation of implicit conversion without knowledge of the quality of
	 * the conversion.
	 * 
	 * @param nextTag
	 *            Next tag.
	 */
	public void setNextTag(int nextTag) {
		myNextTag = nextTag;
	}

	/**
	 * Encode tag, length and value into one array.
	 * 
	 * @return Byte array with tag, length, value.
	 */
	public static byte[] toByteArray(int tag, byte[] value) {
		byte[] tmp = new byte[16];
		int len = encodeTagLen(tmp, tag, value.length);
		byte[] answer = new byte[len + value.length];
		System.arraycopy(tmp, 0, answer, 0, len);
		System.arraycopy(value, 0, answer, len, value.length);
		return answer;
	}

}
