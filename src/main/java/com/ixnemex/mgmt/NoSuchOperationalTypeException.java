/*
 * Thrown by ID2Notification.getClass when a class string contains none of the known class names.
 */
package com.ixnemex.mgmt;

public class NoSuchOperationalTypeException
       extends Exception
{


	private static final long serialVersionUID = -6399910979960609089L;

	/**
   * Creates a new instance of NoSuchOperationalTypeException
   */
  public NoSuchOperationalTypeException() {
  }
  
  public NoSuchOperationalTypeException(String s) {
    super(s);
  }
  
} // NoSuchOperationalTypeException
