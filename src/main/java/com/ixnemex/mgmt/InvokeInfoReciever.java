/*
 * Reads invocation requests from an accepted socket on its own thread and hands each one to the
 * ConnectorAtAgent. The stream carries pairs: a String tag, then, for the tag
 * MBeanMethodInvokeInfo, a request whose target, method, arguments, argument types and return
 * value number go to mBeanInvokeMethod; any other tag is read and skipped. A read failure ends the
 * loop and is reported through fireDataReceiveError. shutDown relies on run having already built
 * the input stream.
 */
package com.ixnemex.mgmt;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;

public class InvokeInfoReciever
     implements Runnable
{
 protected ConnectorAtAgent myConnectorAtAgent;
 protected ObjectInputStream myIn;
 protected Socket myListeningSocket;
 protected boolean myKeepRunning;
 // Only the classes that the supervisor's messages and their arguments are made of are read.
 private static final ObjectInputFilter theFilter = ObjectInputFilter.Config.createFilter(
  "java.lang.*;java.util.*;se.jalrelin.javax.management.*;com.ixnemex.mgmt.**;!*");


 public
 InvokeInfoReciever(ConnectorAtAgent connector, Socket s) {
  myConnectorAtAgent = connector;
  myListeningSocket = s;
  myKeepRunning = true;
 }

 public void
 run() {
  try {
   synchronized (myListeningSocket) {
    myIn = new ObjectInputStream(myListeningSocket.getInputStream());
    myIn.setObjectInputFilter(theFilter);
   }
   while (myKeepRunning) {
    String dataType = (String) myIn.readObject();
    // Checked after each blocking read so that a request arriving while shutDown runs is not
    // dispatched.
    if (! myKeepRunning) {
     break;
    }
    if (dataType.equals("MBeanMethodInvokeInfo")) {
     MBeanMethodInvokeInfo invokeInfo = (MBeanMethodInvokeInfo) myIn.readObject();
     if (! myKeepRunning) {
      return;
     }
     myConnectorAtAgent.mBeanInvokeMethod(
      invokeInfo.getMBean(), invokeInfo.getMethod(),
      invokeInfo.getArgs(), invokeInfo.getArgsClasses(), invokeInfo.getReturnValueNumber());
    } // if
   } // while
  } catch (IOException e) {
   myConnectorAtAgent.fireDataReceiveError(e.getMessage());
  } catch (ClassNotFoundException e) {
   myConnectorAtAgent.fireDataReceiveError(e.toString());
  }

 } // run

 public void
 shutDown() throws IOException {
  myKeepRunning = false;
  myIn.close();
 } // shutDown

} // InvokeInfoReciever
