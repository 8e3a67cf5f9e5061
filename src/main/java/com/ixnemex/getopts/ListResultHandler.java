/*
 * Passes one result to several handlers in the order they were added. A HandlingException from one
 * handler ends the loop, so the handlers after it don't receive that result.
 */
package com.ixnemex.getopts;

import java.util.LinkedList;
import java.util.List;

public class ListResultHandler implements ResultHandler {

    List<ResultHandler> handlers = new LinkedList<ResultHandler>();

    public boolean add(ResultHandler e) {
        return handlers.add(e);
    }

    @Override
    public void handle(String property, Object result) throws HandlingException {
        for (ResultHandler handler : handlers) {
            handler.handle(property, result);
        }
    }


}
