/*
 * Links this agent to a supervisor over a socket. The static init picks host and port from the
 * configuration; the constructor registers the notification IDs, switches the
 * BroadcastersConcentrator to buffering and starts a SupervisorContacter thread. Once
 * supervisorContacted gets a socket, it starts an InvokeInfoReciever thread on it, opens an object
 * output stream and sends a handshake. Requested MBean calls then go through mBeanInvokeMethod,
 * and results and notifications go out through the two synchronized transmit methods. After enough
 * failed writes the connector drops its remote listeners and receiver, lets the concentrator
 * buffer again and starts a new contacter, so the cycle repeats.
 */
package com.ixnemex.mgmt;

import com.ixnemex.util.config.tree.ConfigNode;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import se.jalrelin.javax.management.MBeanServer;
import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationListener;
import se.jalrelin.javax.management.ObjectName;

/**
 * Connects the agent to the supervisor, transmitting notifications and
 * return values of invoked MBean methods to it.
 */
public class ConnectorAtAgent extends Broadcaster   {
    protected MBeanServer                          myMBeanServer;
    protected ConfigNode                           myConfiguration;
    protected String                               myDomain;
    protected BroadcastersConcentrator             myBroadcastersConcentrator;
    protected String                               mySupervisorHost; 
    protected int                                  mySupervisorPort; 
    protected SupervisorContacter                  mySupervisorContacter;
    protected InvokeInfoReciever                   myInvokeInfoReceiver;
    /**
     * Replaced by supervisorContacted on each new connection and written afterwards by the
     * synchronized transmit methods.
     */
    protected ObjectOutputStream                   myOutStream;
    /**
     * True only between a completed handshake and the failure that makes the supervisor
     * unreachable; both transmit loops stop when it is false.
     */
    protected boolean                              myConnected;
    /**
     * Shadows wrapping listeners the supervisor added, kept so removeRemoteListeners can detach
     * them from all MBeans.
     */
    protected List<RemoteListenerShadow>           myRemoteListenerShadows;
    
    /**
     * Counts IOExceptions from both transmit methods together; it goes back to zero when the limit
     * is reached.
     */
    protected int                                  myNumberOfFailedAttemptsToConnect;
    /**
     * Read from connector.AgentSupervisorTransmitRetries, with 3 when the node or key is absent.
     */
    protected int                                  myMaxNumberOfAttemptsToConnect;
    
    /**
     * Notification IDs, each prefixed with the domain and registered in the constructor's
     * notification table.
     */
    protected String                               myFailedToContactSupervisor;
    protected String                               myDataReceiveError;
    protected String                               myFailedToRemoveInvokeInfoReceiver;
    protected String                               myNotificationTransmitError;
    protected String                               myReturnValueTransmitError;
    protected String                               mySupervisorContacted;
    protected String                               mySupervisorUnreachable;
    
    /**
     * Fallback host used when the supervisor node enables connection but names no host.
     */
    private static final String theDefaultSupervisorHost = "localhost";
    /**
     * Port used by both configuration styles when none is given.
     */
    private static final int theDefaultSupervisorPort = 9099;
    private static final String theSupervisor = "supervisor";
    private static final String theHost = "host";
    private static final String thePort = "port";
    private static final String theConnect = "connect";
    /**
     * Top-level keys of the older configuration style, read before the supervisor node.
     */
    private static final String theConnectToSupervisor = "connectToSupervisor";
    private static final String theSupervisorURL = "supervisorURL";
    private static final String theSupervisorPort = "supervisorPort";

