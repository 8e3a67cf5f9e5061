/*
 * Rolls to a new log file once the byte count of the current file's MeteringOutputStream reaches a
 * configured limit. publish and flush hold LOCK around the base class logic, so the roll-over
 * check, the opening in ensureOpen and the write happen as one step. ensureOpen creates a fresh
 * meter for each file it opens.
 */
package com.ixnemex.logging;

import com.ixnemex.io.MeteringOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Formatter;
import java.util.logging.ErrorManager;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A rolling file handler that implements size based rotation.
 */
public class SizeRollingFileHandler extends RollingFileHandler{
    MeteringOutputStream meter;
    /**
     * Byte limit from the .limit property, default 1024 * 1024; zero turns roll over off.
     */
    private int limit;

    /**
     * Callers should always lock on this object.
     */
    private final Object LOCK = new Object();

    public void setLimit(int limit) {
        this.limit=limit;
    }

    /**
     * Configure the handler for rolling through values set
     * in the property file.
     */
    protected void configure() {
        super.configure();
        LogManager manager = LogManager.getLogManager();
        String cname = getClass().getName();

        // The limit is a # of bytes.
        setLimit(LogUtil.getInt(manager, cname + ".limit", 1024 * 1024));
    }

    protected void testRollOver(LogRecord record) {
        if (limit==0) return;
        // A null meter means no file has been opened yet, so a name is chosen before the first
        // write.
        if (meter==null || meter.getN()>=limit) {
            int i=0;
            String previous=null;
            String newName=null;
            // Tries index 0, 1, 2, ... as pattern argument 4 and stops at the first name whose
            // file does not exist; e.g. with %2$s/log-%4$d.log and log-0.log present, i=1 gives
            // log-1.log.
            while (true) {
                try (Formatter f = new Formatter()) {
                    newName=f.format(pattern, new Date(), System.getProperty("user.home"), System.getProperty("java.io.tmpdir"), i, System.getProperty("nexus.var")).toString();
                }
                // A name equal to the previous one means the pattern ignores the index, so the
                // existing file is reused instead of looping forever.
                if (!resolveFile(newName).exists() || newName.equals(previous)) {
                    // Check on currentfileName under lock
                    synchronized (LOCK) {
                        // Keeping the same name leaves the open writer and its meter untouched.
                        if (!newName.equals(currentfileName)) {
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
                    break;
                }
                previous=newName;
                i++;
            }
        }
    }

    /**
     * If a writer is not already open then open it.
     */
    protected void ensureOpen() throws IOException {
        // get writer under lock
        synchronized (LOCK) {
            if (writer == null) {
                File f = resolveFile(currentfileName);
                try {
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    // Every byte goes through meter, which testRollOver compares with limit; this
                    // override ignores the buffer setting.
                    meter=new MeteringOutputStream(Files.newOutputStream(f.toPath(), StandardOpenOption.CREATE,StandardOpenOption.APPEND,StandardOpenOption.WRITE));
                    writer = getEncoding() == null ? new OutputStreamWriter(meter) : new OutputStreamWriter(meter, getEncoding());
                } catch (IOException e) {
                    throw new IOException("Can't open " + f.getAbsolutePath() + " for writing.", e);
                }
            }
        }
    }

    public void publish(LogRecord record) {
        synchronized (LOCK) {
            // super.publish calls flush, which takes LOCK again; Java monitors are reentrant, so
            // this does not block.
            super.publish(record);
        }
    }

    @Override
    public void flush() {
        synchronized (LOCK) {
            super.flush();
        }
    }
}
