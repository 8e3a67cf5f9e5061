package com.ixnemex.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An instance set on ThreadPoolResponder is shared by all its workers, so it must tolerate
 * concurrent calls.
 */
public interface ProtocolEngine {
  /**
   * Handle exception occurred in protocol engine work
   */
  void handleException(Throwable t);

  /**
   * Handle input from a client through input stream. Implement
   * this for every protocol that will be used. If you have a send back response
   * it should use the output stream.
   */
  void handleRequest(InputStream in, OutputStream out, TransactionContext tc)
  throws IOException;
}
