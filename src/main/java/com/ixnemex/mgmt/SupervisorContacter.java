/*
 * Connects to the supervisor host and port on its own thread, retrying until a socket opens. The
 * open socket goes to supervisorContacted before fireSupervisorContacted is sent; each failed
 * attempt reports its message through fireFailedToContactSupervisor and then waits ten seconds.
 */
package com.ixnemex.mgmt;

import com.ixnemex.util.config.tree.ConfigNode;

import java.io.IOException;
import java.net.Socket;

public class SupervisorContacter
     implements Runnable
{
 protected ConnectorAtAgent myConnector;
 protected String mySupervisorHost;
 protected int mySupervisorPort;
 protected ConfigNode myConfiguration;

 public SupervisorContacter(ConnectorAtAgent connector, String sh, int sp, ConfigNode cn) {
  myConnector = connector;
  mySupervisorHost = sh;
  mySupervisorPort = sp;
  myConfiguration = cn;
 }

 public void
 run() {
  // retry every ten seconds until the supervisor is reached
  while (true) {
   try {
    Socket socket = new Socket(mySupervisorHost, mySupervisorPort);
    myConnector.supervisorContacted(socket);
   } catch (IOException e) {
    myConnector.fireFailedToContactSupervisor(e.getMessage());
    // An interrupt only cuts the wait short; the loop still retries and sets no limit on attempts.
    try {
     Thread.sleep(10000l);
    } catch (InterruptedException ie) {
    } // catch
    continue;
   } // catch
  break;
  }

  myConnector.fireSupervisorContacted();
 } // run

} // SupervisorContacter
