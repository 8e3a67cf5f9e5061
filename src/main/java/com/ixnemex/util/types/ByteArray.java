package com.ixnemex.util.types;

import com.ixnemex.util.conv.HexConv;

/**
 * Hexadecimal text for byte arrays, as stored in configuration and licence data.
 */
public class ByteArray {

	public static String bin2hex(byte[] data) {
		return HexConv.toHexString(data);
	}

	public static byte[] hex2bin(String hex) {
		return HexConv.toByteArray(hex);
	}
}
