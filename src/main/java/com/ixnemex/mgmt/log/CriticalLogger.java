/*
 * Appends a timestamped message to a fixed log file in the working directory and echoes each line
 * to standard error. If a throwable is given, it adds one "Cause:" line for each link of its cause
 * chain, then prints the stack trace of the innermost cause. The file is opened in append mode and
 * closed on every call. If the file cannot be opened, the message goes to standard error only.
 */
package com.ixnemex.mgmt.log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CriticalLogger
{
	private static final String theFilename = "critical.log";
	/**
	 * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized log method.
	 */
	private static final DateFormat theDateString = new SimpleDateFormat("yyMMdd-HHmmss", Locale.ENGLISH);
	
	private CriticalLogger()
	{
	}
	
	public static void log(String msg)
	{
		log(msg, null);
	}
	
	public static synchronized void log(String msg, Throwable cause)
	{
		String dateString = theDateString.format(new Date());
		String logMsg = dateString + "  " + msg;
        // The only IOException here comes from opening the file, because PrintWriter swallows
        // write errors, so the catch below still holds the first message line.
        try (
        	PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(theFilename, true), StandardCharsets.ISO_8859_1)), true);
        )
        {

            out.println(logMsg);
        	System.err.println(logMsg);
        	Throwable origin = null;
        	// After the loop, origin is the deepest cause, the one whose getCause returned null.
        	while(cause != null)
        	{
        		origin = cause;
        		logMsg = dateString + "  Cause: " + cause;
                out.println(logMsg);
            	System.err.println(logMsg);
        		cause = cause.getCause();
        	}
        	if(origin != null)
        	{
           		origin.printStackTrace(out);
        		origin.printStackTrace(System.err);
        	}
        }
        catch (IOException e)
        {
        	System.err.println("Could not write to " + theFilename + ": " +  e.getMessage());
        	System.err.println(theFilename + ": " + logMsg);
         }
	}
}
