package com.ixnemex.util.types;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NxQueue<T>
{
  /**
   * The queue is unbounded, so push returns true for any non-null element. A null element throws
   * NullPointerException.
   */
  BlockingQueue<T> q = new LinkedBlockingQueue<>();


  public boolean push(T obj)
  {
    return q.offer(obj);
  }


  public T pop()
  {
    T obj = null;
    boolean interrupted = false;

    // Blocks until an element arrives. An interrupt is flagged again on the thread once the wait,
    // which is retried, has an element, so pop never returns null.
    do
    {
      try
      {
        obj = q.take();
      }
      catch (InterruptedException e)
      {
        interrupted = true;
      }
    } 
    while (obj == null);
    if (interrupted) Thread.currentThread().interrupt();

    return obj;
  }


  public T peek()
  {
    return q.peek();
  }


  public int getSize()
  {
    return q.size();
  }
}
