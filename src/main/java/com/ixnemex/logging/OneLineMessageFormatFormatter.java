package com.ixnemex.logging;

import com.ixnemex.text.format.MessageFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * This formatter writes a log record on one line.  It uses the MessageFormat formatter to
 * substitute the record's parameters.
 */
public
class OneLineMessageFormatFormatter
    extends Formatter
{
    /**
     * Date, args and the SimpleDateFormat are reused across calls. format and formatMessage are
     * synchronized, so only one record uses them at a time.
     */
    Date d = new Date();

    Object[] args = new Object[1];

    /**
     * Includes milliseconds and a numeric zone offset such as +0100.
     */
    Format dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * the transaction id manager to get the transaction id bound to the
     * current thread.
     */
    protected static TransactionIdManager transactionIdMgr = new TransactionIdManager();

    /**
     * Format the given LogRecord.
     * @param record the log record to be formatted.
     * @return a formatted log record
     */
    public synchronized String format(LogRecord record)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(formatTime(record));
        sb.append(" ");

        String message = formatMessage(record);
        // A thread with no id appends the text "null".
        String tid = TransactionIdManager.getTransactionId();
        sb.append(tid);
        sb.append(" ");
        // Layout: time, transaction id, level, ": ", message, then any stack trace and a line
        // separator.
        sb.append(record.getLevel());
        sb.append(": ");
        sb.append(message);
        sb.append(" ");

        if (record.getThrown() != null) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // A stack trace spans several lines, so a record with a throwable is not one line.
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            }
            catch (Exception ex) {
                // Failures while rendering the stack trace are ignored.
            }
        }

        sb.append(System.getProperty("line.separator"));

        return sb.toString();
    }

    /**
     * Time the log record was created.
     */
    private StringBuffer formatTime(LogRecord record)
    {
        d.setTime(record.getMillis());
        args[0] = d;
        StringBuffer text = new StringBuffer();
        text.append(dateFormat.format(d));
        return text;
    }

    /**
     * Replace carriage returns and line feeds with spaces.
     */
    private String removeLineBreaks(String msg) {
        if (msg == null) {
            return null;
        }
        return msg.replaceAll("[\\r\\n]", " ");
    }

    // helper to say if an object array is null or has no elements.
    private boolean emptyArray(Object[] arr) {
        return arr == null || arr.length == 0;
    }

    /**
     * Format the message, substituting the record's parameters.
     */
    public synchronized String formatMessage(LogRecord record)
    {
        String format = record.getMessage();
        ResourceBundle catalog = record.getResourceBundle();
        if (catalog != null) {
            try {
                // The raw message is the bundle key; a missing key keeps the raw message.
                format = catalog.getString(record.getMessage());
            }
            catch (MissingResourceException ex) {
                // Drop back to raw message
                format = record.getMessage();
            }
        }
        String exception = null;
        try {
            Object[] parameters = record.getParameters();

            // Do substitution by explicit parameters.
            if (!emptyArray(parameters)
                && format.contains("{")) {
                // Parameters are substituted only when the message has at least one "{".
                if (format.indexOf("{") != format.lastIndexOf("{")) {
                    format = MessageFormat.format(format, parameters);
                } else if (!(parameters instanceof Object[])) {
                    format = MessageFormat.format(format, new Object[] { parameters });
                } else {
                    format = MessageFormat.format(format, parameters);
                }
            }
        }
        catch (Exception ex) {
            StringWriter w = new StringWriter();
            ex.printStackTrace(new PrintWriter(w));
            exception = w.toString();
        }

        // Kill line breaks if we get above fine.
        if (record.getLevel().intValue() > Level.FINE.intValue()) {
            format = removeLineBreaks(format);
        }

        if (exception != null && (System.getProperty("com.ixnemex.logging.DEBUG") != null)) {
            // Newlines inside the trace become "/", so it adds only one line.
            format += "\n---" + exception.replace('\n', '/');
        }

        return format;
    }
}
