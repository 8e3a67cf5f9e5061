package se.jalrelin.javax.management;

/**
 * Implemented by MBeans that accept listeners. MBeanServer casts to this type when adding or
 * removing listeners.
 */
public interface NotificationBroadcaster {

  /**
   * Add a listener
   *
   * @param l the listener to receive event notifications
   * @param filter the filter that will be shared with the listener, a null value means no filter
   * @param handbackObject the handback object that will be shared with the listener, a null value means no handback
   */
  void addNotificationListener(NotificationListener l, NotificationFilter filter, Object handbackObject);

  /**
   * Remove a listener
   *
   * @param l the listener
   */
  void removeNotificationListener(NotificationListener l);
}
