/*
 * Prints an exception as readable words. An InvocationTargetException is first unwrapped to its
 * cause. A trailing marker is trimmed from the class name, and the rest is split by CamelCase and
 * joined with spaces. A colon and the message follow when the message is not blank.
 */
package com.ixnemex.getopts;

import com.ixnemex.text.CamelCase;
import com.ixnemex.text.SplitJoin;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

public class ToStringExceptionHandler implements ExceptionHandler {

    PrintWriter writer;

    public ToStringExceptionHandler(Writer writer) {
        this.writer = new PrintWriter(writer);
    }

    @Override
    public void handle(Throwable e) {
        SplitJoin cc = new CamelCase();
        if (e instanceof InvocationTargetException) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        String name = e.getClass().getSimpleName();
        // Exception_Exception is tried first, so a name ending in it loses both parts. Each marker
        // is trimmed at most once and in this order, so FileNotFoundException becomes
        // FileNotFound, and a name with no marker is unchanged.
        name = trimMarker(name,"Exception_Exception");
        name = trimMarker(name,"Exception");
        name = trimMarker(name,"Error");
        String[] words = cc.split(name);
        writer.write(String.join(" ", words));
        if (e.getMessage() != null && e.getMessage().trim().length() > 0) {
            writer.write(": ");
            writer.write(e.getMessage());
        }
        writer.write("\n");
        writer.flush();
    }

    private String trimMarker(String name, String marker) {
        if (! name.endsWith(marker)) {
            return name;
        }
        return name.substring(0, name.length() - marker.length());
    }

}
