/*
 * Shows a byte array as its UTF-8 text when every decoded character lies in 32 to 247, otherwise
 * as 0x followed by hex; null gives "<null>".
 */
package com.ixnemex.util.conv;

import com.ixnemex.security.util.HexConv;

public class ByteArrayUtil {

	public static String getByteArrayAsString(final byte[] data) {
		if (data == null) {
			return "<null>";
		}
		String retval = null;
		boolean b = false;
		try {
			retval = new String(data, "UTF-8");
			// An empty array leaves b false, so it is shown as hex.
			b = retval.length() > 0;
		} catch (Exception e) {
			// nothing
		}
		int i = 0;
		while (b && i < retval.length()) {
			final int c = retval.charAt(i);
			b = (32 <= c && c < 248);
			i++;
		}
		return (b ? retval : "0x" + HexConv.toHexString(data));
	}

}
