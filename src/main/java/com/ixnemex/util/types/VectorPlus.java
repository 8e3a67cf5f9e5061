/*
 * Vector that also carries a hit count, with a flag telling whether the count was ever set, so a
 * zero count can be told apart from an unset one.
 */
package com.ixnemex.util.types;

import java.util.Collection;
import java.util.Vector;

/**
 * The Vector from the package java.util with an additional numberOfHits property.
 */

public class VectorPlus<E> extends Vector<E>
{
  private static final long serialVersionUID = -2309888741878481277L;
  
  
  int myNumberOfHits = 0;
  boolean myNumberOfHitsHasBeenSet = false;
  
  
  public VectorPlus()
  {
    super();
  }


  public VectorPlus(int initialCapacity)
  {
    super(initialCapacity);
  }


  public VectorPlus(Collection<E> c)
  {
    super(c);
  }


  public int getNumberOfHits()
  {
    return myNumberOfHits;
  }


  public boolean hasNumberOfHitsBeenSet()
  {
    return myNumberOfHitsHasBeenSet;
  }


  public void setNumberOfHits(int newNumberOfHits)
  {
    // Any call, even with 0, marks the count as set.
    myNumberOfHitsHasBeenSet = true;
    myNumberOfHits = newNumberOfHits;
  }
}
