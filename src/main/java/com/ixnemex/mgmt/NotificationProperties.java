/*
 * Read-only string lookup that ID2Notification consults, for example for displayName.
 */
package com.ixnemex.mgmt;

import java.io.Serializable;

public interface NotificationProperties
                 extends Serializable
{

  public String getProperty(String key);

} // NotificationProperties
