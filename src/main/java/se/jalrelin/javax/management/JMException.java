package se.jalrelin.javax.management;

/**
 * The root of the checked management exceptions.
 */

public class JMException extends Exception {

  /**
   * Superclass of OperationsException and the instance exceptions.
   */
  public JMException() {
    super();
  }

  /**
   * Creates a new exception
   * @param s detail message
   */
  public JMException(String s) {
    super(s);
  }
}
