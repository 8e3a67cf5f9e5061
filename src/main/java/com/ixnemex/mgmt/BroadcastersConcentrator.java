/*
 * Gathers notifications from every MBean into one stream. It subscribes to the MBean server's
 * registration notices, and adds itself as listener to each newly registered MBean in the accepted
 * domain, so all of their notifications reach handleNotification. That method only queues each
 * notification with its handback. A single worker thread, started on first use, takes entries off
 * the queue, subscribes to new MBeans and forwards everything to this broadcaster's own listeners.
 * While no supervisor listens and supervisor connection is enabled, forwarded notifications are
 * also kept in a buffer of at most 100, which is replayed to the first RemoteListenerShadow that
 * subscribes.
 */
package com.ixnemex.mgmt;

import com.ixnemex.mgmt.filter.Or;
import com.ixnemex.mgmt.filter.TypeContains;
import com.ixnemex.util.types.NxQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.jalrelin.javax.management.MBeanServer;
import se.jalrelin.javax.management.MBeanServerDelegate;
import se.jalrelin.javax.management.NoSuchBroadcasterException;
import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationFilter;
import se.jalrelin.javax.management.NotificationListener;
import se.jalrelin.javax.management.ObjectName;

/**
 * The BroadcastersConcentrator is a special NotificationListener that adds
 * itself as listener to every registered MBean and forwards their
 * notifications to its own listeners. Until a supervisor listens, the
 * notifications are kept in a bounded buffer. The most recently created
 * instance is available through getInstance().
 */
public class BroadcastersConcentrator extends Broadcaster implements NotificationListener {
    /**
     * Set by every constructor call, so getInstance and shutdownWorker see only the most recently
     * built instance.
     */
    protected static BroadcastersConcentrator theInstance;
    protected static final int theNotificationsBufferSize = 100;
    protected MBeanServer                            myMBeanServer;
    protected String                                 myDomainFilter;
    protected boolean                                myConnectToSupervisor;
    protected boolean                                mySuperBroadcastersConcentratorListens;
    /**
     * Compared by exact string equality in addNotificationToBuffer; notifications of these types
     * are never buffered.
     */
    protected String                                 [] myDontBufferTypes;
    /**
     * The filter the first supervisor listener subscribed with; once set it stays set, and later
     * buffering keeps only notifications it enables.
     */
    protected NotificationFilter                     myBufferFilter;
    protected List<Notification>                     myNotificationsBuffer;
    protected String                                 myFailedToAddListener;
    protected String                                 myFailedToForwardNot;
    
    /**
     * Created lazily by initWorker; null means no worker thread has been started yet.
     */
    protected NxQueue <Object[]> myQueue = null;
    NotificationWorker workerThread = null;
    
    /**
     * Consumes the queue on its own thread; each entry is a two-element array holding a
     * notification and its handback.
     */
    private class NotificationWorker extends Thread {
    	private NxQueue <Object[]> myPopQueue = null;
    	private final CountDownLatch myShutDownLatch = new CountDownLatch(1);
    	private volatile boolean myShutdown = false;
    	
    	public NotificationWorker(NxQueue <Object[]> queue) {
    		myPopQueue = queue;
    	}
    	public void run() {
       		// The loop exits only once shutdown is requested and peek reports an empty queue, so
       		// entries pushed before shutdown are still handled.
       		do {			
       			Object[] v = myPopQueue.pop();
       			Notification n = (Notification)v[0];
       			// A null notification is the entry awaitShutdown pushes; it is skipped and only
       			// lets the loop reach its exit check.
       			if (n == null) {
       				continue;
       			}
       			try{
       				handleNotificationInner(n, v[1]);
       			}
       			catch(Exception e) {
       				// A forwarding failure is reported with the notification's type, message and
       				// exception; any failure of that report is swallowed so the worker keeps
       				// running.
       				try{fireNotification(
       						myFailedToForwardNot,
       						new Object[]{n.getType(), n.getMessage(), e});
       				}
       				catch(Exception ef){};
       			}
       		}
    		while (!myShutdown || myPopQueue.peek() != null);
    		myShutDownLatch.countDown();
    	}
    	/**
    	 * Requests shutdown and waits up to timeout milliseconds for the worker to finish; returns
    	 * false on timeout or interruption, and an interruption restores the thread's interrupt
    	 * flag.
    	 */
    	public boolean awaitShutdown(int timeout) {
    		try {
    			myShutdown = true;
    			myPopQueue.push(new Object[]{null, null});
    			return myShutDownLatch.await(timeout, TimeUnit.MILLISECONDS);
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		}
    		return false;
    	}
    }
    
