package com.ixnemex.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Abstract base class for responders. Classes implementing this class can be
 * used together with TcpServer
 */
public abstract class Responder implements Runnable, Cloneable {
  /**
   * Guards lazy engine creation and serializes every engine call made through this responder.
   */
  private final Object myEngineMutex = new Object();
  protected InputStream myIn;
  protected OutputStream myOut;
  protected Class<? extends ProtocolEngine> myProtocolEngineClass;
  protected ProtocolEngine myEngine;

  /**
   * Handling ALL errors and exceptions. Default implementation delegates to the
   * protocol engine.
   *
   * @param t throwable to handle
   */
  public void handleException(Throwable t) {
    try {
      synchronized (myEngineMutex) {
        if (myEngine == null) {
          // Created on first use; myProtocolEngineClass must be set and have an accessible
          // no-argument constructor.
          myEngine = myProtocolEngineClass.newInstance();
        }
        myEngine.handleException(t);
      }
    } catch (IllegalAccessException | InstantiationException e) {
      // Reflection failures surface unchecked, keeping only their text.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Handles a request. Default behavior is to delegate all calls
   * to the protocol engine.
   *
   * @param in input stream
   * @param out output stream
   * @param tc transaction context
   *
   * @throws IOException when needed
   */
  public void handleRequest(InputStream in, OutputStream out, TransactionContext tc)
  throws IOException {
    try {
      synchronized (myEngineMutex) {
        if (myEngine == null) {
          myEngine = myProtocolEngineClass.newInstance();
        }
        // Requests through this method run one at a time while the lock is held.
        myEngine.handleRequest(in, out, tc);
      }
    } catch (IllegalAccessException | InstantiationException e) {
      throw new RuntimeException(e.toString());
    }
  }

  protected abstract void init();

  /**
   * The Runnable interface method that runs the whole server.
   */
  public void run() {
    serve();
  }

  protected void serve() {
  } // Do nothing by default

  protected void setInOutStreams(InputStream in, OutputStream out) {
    myIn = in;
    myOut = out;
  }

  /**
   * Set another instance of a ProtocolEngine
   */
  public void setProtocolEngine(ProtocolEngine pe) {
    // Takes precedence: an engine set here is never replaced by lazy creation.
    myEngine = pe;
  }

  /**
   * Set the protocol engine class the responder will be using
   */
  public void setProtocolEngine(Class<? extends ProtocolEngine> pec) {
    myProtocolEngineClass = pec;
  }

  public abstract void stop();

  /**
   * This method is called when a new client call is to be handled.
   */
  public abstract void submitWork(Socket s, TransactionContext t);
}
