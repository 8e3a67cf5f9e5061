package com.ixnemex.security.util;

/**
 * The security packages' name for {@link com.ixnemex.util.conv.HexConv}.
 */
public class HexConv extends com.ixnemex.util.conv.HexConv {

	public HexConv(byte[] data) {
		super(data);
	}
}