    	public BroadcastersConcentrator(String domain, boolean connectToSupervisor)
        throws NoSuchBroadcasterException {
            init(new ObjectName(domain, "type=broadcastersConcentrator, displayName=BroadcastersConcentrator@"+domain));
            
            theInstance = this;
            myMBeanServer = MBeanServer.getInstance();
            myConnectToSupervisor = connectToSupervisor;
            
            myNotificationsBuffer = new ArrayList(theNotificationsBufferSize);
            // Registration and unregistration notices arrive through handleNotification like any
            // other notification, so they too are queued, forwarded and possibly buffered.
            NotificationFilter nf = new Or(new TypeContains("JMX.mbean.registered"),
                        new TypeContains("JMX.mbean.unregistered"));
            myMBeanServer.addNotificationListener(
                    MBeanServerDelegate.theObjectName, this, nf, null);
            
            myFailedToAddListener = domain+".BroadcastersConcentrator.failedToAddListener";
            myFailedToForwardNot = domain+".BroadcastersConcentrator.failedToForwardNotification";
            myNotificationTable.put(myFailedToAddListener, 
                new ID2Notification(this, "oper", 4,
                myFailedToAddListener, "The BroadcastersConcentrator failed to add " +
                    "itself as listener with MBean {0}.", myObjectName));
            myNotificationTable.put(myFailedToForwardNot, 
                    new ID2Notification(this, "oper", 4,
                    myFailedToForwardNot, "The BroadcastersConcentrator failed to forward " +
                        "notification: {0} {1}, exception: {2}.", myObjectName));
              
    }

        /**
         * Synchronized with the forwarding block in handleNotificationInner, so each notification
         * is either buffered before this call and replayed here, or handled after the listener is
         * registered.
         */
        public synchronized void addNotificationListener(
                NotificationListener l, NotificationFilter f,
                Object handbackObject) {
            if(!mySuperBroadcastersConcentratorListens) {
                // Only the first RemoteListenerShadow added while no supervisor listens triggers
                // the replay; the buffer goes out oldest first through that listener's filter, a
                // null filter passing everything, and is then emptied.
                if(l instanceof RemoteListenerShadow) {
                    //Time to forward the contents of the notification buffer to the supervisor.
                    Notification not;
                    for(int i=0; i<myNotificationsBuffer.size(); i++){
                        not = myNotificationsBuffer.get(i);
        
                        if(null==f || f.isNotificationEnabled(not)) {
                            l.handleNotification(not, handbackObject);
                        }// if
                        
                    }// for
                    
                    //Now that the buffer has been drained, set mySuperBroadcastersConcentratorListens to true.
                    mySuperBroadcastersConcentratorListens = true;
                    //This is the filter that the supervisor used for the notifications he wants.
                    myBufferFilter = f;
                    
                    //We do not need to keep copies of these in memory anymore.
                    myNotificationsBuffer.clear();
                }// if
            }// if
                
            super.addNotificationListener(l, f, handbackObject);
        }
        
        public void setDomainFilter(String domainFilter) {
            myDomainFilter = domainFilter;
        }
        
