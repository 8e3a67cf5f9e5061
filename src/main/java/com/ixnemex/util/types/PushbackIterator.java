package com.ixnemex.util.types;

import java.util.Iterator;
import java.util.Stack;

/**
 * Iterator that allows elements to be pushed back so that they are
 * returned again by subsequent calls to next().
 */

public class PushbackIterator<T> implements Iterator<T>
{
  Iterator<T> inner;
  /**
   * Pushed elements come back last-in first-out, before any further element from the inner
   * iterator.
   */
  Stack<T> stack = new Stack<>();


  public PushbackIterator(Iterator<T> inner)
  {
    this.inner = inner;
  }


  @Override
  public boolean hasNext()
  {
    return stack.size() > 0 ? true : inner.hasNext();
  }


  @Override
  public T next()
  {
    return stack.size() > 0 ? stack.pop() : inner.next();
  }


  @Override
  public void remove()
  {
    // While pushed elements are pending, remove discards the most recent one instead of calling
    // the inner iterator.
    if (stack.size() > 0)
    {
      stack.pop();
    }
    else
    {
      inner.remove();
    }
  }


  public void pushback(T o)
  {
    stack.push(o);
  }
}
