package se.jalrelin.javax.management;

/**
 * Receives notifications together with the handback object given at registration.
 */
public interface NotificationListener {

  /**
   * Send a Notification to the Listener
   *
   * @param notification the Notification
   * @param handbackObject the handback object (null if no handback value)
   */
  void handleNotification(Notification notification, Object handbackObject);
}
