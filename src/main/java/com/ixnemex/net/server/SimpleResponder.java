/*
 * Thread-per-connection responder. submitWork builds a fresh SimpleResponder for each socket,
 * copying the engine class, the socket streams and the context, creates its engine and runs it on
 * a new thread. That thread's run calls serve, which stamps the submit time and passes the streams
 * to the engine through the inherited handleRequest.
 */
package com.ixnemex.net.server;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

public class SimpleResponder extends Responder {
  protected TransactionContext myTransactionContext = null;

  protected void init() {
  }

  /**
   * A failed instantiation goes to handleException, which tries the same instantiation again and
   * throws RuntimeException if it fails.
   */
  public void createEngine() {
    if (myEngine == null) {
      try {
        myEngine = myProtocolEngineClass.newInstance();
      } catch (Exception e) {
        handleException(e);
      }
    }
  }

  public void serve() {
    createEngine();
    try {
      // The dispatching instance has no context, so serve works only on instances built by
      // submitWork.
      myTransactionContext.put(TransactionContext.theSubmitTime, new Date());
      handleRequest(myIn, myOut, myTransactionContext);
    } catch (IOException e) {
      handleException(e);
    }
  }

  public void stop() {
    System.out.println("Responder stopped.");
  }

  /**
   * This class closes the socket only when setup fails here; once the thread starts, the socket is
   * left to the engine.
   */
  public void submitWork(Socket s, TransactionContext tc) {
    try {
      SimpleResponder newResponder = new SimpleResponder();
      newResponder.setProtocolEngine(myProtocolEngineClass);
      newResponder.setInOutStreams(s.getInputStream(), s.getOutputStream());
      newResponder.setTransactionContext(tc);
      newResponder.createEngine();
      new Thread(newResponder).start();
    } catch (Exception e) {
      handleException(e);
      try {
        s.close();
      } catch (IOException ce) {
        // nothing more to do with this socket
      }
    }
  }

  private void setTransactionContext(TransactionContext transactionContext) {
    this.myTransactionContext = transactionContext;
  }
}
