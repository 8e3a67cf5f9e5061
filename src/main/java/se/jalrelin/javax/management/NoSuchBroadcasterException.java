package se.jalrelin.javax.management;

/**
 * Thrown by addNotificationListener when no MBean is found under the name.
 */
public class NoSuchBroadcasterException extends Exception {

  /**
   * Creates a new exception
   *
   */
  public NoSuchBroadcasterException() {
    super();
  }

  /**
   * Creates a new exception
   * @param s detail message
   */
  public NoSuchBroadcasterException(String s) {
    super(s);
  }
}
