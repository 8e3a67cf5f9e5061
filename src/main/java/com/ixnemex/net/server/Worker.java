/*
 * Pool thread that repeatedly takes a QueueElement from its WorkerGroup's shared queue, passes the
 * socket streams and context to its ProtocolEngine, and closes the socket afterwards, however the
 * request ended. I/O and runtime failures go first to the listener, if any, and then to the
 * engine's handleException, and the loop goes on. terminate sets a flag that is checked between
 * requests, and an interrupt wakes a worker blocked on the queue. The listener hears workerStarted
 * once, and workerTerminated when the loop ends.
 */
package com.ixnemex.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

public class Worker extends Thread {
  protected BlockingQueue<QueueElement> myQueue;
  protected Responder myResponder;
  protected boolean myStop = false;
  protected ProtocolEngine myEngine;
  protected WorkerListener myWorkerListener;
  protected int myIdentity;

  /**
   * The queue is taken from the group at construction, so any group other than a WorkerGroup
   * throws here.
   */
  public Worker(ThreadGroup threadGroup, String name) {
    super(threadGroup, name);
    ThreadGroup tg = getThreadGroup();
    if (tg instanceof WorkerGroup) {
      myQueue = ((WorkerGroup) tg).getQueue();
    } else {
      throw new RuntimeException("ThreadGroup not a WorkerGroup");
    }
  }

  public int getIdentity() {
    return myIdentity;
  }

  public WorkerListener getWorkerListener() {
    return myWorkerListener;
  }

  /**
   * Method that handles exceptions. This method can be overridden.
   */
  public void handleException(Throwable t) {
    // The engine must be set before start; it receives I/O and runtime failures from requests.
    myEngine.handleException(t);
  }

  /**
   * Handles each request that is input from a client by delegating
   * to the protocol engine.
   */
  protected void handleRequest(InputStream in, OutputStream out, TransactionContext t)
  throws IOException {
    myEngine.handleRequest(in, out, t);
  }

  public void run() {
    try {
      if (myWorkerListener != null) {
        myWorkerListener.workerStarted(this);
      }
      while (!myStop) {
        QueueElement q = null;
        try {
          // take blocks until work arrives; an interrupt there falls through to the loop check,
          // which is how terminate reaches an idle worker.
          q = myQueue.take();
          handleRequest(q.getInputStream(), q.getOutputStream(), q.getTransactionContext());
        } catch (InterruptedException ignored) {
        } catch (IOException e1) {
          if (myWorkerListener != null) {
            myWorkerListener.workerException(this, e1);
          }
          handleException(e1);
        } catch (RuntimeException e1) {
          if (myWorkerListener != null) {
            myWorkerListener.workerException(this, e1);
          }
          handleException(e1);
        } finally {
          // The socket is closed even when the engine threw, so an engine must not keep the
          // streams past handleRequest.
          try {
            if (q != null) {
              q.close();
            }
          } catch (IOException ee2) {
            ee2.printStackTrace();
          }
        }
      }
    } catch (ThreadDeath t) {
      if (myWorkerListener != null) {
        myWorkerListener.workerException(this, t);
        myWorkerListener.workerTerminated(this);
        throw t;
      }
    }
    // Normal exit after terminate.
    if (myWorkerListener != null) {
      myWorkerListener.workerTerminated(this);
    }
  }

  public void setEngine(ProtocolEngine pe) {
    myEngine = pe;
  }

  protected void setIdentity(int i) {
    myIdentity = i;
  }

  public void setResponder(Responder r) {
    myResponder = r;
  }

  public void setWorkerListener(WorkerListener listener) {
    myWorkerListener = listener;
  }

  public void terminate() {
    myStop = true;
  }
}
