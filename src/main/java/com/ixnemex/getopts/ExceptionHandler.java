/*
 * Callback that receives exceptions thrown by invoked option methods.
 */
package com.ixnemex.getopts;

public interface ExceptionHandler {

    public void handle(Throwable e);

}