    /**
     * Needs a BroadcastersConcentrator constructed beforehand, since the result of getInstance is
     * used without a null check.
     */
    public ConnectorAtAgent(String domain, ConfigNode cn, String sh, int sp) {
        myDomain = domain;
        myConfiguration = cn;
	mySupervisorHost = sh;
	mySupervisorPort =  sp;
        
        myMBeanServer = MBeanServer.getInstance();
        myBroadcastersConcentrator = BroadcastersConcentrator.getInstance();
        super.init(new ObjectName(myDomain+".agent",
                "type=AgentConnector, displayName=AgentConnector@" + myDomain));
        
        ConfigNode ccn = myConfiguration.getNode("connector");
        myMaxNumberOfAttemptsToConnect = 
            null!=ccn ? ccn.getInt("AgentSupervisorTransmitRetries", 3) : 3;
        
        myRemoteListenerShadows = new ArrayList();
        
        myFailedToContactSupervisor = myDomain+".connector.failedToContactSupervisor";
        myDataReceiveError = myDomain+".connector.dataReceiveError";
        myFailedToRemoveInvokeInfoReceiver = 
            myDomain+".connector.failedToRemoveInvokeInfoReceiver";
        myNotificationTransmitError = 
            myDomain+".connector.notificationValueTransmitError";
        myReturnValueTransmitError = 
            myDomain+".connector.returnValueTransmitError";
        mySupervisorContacted = myDomain+".connector.supervisorContactedOper";
        mySupervisorUnreachable = myDomain+".connector.supervisorUnreachable";
        
        myNotificationTable.put(myFailedToContactSupervisor, 
            new ID2Notification(this,
            "trace", 3, myFailedToContactSupervisor,
            "Failed to contact supervisor at {0}, {1}.", myObjectName));
        myNotificationTable.put(myDataReceiveError, 
            new ID2Notification(this,
            "oper", 4, myDataReceiveError,
            "Could not receive data from the supervisor, {0}.", myObjectName));
        myNotificationTable.put(myFailedToRemoveInvokeInfoReceiver, 
            new ID2Notification(this,
            "oper", 4, 
            myFailedToRemoveInvokeInfoReceiver,
            "Failed to remove the invokeInfoReceiver when removing traces " +
            "of a supervisor that has become unreachable.", myObjectName));
        myNotificationTable.put(myNotificationTransmitError, 
            new ID2Notification(this,
            "oper", 4,
            myNotificationTransmitError,
            "Could not transmit a notification to the supervisor, {0}.", myObjectName));
        myNotificationTable.put(myReturnValueTransmitError,
            new ID2Notification(this,
                "oper", 4,
                myReturnValueTransmitError,
                "Could not transmit a return value to the supervisor, {0}.",
                myObjectName));
        myNotificationTable.put(mySupervisorContacted,
            new ID2Notification(this,
                "oper", 1,
                mySupervisorContacted,
                "Connection established with supervisor.", myObjectName));
        myNotificationTable.put(mySupervisorUnreachable,
            new ID2Notification(this,
                "oper", 4,
                mySupervisorUnreachable,
                "The connector at "+myDomain+" has repeatedly failed to transmit data to " +
                "the Supervisor and considers it unavailable.", myObjectName));
         
         // Starts in buffering mode with failedToContactSupervisor excluded, so contact failures
         // reported before a connection are not replayed to the supervisor.
         myBroadcastersConcentrator.setSuperBroadcastersConcentratorListens(false,
                new String[]{myFailedToContactSupervisor});
         
         startANewSupervisorContacter();
    }
    public void fireDataReceiveError(String msg) {
        fireNotification(myDataReceiveError, new Object[]{msg});
    }
    public void fireFailedToContactSupervisor(String msg) {
        fireNotification(myFailedToContactSupervisor,
                new Object[]{mySupervisorHost, msg});
    }
    public void fireSupervisorContacted() {
        fireNotification(mySupervisorContacted, null);
    }
    
