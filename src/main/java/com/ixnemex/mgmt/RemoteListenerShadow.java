/*
 * Listener that passes each notification, with its handback object, to
 * ConnectorAtAgent.transmitNotification, tagged with the Integer taken from args[0] at
 * construction.
 */
package com.ixnemex.mgmt;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationListener;

public class RemoteListenerShadow
                 implements NotificationListener
{
 protected ConnectorAtAgent myConnectorAtAgent;
 protected Integer myOriginalListener;

 public
 RemoteListenerShadow(ConnectorAtAgent connector, Object[] args) {
  myConnectorAtAgent = connector;
  myOriginalListener = (Integer) args[0];
 }

 public void
 handleNotification(Notification n, Object handbackObject) {
  myConnectorAtAgent.transmitNotification(n, handbackObject, myOriginalListener);
 }

} // RemoteListenerShadow
