/*
 * Thread group that owns the unbounded queue shared by its Worker threads. submitWork wraps each
 * socket and context in a QueueElement and appends it, and each worker takes from the same queue.
 * terminate flags and interrupts every live worker, and uncaughtException tells a dying worker's
 * listener before default handling.
 */
package com.ixnemex.net.server;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class WorkerGroup extends ThreadGroup {
  protected BlockingQueue<QueueElement> myQueue = new LinkedBlockingQueue<>();
  protected Responder myResponder;

  /**
   * Creates a thread group for workers sharing one work queue.
   */
  public WorkerGroup(String name) {
    super(name);
  }

  BlockingQueue<QueueElement> getQueue() {
    return myQueue;
  }

  public void setResponder(Responder r) {
    myResponder = r;
  }

  public void submitWork(Socket s, TransactionContext tc) {
    // The queue has no bound, so add never blocks or rejects.
    myQueue.add(new QueueElement(s, tc));
  }

  public void terminate() {
    // enumerate may fill fewer slots than activeCount estimated, so the loop uses its returned
    // count; each thread in the group is cast to Worker.
    int n = activeCount();
    Thread[] threads = new Thread[n];
    n = enumerate(threads);
    for (int i = 0; i < n; i++) {
      ((Worker)threads[i]).terminate();
      threads[i].interrupt();
    }
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    if(t instanceof Worker) {
      Worker w = (Worker) t;
      if(w.getWorkerListener()!=null) {
        w.getWorkerListener().workerException(w, e);
        w.getWorkerListener().workerTerminated(w);
      }
    }
    super.uncaughtException(t, e);
  }
}
