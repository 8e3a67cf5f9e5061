package com.ixnemex.net.ldap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Timeout mechanism for LDAP threads. The attribute myTimeoutCancelled is set
 * to true if the timeout was cancelled before it expired. Otherwise the
 * watched thread gets an interrupt().
 */
public class WatchDog extends Thread
{
    protected Thread myThreadToNotice;

    protected long   myTimeoutMillis;

    protected boolean  myTimeoutCancelled = false;

    protected CountDownLatch myLatch;

    /**
     * Creates a <i>live</i> watch dog to protect a thread.
     * 
     * @param threadToNotice thread to terminate
     * @param timeOutInSeconds watchdog period
     */
    public WatchDog(Thread threadToNotice, long timeOutInSeconds)
    {
        super("Watch dog for '" + threadToNotice.getName() + "'");

        myThreadToNotice = threadToNotice;
        // For example, 90 seconds becomes 90000 ms.
        myTimeoutMillis = timeOutInSeconds * 1000;
        myLatch = new CountDownLatch(1);

        // Started from the constructor; start() skips it when the period is not positive.
        start();
    }

    /**
     * Cancel the time out, so that the linked thread is not interrupted.
     */
    public void cancelTimeOut()
    {
        // Counting down more than once is harmless.
        myLatch.countDown();
    }

    /**
     * Interrupt this watch dog : the timeout is cancelled, so the linked
     * thread is left alone.
     */
    public void interrupt()
    {
        // Cancel first, so the woken run() sees a cancellation and leaves the watched thread
        // alone.
        cancelTimeOut();
        super.interrupt();
    }

    /**
     * Run the installed watchdog : wait for the latch.await() to return, which
     * will be at the end of the timeout period or on timeout cancellation. If
     * the timeout was not cancelled, interrupt the associated thread.
     */
    public void run()
    {
        try
        {
            // true only when cancelTimeOut() counted down before the period ran out; false on
            // expiry.
            myTimeoutCancelled = myLatch.await(myTimeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            myTimeoutCancelled = myLatch.getCount() == 0;
        }

        if (!myTimeoutCancelled)
        {
            try
            {
                myThreadToNotice.interrupt();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Starts the watch dog thread and returns. If the timeout period is zero or
     * negative, the call returns immediately.
     */
    public void start()
    {
        // With no positive period, the watched thread is never interrupted.
        if (myTimeoutMillis <= 0) return;

        // Daemon, so a pending watchdog does not keep the JVM alive.
        setDaemon(true);
        try
        {
            // A second start() call, after the constructor's, throws IllegalThreadStateException,
            // which is ignored.
            super.start();
        }
        catch (IllegalThreadStateException e)
        {
            // already started, nothing to do.
        }
    }
}
