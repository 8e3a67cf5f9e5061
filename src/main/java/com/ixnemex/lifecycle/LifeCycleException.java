/*
 * Checked exception wrapping the cause of a failed LifeCycle start or stop.
 */
package com.ixnemex.lifecycle;

public
class LifeCycleException
    extends Exception
{
    public LifeCycleException(Throwable e) {
        super(e);
    }
}
