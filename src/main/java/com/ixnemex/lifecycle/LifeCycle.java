package com.ixnemex.lifecycle;

/**
 * Components with an explicit start and stop; stop releases what start acquired.
 */
public
interface LifeCycle
{
    /**
     * Initialize and start the class.
     */
    void start() throws LifeCycleException;

    /**
     * Shutdown and release any resources.
     */
    void stop() throws LifeCycleException;
}