    /**
     * Check the configuration file for a "supervisor" node. If that node does not
     * exist or does not have "connect" == true, the old method for getting
     * the supervisor url and port information is employed.
     */
    public static ConnectorAtAgent init(String domain, ConfigNode cn) {
        // The older connectToSupervisor keys are read first and a supervisor node with
        // connect=true overrides them. Example: a supervisor node with connect=true and port=9100
        // but no host gives localhost:9100. With neither style enabled the host stays null, no
        // connector is created and null is returned, so callers must handle that.
        String host = null;
        int port = 0;
        if(cn.getBoolean(theConnectToSupervisor, false)) {
            host = cn.get(theSupervisorURL);
            port = cn.getInt(theSupervisorPort, theDefaultSupervisorPort);
        }
        
        ConfigNode supervisorConfig = cn.getNode(theSupervisor);
        if(null!=supervisorConfig&&supervisorConfig.getBoolean(theConnect, false)) {
            host = supervisorConfig.get(theHost);
            if( null == host ) {
                host = theDefaultSupervisorHost;
            }
            port = supervisorConfig.getInt(thePort, theDefaultSupervisorPort);
        }
        ConnectorAtAgent connector = null;
        if(null!=host) {
            connector = new ConnectorAtAgent(domain, cn, host, port);
        }
        
        return connector;
    }
    
    
    /**
     * Shutdown failures of any kind are reported as one notification and never propagate, so the
     * teardown in the transmit methods continues.
     */
    protected void internalKillMyInvokeInfoReceiver() {
        try {
            myInvokeInfoReceiver.shutDown();
        }
        catch(java.io.IOException e) {
            fireNotification(myFailedToRemoveInvokeInfoReceiver, null);
        }
        catch(Exception e) {
            fireNotification(myFailedToRemoveInvokeInfoReceiver, null);
        }
    }
    private void internalTransmitObjectNames() 
        throws java.io.IOException {
        List<ObjectName> objectNames =
            MBeanServer.getInstance().getMBeanObjectNames();
        // Sends a count one less than the number of registered names, then every name except the
        // concentrator's; e.g. 5 names including the concentrator give count 4 followed by 4
        // names.
        myOutStream.writeObject(new Integer(objectNames.size()-1));

        for(int i=0; i<objectNames.size(); i++)   {
            if(!objectNames.get(i).containsKeyValuePair("type","broadcastersConcentrator")) {
                myOutStream.writeObject(objectNames.get(i));
            }// if
        }// for
    }
    public void mBeanInvokeMethod(ObjectName on, String method,
        Object[] args, Class<?>[] argsClasses, Integer returnValueNumber){
            // The listener in an addNotificationListener request is replaced by a
            // RemoteListenerShadow built from the original arguments, with the parameter class set
            // to NotificationListener so invoke matches the method signature. The shadow is
            // recorded for later removal; when the target is the concentrator, it can trigger
            // replay of the concentrator's buffer.
            if(method.equals("addNotificationListener")) {
            RemoteListenerShadow shadow = new RemoteListenerShadow(this, args);
            synchronized(this) {
                myRemoteListenerShadows.add(shadow);
            }
            args[0] = shadow;
            argsClasses[0] = NotificationListener.class;            
        }
        Object returnValue=null;
        // Missing methods and exceptions thrown by the invoked method are sent back as the return
        // value; other exceptions propagate.
        try {
            returnValue = myMBeanServer.invoke(on, method, args, argsClasses);
        }
        catch(NoSuchMethodException e) {
            returnValue=e;
        }
        catch(InvocationTargetException e) {
            returnValue=e;
        }
        // -1 means no reply is expected, so nothing is transmitted.
        if(returnValueNumber.intValue() != -1) {
            transmitReturnValue(returnValueNumber, returnValue);
        }
    }
    
    /**
     * Synchronized with the shadow registration in mBeanInvokeMethod, so no shadow is added to the
     * list while it is being replaced; the list is swapped for an empty one after every shadow is
     * detached.
     */
    public synchronized void removeRemoteListeners() {
        for(NotificationListener nl : myRemoteListenerShadows) {
            myMBeanServer.removeNotificationListenerFromAllMBeans(nl);
        }
        myRemoteListenerShadows = new ArrayList();
    }
    /**
     * Creates a fresh contacter on each call; the reference to the previous one is overwritten.
     */
    public void startANewSupervisorContacter() {
        mySupervisorContacter = new SupervisorContacter(this, mySupervisorHost, mySupervisorPort, myConfiguration);
        new Thread(mySupervisorContacter, "SupervisorContacter").start();

    }

