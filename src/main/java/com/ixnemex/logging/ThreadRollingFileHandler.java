/*
 * Switches the output file whenever the publishing thread's name, passed as pattern argument 4,
 * yields a different file name, so each thread writes to its own file.
 */
package com.ixnemex.logging;

import java.io.IOException;
import java.util.Date;
import java.util.Formatter;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;

/**
 * Implement a logging handler that uses thread based rotation on file
 * patterns.
 */
public
class ThreadRollingFileHandler
    extends RollingFileHandler
{
    protected synchronized void
    testRollOver(LogRecord record)
    {
        try (Formatter f = new Formatter()) {
            // Slashes and colons are replaced, e.g. pool/worker:1 becomes pool_worker_1.
            String threadName=Thread.currentThread().getName().replaceAll("[/:]", "_");
            String newName=f.format(pattern, new Date(), System.getProperty("user.home"), System.getProperty("java.io.tmpdir"),threadName, System.getProperty("nexus.var")).toString();
            if (newName.equals(currentfileName)) {
                return;
            }
            // Threads that take turns on one handler close and reopen files on each switch.
            if (writer != null) flush();
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                reportError(null, e, ErrorManager.CLOSE_FAILURE);
            } finally {
                writer = null;
            }
            currentfileName=newName;
        }
    }
}
