/*
 * Bundles an accepted socket with its TransactionContext for the worker queue. The constructor
 * stores the context, then the socket, and then writes the submit time and the sender's host
 * address into that context, so the caller's context gains both entries. Workers read the socket's
 * streams and call close when they are done.
 */
package com.ixnemex.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

public class QueueElement {
  protected Socket mySocket;
  protected TransactionContext myTransactionContext = new TransactionContext();

  /**
   * Order matters: the context must be set before the puts, or the entries would go into the
   * default context that is then discarded. A null tc makes setSubmitTime throw
   * NullPointerException.
   */
  public QueueElement(Socket s, TransactionContext tc) {
    setTransactionContext(tc);
    setSocket(s);
    setSubmitTime(new Date());
    setSender();
  }

  public void close()
  throws IOException {
    // The socket reference is cleared, so the stream getters throw NullPointerException after
    // close.
    mySocket.close();
    mySocket = null;
  }

  public InputStream getInputStream()
  throws IOException {
    return mySocket.getInputStream();
  }

  public OutputStream getOutputStream()
  throws IOException {
    return mySocket.getOutputStream();
  }

  public Date getSubmitTime() {
    return (Date) myTransactionContext.get(TransactionContext.theSubmitTime);
  }

  public TransactionContext getTransactionContext() {
    return myTransactionContext;
  }

  public void setSender() {
    if (mySocket != null) {
      myTransactionContext.put(TransactionContext.theSender, mySocket.getInetAddress().getHostAddress());
    }
  }

  public void setSender(InetAddress sender) {
    if (sender != null) {
      myTransactionContext.put(TransactionContext.theSender, sender.getHostAddress());
    }
  }

  public void setSocket(Socket socket) {
    this.mySocket = socket;
  }

  public void setSubmitTime(Date submitTime) {
    myTransactionContext.put(TransactionContext.theSubmitTime, submitTime);
  }

  public void setTransactionContext(TransactionContext tc) {
    myTransactionContext = tc;
  }
}
