package com.ixnemex.security.util;

/**
 * The security packages' name for {@link com.ixnemex.util.conv.Base64}.
 */
public class Base64 extends com.ixnemex.util.conv.Base64 {
}
