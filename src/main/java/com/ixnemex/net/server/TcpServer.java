/*
 * Accepts TCP connections and hands each one to a Responder with a fresh TransactionContext.
 * startServer runs this object on a ServiceThread, whose run binds the socket in initServer,
 * either plain or through a configured factory, and then loops on accept in listen. For SSL
 * sockets, dispatch registers a handshake listener that copies the client certificate chain into
 * the context when the server socket wants or needs client authentication. Errors are passed to
 * the responder's handleException, and stop closes the listening socket and stops the responder.
 */
package com.ixnemex.net.server;

import com.ixnemex.service.ServiceRunnable;
import com.ixnemex.service.ServiceThread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

/**
 * Extensible TCP/IP server.<br>
 * Used together with a Responder that does the real hands on work.
 */

public class TcpServer extends ServiceRunnable {
  /**
   * When null, initServer binds a plain ServerSocket.
   */
  protected ServerSocketFactory myFactory = null;
  protected ServerSocket mySocket = null;
  protected int myPort;
  /**
   * Backlog length passed to the ServerSocket constructor or factory.
   */
  protected int myQueueSize = 50;
  protected int myTimeOut = 0;
  /**
   * When set, it becomes SO_TIMEOUT on each accepted socket, cut to whole milliseconds as an int;
   * null leaves the default.
   */
  protected Duration mySocketReadTimeout;
  /**
   * Cleared by stop; listen exits on its next loop check.
   */
  protected boolean myServerIsAlive = true;
  protected InetAddress myInetAddress = null;
  protected Responder myResponder = null;
  protected ThreadGroup myThreadGroup = null;
  /**
   * Set by initServer from the SSL server socket's client-auth settings; only when true is the
   * peer chain captured.
   */
  protected boolean verifySSL = false;
  /**
   * True when the DEBUG system property exists at all, whatever its value; the two-argument
   * constructor sets it too.
   */
  protected boolean debug;
  protected Logger log = Logger.getLogger(getClass().getName());

  public TcpServer() {
  }

  public TcpServer(Responder r) {
    this.myResponder = r;
  }

  public TcpServer(Responder r, int port) {
    this(r, port, null);
  }

  /**
   * Port 0 binds an ephemeral port and a null address binds all local addresses, as ServerSocket
   * defines.
   */
  public TcpServer(Responder r, int port, InetAddress adress) {
    this(r);
    this.myPort = port;
    this.myInetAddress = adress;
    this.debug = System.getProperty("DEBUG") != null;
  }

  void dispatch(Socket s) {
    try {
      if (myResponder == null) {
        throw new RuntimeException("No responder set for TcpServer. Fatal.");
      }
      TransactionContext tc = new TransactionContext();
      // The listener runs when the handshake completes, which can be after submitWork has
      // returned, so the chain may reach tc while the engine is already using it.
      if (s instanceof SSLSocket) {
        // record the client certificate chain once the handshake is done
        ((SSLSocket) s).addHandshakeCompletedListener(theEvent -> {
          if(verifySSL) {
            try {
              X509Certificate[] certsx = theEvent.getPeerCertificateChain();
              // Each legacy javax.security.cert certificate is re-parsed from its DER encoding
              // into a java.security.cert one, keeping the chain's order with the peer first.
              java.security.cert.X509Certificate[] certs = new java.security.cert.X509Certificate[certsx.length];
              CertificateFactory cf = CertificateFactory.getInstance("X.509");
              for (int i = 0; i<certsx.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(certsx[i].getEncoded());
                certs[i] = (java.security.cert.X509Certificate) cf.generateCertificate(stream);
                log.log(Level.FINE, "SSL peer chain on {0,bean,remoteSocketAddress} [{1}]: {2}", new Object[]{s, i, certs[i]});
              }
              tc.put(TransactionContext.thePeerCertificateChain, certs);
              log.log(Level.FINE, "SSL peer chain on {0,bean,remoteSocketAddress} fully read", new Object[]{s});
            } catch (SSLPeerUnverifiedException e) {
              log.log(Level.WARNING, "Unverified SSL peer chain", e);
            } catch (CertificateEncodingException e) {
              log.log(Level.WARNING, "Unable to encode incoming certificate", e);
            } catch (CertificateException e) {
              log.log(Level.WARNING, "Exception while handling incoming certificate", e);
            }
          }
        });
      }
      myResponder.submitWork(s, tc);
    } catch (Exception e) {
      // Any failure, including a missing responder, is reported with only its text, and the socket
      // is closed.
      handleException(new Exception("Could not dispatch socket. " + e.toString()));
      try {
        s.close();
      } catch (IOException ce) {
        // nothing more to do with this socket
      }
    }
  }

