package se.jalrelin.javax.management;

/**
 * Thrown when an operation is asked for on an MBean that is not registered.
 */

public class InstanceNotFoundException extends OperationsException {

  /**
   * Thrown by unregisterMBean when no entry has the given name.
   */
  public InstanceNotFoundException() {
    super();
  }

  /**
   * Creates a new exception
   * @param s detail message
   */
  public InstanceNotFoundException(String s) {
    super(s);
  }
}
