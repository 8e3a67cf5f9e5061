/*
 * Pool responder: init creates a WorkerGroup and starts the configured number of Worker threads in
 * it, and submitWork puts each socket on the group's shared queue for an idle worker to take. If
 * an engine instance was set, every worker shares it; otherwise each worker gets its own new
 * instance of the engine class. Worker count and engine must be configured before init.
 * addNumberOfWorkers can grow the pool while it runs, and stop asks every worker to end.
 */
package com.ixnemex.net.server;

import java.net.Socket;

public class ThreadPoolResponder extends Responder {
  /**
   * Workers started so far; also gives each new worker its identity and name suffix.
   */
  protected int myCurrentNumberOfWorkers = 0;
  protected int myNumberOfWorkers = 1;
  protected boolean myIsRunning = false;
  protected WorkerGroup myWorkerGroup;
  protected String myThreadGroupName;
  protected WorkerListener myWorkerListener;
  protected String myWorkerName;


  public ThreadPoolResponder() {
  }

  public ThreadPoolResponder(String threadGroupName) {
    this.myThreadGroupName = threadGroupName;
  }

  /**
   * Add more workers to the ThreadGroup
   */
  public void addNumberOfWorkers(int numberOfWorkers) {
    // A negative value only lowers the target: startWorkers adds workers and never removes them.
    myNumberOfWorkers += numberOfWorkers;
    if (myIsRunning) {
      startWorkers();
    }
  }

  public void init() {
    if (myIsRunning) {
      throw new RuntimeException("Responder already initialized");
    }
    if (myThreadGroupName == null) {
      setupThreadGroupName();
    }
    myWorkerGroup = new WorkerGroup(myThreadGroupName);
    myWorkerGroup.setResponder(this);
    startWorkers();
  }

  protected void serve() {
    // do nothing
  }

  public void setNumberOfWorkers(int numberOfWorkers) {
    myNumberOfWorkers = numberOfWorkers;
  }

  /**
   * Uses the engine class's simple name, so com.example.EchoEngine becomes EchoEngine; a set
   * engine instance takes precedence over the class.
   */
  protected void setupThreadGroupName() {
    String s;
    if(myEngine!=null) {
      s = myEngine.getClass().getName();
    } else {
      s = myProtocolEngineClass.getName();
    }
    if (s.lastIndexOf('.')!=-1) {
      s = s.substring(s.lastIndexOf('.')+1);
    }
    myThreadGroupName = s;
  }

  protected void setupWorkerName() {
    String s;
    if(myEngine!=null) {
      s = this.myEngine.getClass().getName();
    } else {
      s = this.myProtocolEngineClass.getName();
    }
    if (s.lastIndexOf('.')!=-1) {
      s = s.substring(s.lastIndexOf('.')+1);
    }
    myWorkerName = s;
  }

  public void setWorkerListener(WorkerListener listener) {
    myWorkerListener = listener;
  }

  /**
   * Start the workers. Default behaviour is start all workers and initialize them.
   * Can be overridden.
   */
  protected void startWorkers() {
    if (myWorkerName == null) {
      setupWorkerName();
    }
    // Starts only the gap between target and current count; with 2 running and a target of 5,
    // workers EchoEngine-2 to EchoEngine-4 start.
    while (myCurrentNumberOfWorkers < myNumberOfWorkers) {
      Worker w = new Worker(myWorkerGroup, myWorkerName+"-"+myCurrentNumberOfWorkers);
      w.setResponder(this);
      w.setWorkerListener(myWorkerListener);
      w.setIdentity(myCurrentNumberOfWorkers);
      // A shared engine receives concurrent handleRequest calls from all workers.
      if (myEngine != null) {
        w.setEngine(myEngine);
      } else {
        try {
          w.setEngine(myProtocolEngineClass.newInstance());
        } catch (IllegalAccessException | InstantiationException e) {
          throw new RuntimeException(e.toString());
        }
      }
      w.start();
      myCurrentNumberOfWorkers++;
    }
    // Once this is set, a further init throws.
    myIsRunning = true;
  }

  /**
   * Stops the workers
   */
  public void stop() {
    // Sets each worker's stop flag and interrupts it; a worker busy with a request checks the flag
    // only after that request.
    myWorkerGroup.terminate();
  }

  /**
   * Called from the TCP Server when a client request pops up.
   */
  public void submitWork(Socket s, TransactionContext tc) {
    myWorkerGroup.submitWork(s, tc);
  }
}
