/*
 * Signals that registration was refused because a live MBean already holds that canonical name.
 */
package se.jalrelin.javax.management;

public class InstanceAlreadyExistsException extends OperationsException {
  
  public InstanceAlreadyExistsException() {
    super();
  }
  
  public InstanceAlreadyExistsException(String s) {
    super(s);
  }
}
