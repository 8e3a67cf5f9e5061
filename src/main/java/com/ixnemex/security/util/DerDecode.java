package com.ixnemex.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DER decoding.
 */
public class DerDecode {

	/**
	 * Work stack for nested structures.
	 */
	int myStack[] = new int[32];

	/**
	 * Tag of current top element.
	 */
	int myTag;

	/**
	 * Decoded length of current top element.
	 */
	int myLength;

	/**
	 * Encoded tag and length of current top element.
	 */
	byte myEncodedTagLen[] = new byte[16];

	/**
	 * Length of tag and length of current top element.
	 */
	int myCountTagLen;

	/**
	 * Number of current stack elements.
	 */
	int myLevel;

	/**
	 * Number of bytes read from the source stream.
	 */
	int myCount;

	/**
	 * Next encoded tag is set extern for implicit conversions.
	 */
	int myNextTag;

	/**
	 * Input stream.
	 */
	InputStream myInput;

	/**
	 * Utility variables for time conversion.
	 */
	private Calendar myCalendar;
	private int[] myTimeParts;
	private byte[] myTempValue;

	/**
	 * Buffer for decode value.
	 */
	private static final int theTempValueSize = 32;

	/**
	 * Template for time conversion: century, year, month, day, hour, minute,
	 * second.
	 */
	private static final int[] theTimeParts = { 19, 0, 1, 1, 0, 0, 0 };

	/**
	 * Fixed TimeZone GMT.
	 */
	private static final TimeZone theGMT = TimeZone.getTimeZone("GMT");

	public DerDecode() {
		myStack[0] = Integer.MAX_VALUE;
	}

	/**
	 * Construct decoder on one buffer.
	 * 
	 * @param data
	 *            Buffer to decode - wraps it into {@link ByteArrayInputStream}
	 * @throws AsnException
	 *             in case of malformed decoded data
	 */
	public DerDecode(byte[] data) throws AsnException {
		this(new ByteArrayInputStream(data, 0, data.length));
	}

	/**
	 * Construct decoder with a sub-buffer.
	 * 
	 * @param data
	 *            Outer buffer.
	 * @param offset
	 *            Begin of sub-buffer in {@code data}.
	 * @param length
	 *            Size of sub-buffer.
	 * @throws AsnException
	 *             in case of malformed decoded data
	 */
	public DerDecode(byte[] data, int offset, int length) throws AsnException {
		this(new ByteArrayInputStream(data, offset, length));
	}

	/**
	 * Partly initialized DerDecode to decode the next input. Used for
	 * look-ahead decoding. In case of further decoding the normal constructor
	 * has to be used.
	 * 
	 * @param tag
	 *            Initial tag of the content.
	 * @param length
	 *            Total length of the input.
	 * @param input
	 *            The input stream.
	 */
	public DerDecode(int tag, int length, InputStream input) {
		this();
		myStack[0] = length;
		myTag = tag;
		myLength = length;
		myInput = input;
	}

	/**
	 * Construct decoder with an AsnObject.
	 * 
	 * @param obj
	 *            The source object.
	 */
	public DerDecode(AsnObject obj) {
		this();
		setInput(obj);
	}

	/**
	 * Construct decoder.
	 * 
	 * @param input
	 *            Input stream.
	 * @throws AsnException
	 *             in case of malformed decoded data
	 */
	public DerDecode(InputStream input) throws AsnException {
		this();
		myInput = input;
		decodeValue();
		// Limit the top level to the end of the first object
		if (myLength > 0)
			myStack[0] = myCount + myLength;
	}

