package com.ixnemex.util.conv;

/**
 * Converts between bytes and hexadecimal text, two digits a byte and no separators.
 */
public class HexConv {

	private static final char[] theDigits = "0123456789ABCDEF".toCharArray();

	private final byte[] myData;

	/**
	 * Holds bytes whose hexadecimal text is made only when toString is called.
	 */
	public HexConv(byte[] data) {
		myData = data;
	}

	public String toString() {
		return toHexString(myData);
	}

	public static String toHexString(byte b) {
		return new String(new char[] { theDigits[(b >> 4) & 0xF], theDigits[b & 0xF] });
	}

	public static String toHexString(byte[] data) {
		return (data == null) ? "null" : toHexString(data, 0, data.length);
	}

	public static String toHexString(byte[] data, int off, int len) {
		return new String(encode(data, off, len), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the hexadecimal digits of the bytes as ASCII bytes.
	 */
	public static byte[] encode(byte[] data, int off, int len) {
		byte[] answer = new byte[2 * len];
		for (int i = 0; i < len; i++) {
			answer[2 * i] = (byte) theDigits[(data[off + i] >> 4) & 0xF];
			answer[2 * i + 1] = (byte) theDigits[data[off + i] & 0xF];
		}
		return answer;
	}

	/**
	 * Parses hexadecimal text, upper or lower case, into bytes.
	 * @throws IllegalArgumentException on an odd length or a character that is no hex digit
	 */
	public static byte[] toByteArray(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte[] answer = new byte[hex.length() / 2];
		for (int i = 0; i < answer.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex digit in: " + hex);
			}
			answer[i] = (byte) ((hi << 4) | lo);
		}
		return answer;
	}
}
