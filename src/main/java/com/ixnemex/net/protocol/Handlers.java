package com.ixnemex.net.protocol;

/**
 * Static class to use for installing com.ixnemex.net.protocol protocol
 * handler packages.<br>
 * <p/>
 * Typical use:
 * <p/>
 * <blockquote><code>
 * Handlers.install();
 * </code></blockquote>
 * <p/>
 * You can install other protocols by running:
 * <p/>
 * <blockquote><code>
 * System.setProperty("java.protocol.handler.pkgs",theProtocolPath+"|"+System.getProperty("java.protocol.handler.pkgs"));
 * </code></blockquote>
 */
public class Handlers {
  private static final String theProtocolPath;

  static {
    // Strips the class name, so com.ixnemex.net.protocol.Handlers becomes
    // com.ixnemex.net.protocol.
    theProtocolPath = Handlers.class.getName().replace(".Handlers", "");
  }

  private Handlers() {
  }

  /**
   * Installs the handler package on the Java runtime
   */
  public static void install() {
    String key = "java.protocol.handler.pkgs";
    String pkgs = System.getProperty(key);
    if (pkgs == null) {
      pkgs = theProtocolPath;
    } else if (pkgs.contains(theProtocolPath)) {
      // Already listed, so repeated calls leave the property unchanged.
      return;
    } else {
      // Entries are '|' separated and searched in order, so packages already listed take
      // precedence.
      pkgs = (pkgs + "|" + theProtocolPath);
    }
    System.setProperty(key, pkgs);
  }
}
