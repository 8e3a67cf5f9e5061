package com.ixnemex.util.conv;

/**
 * Base64 encoding without line breaks, and decoding that passes over line breaks.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	/**
	 * Decodes len characters of in, whole four-character groups with '=' padding, into out.
	 * @return the number of bytes written to out
	 */
	public static int decode(byte[] in, int off, int len, byte[] out, int outOff) {
		byte[] b = java.util.Base64.getDecoder().decode(java.util.Arrays.copyOfRange(in, off, off + len));
		System.arraycopy(b, 0, out, outOff, b.length);
		return b.length;
	}
}
