/*
 * Checked base for MBean server failures such as duplicate or missing names.
 */
package se.jalrelin.javax.management;

public class OperationsException extends JMException {

  public OperationsException() {
    super();
  }


  public OperationsException(String s) {
    super(s);
  }
}