	/**
	 * Decode an encoded integer in Base 128.
	 * 
	 * @param data
	 *            Buffer containing the encoding.
	 * @param offset
	 *            First byte of encoding in {@code data}.
	 * @param length
	 *            Maximal number of bytes for this integer.
	 * @param value
	 *            Result. Caller has to provide an int[1].
	 * @return Number of bytes of the encoded integer. In case of an
	 *         unterminated encoding all bytes are consumed and value is 0.
	 */
	protected static int decodeBase128(byte[] data, int offset, int length, int[] value) {
		value[0] = 0;
		int i = -1;
		while (++i < length) {
			value[0] = value[0] * 128 + (data[offset + i] & 0x7f);
			if (0 == (data[offset + i] & 0x80))
				return i + 1;
		}
		value[0] = 0;
		return i;
	}

	/**
	 * Decode an encoded integer in Base 256.
	 * 
	 * @param data
	 *            Buffer containing the encoding.
	 * @param offset
	 *            First byte of integer in {@code data}.
	 * @param length
	 *            Number of bytes for this integer.
	 * @return Resulting value.
	 */
	protected static int decodeBase256(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++)
			value = value * 256 + (data[offset + i] & 0xff);
		return value;
	}

	/**
	 * Decode an encoded signed integer in Base 256.
	 * 
	 * @param data
	 *            Buffer containing the encoding.
	 * @param offset
	 *            First byte of integer in {@code data}.
	 * @param length
	 *            Number of bytes for this integer.
	 * @return Resulting value.
	 */
	protected static long decodeInteger(byte[] data, int offset, int length) {
		long value = 0;
		if (length != 0) {
			value = data[offset];
			for (int i = 1; i < length; i++)
				value = value * 256 + (data[offset + i] & 0xff);
		}
		return value;
	}

	/**
	 * Decode an encoded object identifier. This form consists of a BigEndian sequence of elements:
	 * <code>OID value</code> | <code>first element * 40 + second element</code> | <code>additional elements</code>...
	 * Each element is encoded base 128 (multi-byte for numbers >= 0x80).
	 * The @{code data} buffer has to omit the tag and length, only content bytes have to be present.
	 * 
	 * @param data
	 *            Buffer with the encoded data.
	 * @return Resulting string with the OID in dotted decimal form.
	 */
	public static String decodeObjectIdentifier(byte[] data) {
		StringBuilder sb = new StringBuilder(40);
		int[] value = new int[1];
		int index = decodeBase128(data, 0, data.length, value);
		if (value[0] > 119) {
			sb.append("2.");
			sb.append(value[0] - 80);
		} else {
			sb.append(value[0] / 40);
			sb.append(".");
			sb.append(value[0] % 40);
		}
		while (index < data.length) {
			index += decodeBase128(data, index, data.length - index, value);
			sb.append(".");
			sb.append(value[0]);
		}
		return sb.toString();
	}

	/**
	 * Decode a string type.
	 * 
	 * @param type
	 *            String type
	 * @param data
	 *            Buffer with the encoded content.
	 * @return Decoded string
	 */
	public static String decodeString(int type, byte[] data) {
		String str;
		switch (type) {
		case Asn.theTagBitString:
			if (0 <= data[1] && data[1] < 32)
				str = new String(data, 3, data.length - 3);
			else
				str = new String(data, 1, data.length - 1);
			break;
		case Asn.theTagIa5String:
		case Asn.theTagNumericString:
		case Asn.theTagPrintableString:
		case Asn.theTagT61String:
		case Asn.theTagVisibleString:
			// Decoded as ISO-8859-1, a superset of US-ASCII
			try {
				str = new String(data, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				str = "";
			}
			break;
		case Asn.theTagBmpString:
			int l = data.length / 2;
			char cha[] = new char[l];
			for (int i = 0; i < l; i++)
				cha[i] = (char) (256 * (data[i * 2] & 255) + (data[i * 2 + 1] & 255));
			str = new String(cha);
			break;
		case Asn.theTagUtf8String:
			try {
				str = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				str = "";
			}
			break;
		case Asn.theTagUniversalString:
			l = data.length / 4;
			cha = new char[l];
			for (int i = 0; i < l; i++)
				cha[i] = (char) (65536 * (data[i * 4 + 1] & 255) + 256 * (data[i * 4 + 2] & 255) + (data[i * 4 + 3] & 255));
			str = new String(cha);
			break;
		default:
			str = "";
		}
		return str;
	}

	/**
	 * Decode a generalized or UTC time. The content has to match exactly
	 * the defined format &lt;<code>yyyyMMDDhhmmss</code>[<code>.SSS</code>]<code>Z</code>&gt;
	 * All values have to be zero-filled if appropriate, fractions are
	 * truncated to milliseconds.
	 * 
	 * @param type
	 *            Tag Asn.theTagGeneralizedTime or Asn.theTagUtcTime
	 * @param data
	 *            Buffer with the encoded content.
	 * @return Decoded time, may be used with
	 *         {@link java.util.GregorianCalendar}
	 * @throws AsnException
	 */
	public static Date decodeTime(int type, byte[] data) throws AsnException {
		Calendar cal = new GregorianCalendar(theGMT, Locale.ENGLISH);
		int timeParts[] = new int[theTimeParts.length];
		return new Date(decodeTime(type, data, data.length, timeParts, cal));
	}

	/**
	 * Decode a generalized or UTC time. The content has to match exactly
	 * the defined format &lt;<code>yyyyMMDDhhmmss</code>[<code>.SSS</code>]<code>Z</code>&gt;
	 * All values have to be zero-filled if appropriate, fractions are
	 * truncated to milliseconds.
	 * 
	 * @param type
	 *            Tag Asn.theTagGeneralizedTime or Asn.theTagUtcTime
	 * @param data
	 *            Buffer with the encoded content.
	 * @param length
	 *            Effective length of the content in {@code data}.
	 * @param timeParts
	 *            Array to fill intermediate values. Position 0 holds the
	 *            century, which for UTCTime is derived from the year
	 *            (YY=[19|20]).
	 * @param cal
	 *            Calendar instance to set the values.
	 * @return Decoded time as values since Epoch (UNIX form)
	 * @throws AsnException
	 */
	protected static long decodeTime(int type, byte[] data, int length, int timeParts[], Calendar cal) throws AsnException {
		int i, k;
		int j = Asn.theTagUtcTime == type ? 1 : 0;

		// Test for "YYYYMMDDhhmmss.fffZ"
		int N = length - 1;
		if (N < 4 - 2 * j || 'Z' != data[N])
			throw new AsnException("Time-format");

		// Set default values
		System.arraycopy(theTimeParts, 0, timeParts, 0, timeParts.length);
		for (i = 0; i < N - 1 && j < 7; i += 2) {
			if (data[i] < '0' || data[i] > '9' || data[i + 1] < '0' || data[i + 1] > '9') {
				throw new AsnException("Time-number");
			}
			timeParts[j++] = (data[i] - '0') * 10 + data[i + 1] - '0';
		}

		int ms = 0;
		if (i < N) {
			if (Asn.theTagUtcTime == type || '.' != data[i])
				throw new AsnException("Time-format");
			i++;
			for (k = 100; k > 0 && i < N; i++, k /= 10) {
				if (data[i] < '0' || data[i] > '9')
					throw new AsnException("Millisecond-number");
				ms += (data[i] - '0') * k;
			}
			i = N;
		}

		// UTCTime with century 19 for years >= 50
		if (Asn.theTagUtcTime == type && timeParts[1] < 50) {
			timeParts[0] = 20;
		}

		// Set all values and return calendar with milliseconds
		cal.clear();
		cal.set(timeParts[0] * 100 + timeParts[1], timeParts[2] - 1, timeParts[3], timeParts[4], timeParts[5], timeParts[6]);
		cal.set(Calendar.MILLISECOND, ms);
		return cal.getTimeInMillis();
	}

	/**
	 * Decode one tag and length. Set global tag, length and encoded tag
	 * length accordingly. If length contains indefinite, all subsequent
	 * bytes of the content are used for this object.
	 * 
	 * @throws AsnException
	 *             in case of malformed decoded data
	 * 
	 * @return The decoded tag.
	 */
	protected int decodeValue() throws AsnException {
		try {
			int i;
			myTag = 0;
			myLength = 0;
			// If internal limit is reached, end, but only if non-zero
			if (myCount >= myStack[myLevel] && 0 < myStack[myLevel])
				return 0;
			myCountTagLen = 0;
			// Read first tag byte and more bytes as needed
			i = myInput.read();
			if (i < 0)
				return 0; // EOF
			myEncodedTagLen[myCountTagLen++] = (byte) i;
			myTag = (i & Asn.theEncodedShiftBits) << Asn.theClassShift;
			if (Asn.theLowTagBits == (i &= Asn.theLowTagBits)) {
				i = 0;
				int next;
				do {
					next = myInput.read();
					if (next < 0 || myCountTagLen >= myEncodedTagLen.length)
						throw new AsnException("Invalid tag encoding.");
					myEncodedTagLen[myCountTagLen++] = (byte) next;
					i = i * 128 + (next & 0x7f);
				} while (0 != (next & 0x80));
			}
			myTag |= i;
			// Read first length byte and more bytes if needed
			i = myInput.read();
			if (i < 0)
				return 0; // EOF
			myLength = i;
			myEncodedTagLen[myCountTagLen++] = (byte) i;
			if (Asn.theIndefiniteLength == myLength)
				myLength = -1;
			else if (0 != (myLength & Asn.theLongLengthForm)) {
				i = myLength & Asn.theLongLengthOctets;
				if (i > 4 || myCountTagLen + i > myEncodedTagLen.length)
					throw new AsnException("Invalid length encoding.");
				readFully(myEncodedTagLen, myCountTagLen, i);
				myLength = decodeBase256(myEncodedTagLen, myCountTagLen, i);
				myCountTagLen += i;
				if (myLength < 0)
					throw new AsnException("Invalid length encoding.");
			}
			if (myLength > 0 && 0 < myStack[myLevel]
					&& (long) myCount + myCountTagLen + myLength > myStack[myLevel])
				throw new AsnException("Length exceeds enclosing object.");
			myCount += myCountTagLen;
		} catch (IOException e) {
			throw new AsnException(e.getMessage());
		}
		return myTag;
	}

	/**
	 * Read exactly {@code len} bytes from the input stream.
	 */
	private void readFully(byte[] b, int off, int len) throws IOException, AsnException {
		while (len > 0) {
			int n = myInput.read(b, off, len);
			if (n < 0)
				throw new AsnException("Unexpected end of data.");
			off += n;
			len -= n;
		}
	}

	/**
	 * Expect an end of a constructed object, decode the next object header.
	 * 
	 * @throws AsnException
	 *             if no end of constructed is present at this position
	 */
	public void endOfConstructed() throws AsnException {
		if (0 != myTag)
			throw new AsnException("Tag found: " + Asn.tagToString(myTag) + ", expected: end of constructed");
		if (myLevel > 0) {
			myLevel--;
			decodeValue();
		}
	}

	/**
	 * Detect end of decoder buffer.
	 */
	public void endOfObject() throws AsnException {
		try {
			if (0 != myInput.available())
				throw new AsnException("Unexpected data at end");
		} catch (IOException e) {
			throw new AsnException(e.getMessage());
		}
	}

	/**
	 * Decode next byte.
	 * 
	 * @return Next byte in the input
	 */
	public byte getByte() throws AsnException {
		if (0 == myLength)
			throw new AsnException("Empty BitString");
		myLength--;
		myCount++;
		try {
			return (byte) myInput.read();
		} catch (IOException e) {
			throw new AsnException(e.getMessage());
		}
	}

	/**
	 * Detect and decode a constructed object.
	 * 
	 * @param contentTag
	 *            Tag of the object as defined in {@link Asn}; a tag set by
	 *            {@link #setNextTag} overrides this value.
	 * @exception AsnException
	 *                if the tag does not match the expected one
	 */
	public void getConstructed(int contentTag) throws AsnException {

		// If a tag is provided by an implicit conversion use it
		int tag = 0 != myNextTag ? myNextTag : contentTag;
		myNextTag = 0;

		// There are two ways:
		// 1) Expected tag (may detect context tags) or if non specified any
		if (0 != tag && tag != myTag || 0 == tag && 0 == (myTag & Asn.theConstructed))
			throw new AsnException("Tag found: " + Asn.tagToString(myTag) + ", expected: " + Asn.tagToString(tag));

		// Prepare next decoding
		myLevel++;
		myStack[myLevel] = (-1 == myLength) ? -1 : myCount + myLength;
		decodeValue();
	}

	/**
	 * Get content tag, length, length part, and value of an object.
	 * 
	 * @return Byte array with encoded tag, length, value.
	 * @throws AsnException
	 *             in case of malformed decoded data
	 */
	public byte[] getEncoded() throws AsnException {
		int i;
		if (myLength < 0)
			throw new AsnException("Invalid length encoding.");
		byte data[] = new byte[myCountTagLen + myLength];
		for (i = 0; i < myCountTagLen; i++)
			data[i] = myEncodedTagLen[i];
		myCount += myLength;
		try {
			readFully(data, myCountTagLen, myLength);
		} catch (IOException e) {
			throw new AsnException(e.getMessage());
		}
		decodeValue();
		return data;
	}

	/**
	 * Return the current level while decoding.
	 * 
	 * @return Level of the current position, 0 is the top level.
	 */
	public int getLevel() {
		return myLevel;
	}

	/**
	 * Decode integer depending on the internal length.
	 * 
	 * @return Decoded integer.
	 * @throws AsnException
	 *             in case of malformed decoded data
	 */
	public long getLongValue() throws AsnException {
		int length = myLength;
		if (length > 8)
			throw new AsnException("Integer value length: " + length);
		byte[] data = getTempValue(Asn.theTagInteger);
		return decodeInteger(data, 0, length);
	}

	/**
	 * Decode a generalized or UTC time.
	 * 
	 * @return Decoded time as values since Epoch (UNIX form)
	 * @throws AsnException
	 */
	public long getTime() throws AsnException {
		int tag = Asn.theTagUtcTime == myTag ? Asn.theTagUtcTime : Asn.theTagGeneralizedTime;
		int type = tag;
		int length = myLength;
		byte[] data = getTempValue(tag);
		if (null == myTimeParts)
			myTimeParts = new int[theTimeParts.length];
		if (null == myCalendar)
			myCalendar = new GregorianCalendar(theGMT, Locale.ENGLISH);
		return decodeTime(type, data, length, myTimeParts, myCalendar);
	}

	/**
	 * Decode a generalized or UTC time.
	 * 
	 * @param type
	 *            Tag Asn.theTagGeneralizedTime or Asn.theTagUtcTime
	 * @param data
	 *            Buffer with the encoded content.
	 * @return Decoded time as values since Epoch (UNIX form)
	 * @throws AsnException
	 */
	public long getTime(int type, byte[] data) throws AsnException {
		if (null == myTimeParts)
			myTimeParts = new int[theTimeParts.length];
		if (null == myCalendar)
			myCalendar = new GregorianCalendar(theGMT, Locale.ENGLISH);
		return decodeTime(type, data, data.length, myTimeParts, myCalendar);
	}

	/**
	 * Get content length and value of an un-structured object.
	 * 
	 * @param contentTag
	 *            Tag of the object as defined in {@link Asn}; a tag set by
	 *            {@link #setNextTag} overrides this value.
	 * @return Byte array with encoded value.
	 * @exception AsnException
	 *                if the tag does not match the expected one
	 */
	public byte[] getValue(int contentTag) throws AsnException {
		// If a tag is provided by an implicit conversion use it
		int tag = 0 != myNextTag ? myNextTag : contentTag;
		myNextTag = 0;
		if (tag != myTag)
			throw new AsnException("Tag found: " + Asn.tagToString(myTag) + ", expected: " + Asn.tagToString(tag));
		if (myLength < 0)
			throw new AsnException("Invalid length encoding.");

		byte[] data = new byte[myLength];
		myCount += myLength;
		try {
			readFully(data, 0, myLength);
		} catch (IOException e) {
			throw new AsnException(e.getMessage(), e);
		}
		decodeValue();
		return data;
	}

	/**
	 * Get content length and value of an un-structured object in a temporary
	 * buffer. The temporary buffer has to be consumed at once.
	 * 
	 * @param contentTag
	 *            Tag of the object as defined in {@link Asn}; a tag set by
	 *            {@link #setNextTag} overrides this value.
	 * @return Byte array with encoded value. Attention: Userspace may not alter
	 *         or maintain this object because it will be overwritten with the
	 *         next {@code getTempValue}.
	 * @exception AsnException
	 *                if the tag does not match the expected one
	 */
	public byte[] getTempValue(int contentTag) throws AsnException {
		byte[] data;

		// If a tag is provided by an implicit conversion use it
		int tag = 0 != myNextTag ? myNextTag : contentTag;
		myNextTag = 0;
		if (tag != myTag)
			throw new AsnException("Tag found: " + Asn.tagToString(myTag) + ", expected: " + Asn.tagToString(tag));
		if (myLength < 0)
			throw new AsnException("Invalid length encoding.");

		if (myLength <= theTempValueSize) {
			if (null == myTempValue)
				myTempValue = new byte[theTempValueSize];
			data = myTempValue;
		} else
			data = new byte[myLength];
		myCount += myLength;
		try {
			readFully(data, 0, myLength);
		} catch (IOException e) {
			throw new AsnException(e.getMessage(), e);
		}
		decodeValue();
		return data;
	}

	/**
	 * Detect a specific tag for this decoder.
	 * 
	 * @param tag
	 *            Tag to test.
	 * @return {@code true} if the tag and the field tag are equal
	 */
	public boolean isTag(int tag) {
		return tag == myTag;
	}

	/**
	 * Return current length of the content. Only valid for primitive types.
	 * 
	 * @return Content length.
	 */
	public int length() {
		return myLength;
	}

	/**
	 * Return the length of the encoded tag and length of the current element.
	 * 
	 * @return Length of tag and length part.
	 */
	public int lengthTagLen() {
		return myCountTagLen;
	}

	/**
	 * Set new input for current decoding. State is set to an initial decoding
	 * to the new input.
	 * 
	 * @param input
	 *            New source object.
	 */
	public void setInput(AsnObject input) {
		int length = (null == input.myValue) ? 0 : input.myValue.length;
		myLevel = 0;
		myStack[0] = length;
		myTag = input.myTag;
		myLength = length;
		myInput = new ByteArrayInputStream((null == input.myValue) ? new byte[0] : input.myValue, 0, length);
	}

	/**
	 * Set next tag for implicit conversion. At the next {@code get*}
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
	 * Get actual decoded tag.
	 * 
	 * @return The actual tag
	 */
	public int tag() {
		return myTag;
	}

	/**
	 * Return a string representation of the current object's tag and length.
	 * 
	 * @return Current internal state as string.
	 */
	@Override
	public String toString() {
		int i = myTag & Asn.theTagBits;
		String s = i >= Asn.theStrings.length ? Integer.toString(i) : Asn.theStrings[i];
		s += " [" + myLength + "]";
		return s;
	}

}