  /**
   * Handle all exceptions that occur. Default is to delegate to the Responder.
   */
  public void handleException(Throwable t) {
    if (myResponder != null) {
      myResponder.handleException(t);
    }
  }

  /**
   * Initializing the server. Will be called before any submit is dispatched to the responder.
   * Default initialization is to create the TCP ServerSocket with given parameters.
   */
  protected void initServer() {
    try {
      // Binds only when no socket exists, so a socket already present is reused.
      if (mySocket == null) {
        if (myFactory == null) {
          mySocket = new ServerSocket(myPort, myQueueSize, myInetAddress);
        } else {
          mySocket = myFactory.createServerSocket(myPort, myQueueSize, myInetAddress);
        }
        // verifySSL is recomputed only when a new socket is bound.
        if (mySocket instanceof SSLServerSocket) {
          SSLServerSocket sss = (SSLServerSocket) mySocket;
          this.verifySSL = sss.getWantClientAuth()||sss.getNeedClientAuth();
        }
      }
    } catch (IOException e) {
      // If binding fails, mySocket stays null, so listen returns at once and the thread ends.
      handleException(e);
    }
  }

  void listen() {
    while (myServerIsAlive && mySocket != null) {
      try {
        // The running state inherited from ServiceRunnable is checked both before and after
        // accept: state 2 calls goToSleep and state 0 ends the loop.
        if (myRunningState == 2) {
          goToSleep();
        }
        if (myRunningState == 0) {
          break;
        }
        Socket s = mySocket.accept();
        if (myRunningState == 2) {
          goToSleep();
        }
        // A connection accepted after the state became 0 is closed without dispatch.
        if (myRunningState == 0) {
          s.close();
          break;
        }
        if (this.mySocketReadTimeout != null) {
          s.setSoTimeout((int) this.mySocketReadTimeout.toMillis());
        }
        dispatch(s);
      } catch (IOException e) {
        // When stop closes the socket, the blocked accept throws; the error is reported here and
        // the loop condition then ends listening.
        handleException(new Exception("I/O exception while listening to port. " + e.toString()));
      }
    }
  }

  /**
   * Implemented to satisfy the Runnable interface. Controls the activity
   * of the server and invokes the initServer and listen methods.
   */
  public void run() {
    initServer();
    listen();
  }


  public void setListenAddress(InetAddress inetAddress) {
    myInetAddress = inetAddress;
  }

  public void setPort(int port) {
    myPort = port;
  }

  public void setSocketReadTimeout(Duration socketReadTimeout) {
    mySocketReadTimeout = socketReadTimeout;
  }

  /**
   * Sets the responder that does the work for this TcpServer.
   */
  public void setResponder(Responder r) {
    myResponder = r;
  }

  public ServerSocket getServerSocket() {
    return mySocket;
  }

  public void setSocketFactory(ServerSocketFactory f) {
    myFactory = f;
  }

  /**
   * Starts the server
   */
  public synchronized void startServer() {
    // Does nothing once a server socket is bound.
    if (this.mySocket == null) {
      if (myThreadGroup == null) {
        // The thread group is created on first start and reused afterwards.
        myThreadGroup = new ThreadGroup("TCP servers");
      }
      new ServiceThread(myThreadGroup, this, "TCP server on port "+myPort).start();
    }
  }

  /**
   * Stops the server, closes down the TCP ServerSocket.
   */
  public synchronized void stop() {
    // Only the first call acts, since nothing here sets the flag back to true.
    if (myServerIsAlive) {
      myServerIsAlive = false;
      try {
        if (mySocket != null) {
          mySocket.close();
          mySocket = null;
        }
        myResponder.stop();
      } catch (IOException e) {
        handleException(new Exception("Problems closing down server. " + e.toString()));
      }
    }
  }

  public String toString() {
    return "\nPort:" + myPort + "\nInetAddress" + myInetAddress + "\nTimeOut:" + myTimeOut + "\nIsAlive:" + myServerIsAlive + "\n";
  }

  public int getPort() {
    return myPort;
  }

  public InetAddress getBindAddress() {
    return myInetAddress;
  }
}
