/*
 * Thrown by ID2Notification.getSeverity when a severity is neither a known name nor an integer.
 */
package com.ixnemex.mgmt;

public class NoSuchSeverityLevelException
       extends Exception
{


	private static final long serialVersionUID = -6670428279678610288L;

	/**
   * Creates a new instance of NoSuchSeverityLevelException
   */
  public NoSuchSeverityLevelException()
  {
  }

  public NoSuchSeverityLevelException(String s)
  {
    super(s);
  }

} // NoSuchSeverityLevelException
