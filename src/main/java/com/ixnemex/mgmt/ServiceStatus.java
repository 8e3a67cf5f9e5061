/*
 * Publishes the agent's service status as a periodic operational notification. The configured
 * constructor reads the heartbeat and timeout seconds, registers a notification under
 * agent.servicestatus and starts a thread that sends a report at once and again after each
 * heartbeat sleep. setStatus and callBeforeShutdown report straight away; callBeforeShutdown also
 * clears the flag so the thread ends after its current sleep without reporting again.
 */
package com.ixnemex.mgmt;

import com.ixnemex.util.config.tree.ConfigNode;

import se.jalrelin.javax.management.ObjectName;

public class ServiceStatus
                 extends Broadcaster
                 implements Runnable
{
 protected int myStatusValue;
 protected int myHeartbeatFrequency; // in seconds
 protected int myTimeoutTime; // in seconds
 protected volatile boolean myServiceStatusThreadActive;
 public static final int theRunningService = 1;
 public static final int thePartlyFunctionalService = 3;
 public static final int theNotStartedService = 2;
 public static final int theOutOfOrderService = 4;
 public static final int theNotRespondingService = 5;
 public static final String theServiceStatusReport = "agent.servicestatus";
 protected static final String theHeartBeatFreq = "heartbeatfreq";
 protected static final String theTimeoutInterval = "timeout";


 public
 ServiceStatus() {
 }

 public
 ServiceStatus(String domain, ConfigNode cn) {
  // With no configured values the heartbeat is 30 s and the timeout 60 s, so reports carry 1, 30
  // and 60.
  myHeartbeatFrequency = cn.getInt(theHeartBeatFreq, 30);
  myTimeoutTime = cn.getInt(theTimeoutInterval, 60);
  myStatusValue = theRunningService;
  myServiceStatusThreadActive = true;
  init(new ObjectName(
      domain, "type=servicestatus, displayName=ServiceStatus@"+domain));
  myNotificationTable.put(theServiceStatusReport, new ID2Notification(
      this, ID2Notification.theOperational, ID2Notification.theInfo,
      theServiceStatusReport,
      "ServiceStatusreport: "
      + "status={0}, heartbeatFrequency={1}, timeoutTime={2}",
      myObjectName));

  new Thread(this, "ServiceStatus").start();

 }

 public void
 callBeforeShutdown() {
  setStatus(theNotStartedService);
  myServiceStatusThreadActive = false;
  sendStatusReport();
}

 public int
 getStatus() {
  return myStatusValue;
 }

 @Override
 public void
 run() {
  sendStatusReport();
  while (myServiceStatusThreadActive) {
   try {
    // The long multiplier keeps large second counts from overflowing int; a heartbeat of 0 sends
    // reports back to back.
    Thread.sleep(myHeartbeatFrequency*1000L);
   } catch (InterruptedException ie) {
   }
   if (myServiceStatusThreadActive) {
    sendStatusReport();
   }
  }
 }

 public void
 sendStatusReport() {
  // The three values fill {0}, {1} and {2} of the message registered in the constructor, in that
  // order.
  fireNotification (theServiceStatusReport,
      new Object[] {myStatusValue, myHeartbeatFrequency, myTimeoutTime});
 }

 public void
 setStatus(int newStatus) {
  myStatusValue = newStatus;
  sendStatusReport();
 }

} // ServiceStatus
