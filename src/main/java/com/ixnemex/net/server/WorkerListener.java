/*
 * Callbacks a Worker triggers at its start, on each failure and at its end.
 */
package com.ixnemex.net.server;

public interface WorkerListener {
  void workerException(Worker w, Throwable t);

  void workerStarted(Worker w);

  void workerTerminated(Worker w);
}
