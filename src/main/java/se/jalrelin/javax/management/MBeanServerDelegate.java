/*
 * Acts as the MBean server's own broadcaster, preloading notification templates under the
 * registered and unregistered type keys that MBeanServer fires, so each fireNotification call
 * finds a matching entry.
 */
package se.jalrelin.javax.management;

import com.ixnemex.mgmt.Broadcaster;
import com.ixnemex.mgmt.ID2Notification;

public class MBeanServerDelegate
  extends Broadcaster 
  implements MBeanServerDelegateMBean {

  public static final String MBEAN_ADDED_TO_SERVER = "MBean of type {1} added to the MBean server";
  /**
   * The server registers the delegate under this fixed name, in domain JMImplementation, while it
   * is being constructed.
   */
  public static final ObjectName theObjectName = new ObjectName("JMImplementation", "type=MBeanServerDelegate, displayName=MBeanServerDelegate");
  
  public MBeanServerDelegate() {
    super();
    myObjectName = theObjectName;
    myNotificationTable.put(MBeanServer.theMBeanAdded,
                            new ID2Notification(this, "trace", 1, MBeanServer.theMBeanAdded, MBEAN_ADDED_TO_SERVER, myObjectName));
    myNotificationTable.put(MBeanServer.theMBeanDeleted,
                            new ID2Notification(this, "trace", 1, MBeanServer.theMBeanDeleted, "MBean of type {1} deleted from the MBean server", myObjectName));
  }
  
}
