package se.jalrelin.javax.management;

import java.io.Serializable;

/**
 * A filter that accepts or denies notifications, i.e., defines if a listener is interested in receive a certain notification.
 */
public interface NotificationFilter extends Serializable {

  /**
   * Return true if the notification is allowed for the listener
   *
   * @param notification the notification object
   * @return true if the notification is to be enabled for the listener
   */
  boolean isNotificationEnabled(Notification notification);
}