        /**
         * ConnectorAtAgent passes false here while it has no supervisor, which makes
         * handleNotificationInner buffer again.
         */
        public void setSuperBroadcastersConcentratorListens(boolean value, String [] dontBufferTypes) {
            mySuperBroadcastersConcentratorListens = value;
            myDontBufferTypes = dontBufferTypes;
        }
        public void addNotificationToBuffer(Notification n) {
        	// A notification is dropped if its type is listed here or if the remembered supervisor
        	// filter rejects it.
        	if (null != myDontBufferTypes)  {
        		for(int i=0; i<myDontBufferTypes.length; i++) {
        			 if (n.getType().equals(myDontBufferTypes[i]))   {
        				 /* The notification type is in the list which should not be buffered,
        				 	we do not want to keep it for later transmission. 
        				 */
        				 return;
        			 }
        		}
        	}
        	
            if(null != myBufferFilter) {
            	if (!myBufferFilter.isNotificationEnabled(n))  {
                	/* We should not forward this notification since the supervisor is not interested
                	 * in seeing it.
                	 */
                	return;
            	}
            }
            synchronized (this) {
            	// Example: with 100 entries buffered, a new one removes index 0 and is appended,
            	// so the buffer stays at 100 and keeps the newest.
            	if (myNotificationsBuffer.size()>= theNotificationsBufferSize) {
            		myNotificationsBuffer.remove(0);
            	}
            	myNotificationsBuffer.add(n);
            }
            
        }
    public static BroadcastersConcentrator getInstance() {
    	return theInstance;
    }
    /**
     * Does nothing if no instance exists or its worker was never started; the result of
     * awaitShutdown is ignored.
     */
    public static void shutdownWorker(int timeout) {
    	if (theInstance != null && theInstance.workerThread != null) {
    		theInstance.workerThread.awaitShutdown(timeout);
    	}
    }
    
    public ObjectName getObjectName() {
    	return myObjectName;
    }
    
    /**
     * The null check here is unsynchronized, but initWorker repeats it under the lock, so at most
     * one queue and worker are created.
     */
    protected NxQueue <Object[]> getQueue() {
	    	if (myQueue == null) {
	    		initWorker();
	    	}
	    	return myQueue;
    }
        /**
         * Only queues the pair and returns; subscribing to new MBeans and forwarding happen on the
         * worker thread.
         */
        public void handleNotification(Notification n, Object handbackObject) {
        	getQueue().push(new Object[]{n, handbackObject});
        }
        public void handleNotificationInner(Notification n, Object handbackObject) {
                if(n.getType().equals("JMX.mbean.registered")) {
                    // For a registration notice the new MBean's name is the first user-data
                    // element; it is subscribed to when no domain filter is set or its domain
                    // starts with the filter, e.g. filter "id2" accepts domain "id2.st".
                    ObjectName registeredMBean = (ObjectName)n.getUserData()[0];
                    if(null==myDomainFilter || registeredMBean.getDomain().startsWith(myDomainFilter)) {
                        // Skips this concentrator's own name so it never listens to its own
                        // notifications.
                        if(!registeredMBean.equals(getObjectName())) {
                            try {
                                myMBeanServer.addNotificationListener(registeredMBean, this, null, null);
                            }
                            catch(NoSuchBroadcasterException e) {
                                // A missing broadcaster is reported with the MBean's canonical
                                // name instead of being thrown.
                                fireNotification(
                                        myFailedToAddListener,
                                        new Object[]{registeredMBean.getCanonicalName()});
                            }
                        }
                    }
                }
            synchronized (this) {
            forwardNotification(n);
            // Every notification is forwarded, registration notices included; it is also buffered
            // only when connection to a supervisor was requested and none currently listens.
            if(!mySuperBroadcastersConcentratorListens && 
                    myConnectToSupervisor) {
            	addNotificationToBuffer(n);
            } 
            }
        }
        /**
         * Synchronized and guarded, so repeated or concurrent calls start one worker thread named
         * NotificationWorker.
         */
        public synchronized void initWorker() {
        	if (myQueue != null) {
        		return;
        	}
            myQueue = new NxQueue<Object[]>();
            workerThread = new NotificationWorker (myQueue);                                        
            workerThread.setName("NotificationWorker");                                              
            workerThread.start();
        	
        }
    
}// class