    /**
     * The receiver thread is started before the output stream exists. The handshake sends the
     * domain, the concentrator's name, then the MBean name list; myConnected becomes true only
     * afterwards, so the transmit loops send nothing until the handshake is complete. Write
     * failures here propagate to the caller.
     */
    public void supervisorContacted(Socket aSocket) 
        throws IOException {
        myInvokeInfoReceiver = new InvokeInfoReciever(this, aSocket);
        new Thread(myInvokeInfoReceiver, "InvokeInfoReciever").start();
        synchronized(aSocket) {
            myOutStream = new ObjectOutputStream(aSocket.getOutputStream());
        }
        myOutStream.writeObject(myDomain);
        myOutStream.writeObject(myBroadcastersConcentrator.getObjectName());
        internalTransmitObjectNames();
        myConnected=true;
    }
    
    /**
     * Synchronized so frames from different threads never interleave on the stream. A frame is the
     * tag "notification", the notification, the handback and the original listener number; reset
     * after a successful write clears the stream's cache of written objects, so a changed object
     * is later sent again in full.
     */
    public synchronized void transmitNotification(Notification n, Object handbackObject, Integer originalListener) {
        boolean notificationNotTransmitted=true;
        while(myConnected && notificationNotTransmitted) {
            try {
                myOutStream.writeObject("notification");
                myOutStream.flush();
                myOutStream.writeObject(n);
                myOutStream.writeObject(handbackObject);
                myOutStream.writeObject(originalListener);
                myOutStream.flush();
                notificationNotTransmitted = false;
                myOutStream.reset();
                
            }
            catch(NotSerializableException e) {
                notificationNotTransmitted=false;
                fireNotification(myNotificationTransmitError, new Object[]{e.getMessage()});
            }
            catch(IOException e) {
               // With the default limit of 3, the first failure reports a transmit error, the
               // second is silent and the third tears the connection down; while still connected
               // the loop retries the same notification.
               myNumberOfFailedAttemptsToConnect ++;
               if(myNumberOfFailedAttemptsToConnect >= 
                   myMaxNumberOfAttemptsToConnect) {
                   myConnected=false;
                   removeRemoteListeners();
                   internalKillMyInvokeInfoReceiver();
                   myNumberOfFailedAttemptsToConnect = 0;
                   // The failed notification is buffered before buffering is switched back on, so
                   // it can be replayed to the next supervisor, subject to the checks
                   // addNotificationToBuffer applies.
                   myBroadcastersConcentrator.addNotificationToBuffer(n);
                   myBroadcastersConcentrator.setSuperBroadcastersConcentratorListens(false,
                            new String[]{myFailedToContactSupervisor});
                   fireNotification(mySupervisorUnreachable, null);
                   startANewSupervisorContacter();
               }// if
               else if( 1 == myNumberOfFailedAttemptsToConnect ) {
                   fireNotification(myNotificationTransmitError, new Object[]{e.getMessage()});
               }
            }
        } 
    }
    
    /**
     * A frame is the tag "returnValue", the request number and the value, each followed by a
     * flush, with reset after success clearing the stream's object cache.
     */
    public synchronized void transmitReturnValue(Integer returnValueNumber, 
        Object returnValue) {
        boolean returnValueNotTransmitted=true;
        while(myConnected && returnValueNotTransmitted) {
            try {
                myOutStream.writeObject("returnValue");
                myOutStream.flush();
                myOutStream.writeObject(returnValueNumber);
                myOutStream.flush();
                myOutStream.writeObject(returnValue);
                myOutStream.flush();
                returnValueNotTransmitted = false;
                myOutStream.reset();
            }
            catch(IOException e) {
                // Shares the failure counter with transmitNotification, so failures from both
                // methods add up toward the same limit.
                myNumberOfFailedAttemptsToConnect ++;
                if(myNumberOfFailedAttemptsToConnect >= 
                    myMaxNumberOfAttemptsToConnect) {
                    myConnected=false;
                    removeRemoteListeners();
                    internalKillMyInvokeInfoReceiver();
                    myNumberOfFailedAttemptsToConnect = 0;
                    fireNotification(mySupervisorUnreachable, null);
                    startANewSupervisorContacter();
                }// if
                else if( 1 == myNumberOfFailedAttemptsToConnect ) {
                   fireNotification(myReturnValueTransmitError, new Object[]{e.getMessage()});
               }
            }
        }
    }
}// class
