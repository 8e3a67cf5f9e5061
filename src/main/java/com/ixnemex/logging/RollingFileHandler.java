/*
 * Base java.util.logging handler that writes formatted records to a file whose name subclasses
 * choose and may change between records. The constructor reads its settings from the LogManager
 * under the concrete class name. On each publish, testRollOver first picks the current file name
 * and may drop the writer, then ensureOpen opens an appending writer on that name, and the record
 * is written and flushed. The formatter's head is written once, and its tail is written on close
 * only if that file is still current.
 */
package com.ixnemex.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

public abstract
class RollingFileHandler
    extends Handler
{
    /**
     * File name pattern; subclasses pass it to java.util.Formatter with the date, user.home,
     * java.io.tmpdir, a subclass-specific value and the nexus.var system property as arguments 1
     * to 5.
     */
    protected String pattern;
    protected String currentfileName;
    /**
     * Null while no file is open; testRollOver nulls it on a switch so that ensureOpen opens the
     * new currentfileName.
     */
    protected Writer writer;

    /**
     * Never reset, so only the first file this handler writes to gets the formatter's head.
     */
    private boolean doneHeader;
    /**
     * The file that got the head; close writes the tail only there.
     */
    private String headFile;
    /**
     * Only compared with zero: any other value makes ensureOpen wrap the file stream in a
     * default-sized BufferedOutputStream.
     */
    private int bufferSize = 0;
    private boolean alwaysFlush = true;

    public
    RollingFileHandler() {
        configure();
    }

    public void setPattern(String pattern) {
        this.pattern=pattern;
    }

    /**
     * Configure the handler for rolling through values set
     * in the property file.
     */
    protected void configure() {
        LogManager manager = LogManager.getLogManager();
        String cname = getClass().getName();

        String p = manager.getProperty(cname + ".pattern");
        if (p == null) {
            // Subclasses pass user.home as argument 2, so a home of /home/u gives /home/u/out.log.
            p = "%2$s/out.log";
        }
        setPattern(p);

        setLevel(LogUtil.getLevel(manager, cname + ".level", Level.ALL));
        setFilter(LogUtil.getFilter(manager, cname + ".filter", null));
        setFormatter(LogUtil.getFormatter(manager, cname + ".formatter", new XMLFormatter()));
        try {
            setEncoding(LogUtil.getString(manager, cname + ".encoding", null));
        }
        catch (Exception ex) {
            // An unsupported encoding falls back to the platform default by setting null.
            try {
                setEncoding(null);
            }
            catch (Exception ex2) {
                // doing a setEncoding with null should always succeed
            }
        }
        bufferSize = LogUtil.getInt(manager, cname + ".buffer", 0);
    }

    public void
    close()
        throws SecurityException
    {
        if (writer == null) {
            return;
        }
        try {
            // The tail belongs only in the file that received the head; after a roll over, the
            // current file has neither.
            if (currentfileName.equals(headFile)) {
                this.writer.write(getFormatter().getTail(this));
                headFile = null;
            }
            this.writer.close();
        }
        catch (IOException e) {
            reportError(null, e, ErrorManager.CLOSE_FAILURE);
        }
    }

    public void
    flush()
    {
        if (writer == null) {
            return;
        }
        try {
            this.writer.flush();
        }
        catch (IOException e) {
            reportError(null, e, ErrorManager.FLUSH_FAILURE);
        }
    }

    public synchronized void
    publish(LogRecord record)
    {
        if (!isLoggable(record)) {
            return;
        }

        // May change currentfileName and null the writer, so it has to run before ensureOpen.
        testRollOver(record);

        try {
            ensureOpen();
        }
        catch (IOException e) {
            reportError(null, e, ErrorManager.OPEN_FAILURE);
        }

        String msg;
        try {
            msg = getFormatter().format(record);
        }
        catch (Exception ex) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
            return;
        }
        try {
            if (!doneHeader) {
                writer.write(getFormatter().getHead(this));
                headFile = currentfileName;
            }
            doneHeader = true;
            // notice, only write out the head after the formatter when the log message needs to be written out
            writer.write(msg);
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }
        // alwaysFlush is set to true and not changed here, so every record is flushed at once.
        if (alwaysFlush) {
            flush();
        }
    }


    /**
     * Test the given log record for roll over.
     */
    protected abstract void testRollOver(LogRecord record);

    /**
     * If a writer is not already open then open it.
     */
    protected void ensureOpen() throws IOException {
        if (writer == null) {
            File f = resolveFile(currentfileName);
            try {
                if (!f.getParentFile().exists()) {
                    if (!f.getParentFile().mkdirs()) {
                        reportError("Unable to create logging directory: " + f.getAbsolutePath(), null, ErrorManager.OPEN_FAILURE);
                    }
                }
                if (bufferSize == 0) {
                    // Opened in append mode, so an existing file is continued rather than
                    // truncated; a null encoding uses the platform default charset.
                    writer = getEncoding() == null ? new OutputStreamWriter(new FileOutputStream(f, true)) : new OutputStreamWriter(new FileOutputStream(f, true), getEncoding());
                } else {
                    writer = getEncoding() == null ? new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f, true))) : new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f, true)), getEncoding());
                }
            } catch (IOException e) {
                throw new IOException("Can't open " + f.getAbsolutePath() + " for writing.", e);
            }
        }
    }

    /**
     * Return a File corresponding to the given file name.
     */
    protected File resolveFile(String file)
    {
        File f = new File(file);
        if (f.isAbsolute()) {
            return f;
        }
        // Relative names are resolved against user.dir, e.g. logs/a.log with user.dir /srv gives
        // /srv/logs/a.log.
        return new File(new File(System.getProperty("user.dir")).getAbsoluteFile(), f.getPath());
    }
}
