/*
 * Marker interface with no methods, implemented by MBeanServerDelegate.
 */
package se.jalrelin.javax.management;

public interface MBeanServerDelegateMBean {
  
}
