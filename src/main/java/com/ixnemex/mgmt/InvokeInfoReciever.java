package com.ixnemex.mgmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

public class InvokeInfoReciever
     implements Runnable
{
 protected ConnectorAtAgent myConnectorAtAgent;
 protected ObjectInputStream myIn;
 protected Socket myListeningSocket;
 protected boolean myKeepRunning;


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
   }
   while (myKeepRunning) {
    String dataType = (String) myIn.readObject();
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
