/*
 * Writes formatted notifications to a dated log file and moves to a new file at each period
 * boundary. The constructor reads the prefix, file-date pattern, period and offset, and registers
 * three notification types. It then opens the first file through switchFile and starts a Scheduler
 * thread, which sleeps until the next boundary and calls switchFile again. log and switchFile are
 * synchronized on the logger, so writes and file swaps never overlap. Received notifications are
 * formatted by formatFullText and written through log.
 */
package com.ixnemex.mgmt.log;

import com.ixnemex.file.FileUtil;
import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.service.ServiceRunnable;
import com.ixnemex.service.ServiceThread;
import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.ConfigNodeUtil;
import com.ixnemex.util.config.tree.ConfigNodeWithDefault;
import com.ixnemex.util.time.PeriodicEvent;
import com.ixnemex.util.time.TimeSpan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationListener;

public class FileLogger extends Logger implements NotificationListener
{
	/**
	 * This is a file prefix or a directory; a relative path is resolved against
	 * FileUtil.getBaseDirectory().
	 */
	protected String myPrefix;
	/**
	 * Absolute name of the open file; it stays null until the first successful switchFile.
	 */
	protected String myCurrentFile;
	protected TimeSpan myPeriod;
	protected TimeSpan myOffset;
	/**
	 * Stays null until a file has been opened; log drops messages while it is null.
	 */
	protected BufferedWriter myBufferedWriter;
	/**
	 * Formats the date part of file names and also the last-modified date of an existing file, so
	 * the two can be compared.
	 */
	protected SimpleDateFormat myFileDateFormat;
	
	protected static final String theFileDate = "filedate";
	protected static final String thePrefix = "prefix";
	protected static final String thePeriod = "period";
	protected static final String theOffset = "offset";
	protected static final String theFileSuffix = ".log";
	protected static final String theDefaultFileDate = "yyMMdd";
	protected static final String theDefaultPeriod = "P1D";
	
	public String theStopLoggingTo;
	public String theStartLoggingTo;
	public String theFailedToOpenNewLogfile;
	
	public class Scheduler extends ServiceRunnable
	{
		public Scheduler()
		{
			super();
		}

		@Override
		public void run()
		{
			while (true)
			{
				Instant next = PeriodicEvent.getNextOccurrenceOfPeriod(Instant.now(), myOffset, myPeriod);
				
				try
				{
					// An interrupt only wakes the thread early; if it is still running, the file
					// is switched anyway.
					ServiceThread.sleep(next);
				}
				catch (InterruptedException e)
				{
				}
				if (myRunningState == 0)
				{
					return;
				}

				switchFile();
			}
		}
	}
	
	public FileLogger(ConfigNode config) throws Exception
	{
		super(config);
		// Wraps the config so that keys it lacks are taken from the shared default logger format.
		config = new ConfigNodeWithDefault(config, theDefaultLoggerFormat);

		String domain = myObjectName.getDomain();
		theStopLoggingTo = domain + ".log.stopLoggingTo";
		theStartLoggingTo = domain + ".log.startLoggingTo";
		theFailedToOpenNewLogfile = domain + ".log.failedToOpenNewLogfile";
		
		myPrefix = config.getMandatoryItem(thePrefix);
		String fileDate = config.get(theFileDate, theDefaultFileDate);
		myFileDateFormat = new SimpleDateFormat(fileDate);

		// The period defaults to P1D, one day; the offset stays null when it is not configured.
		myPeriod = parsePeriod(config.getNode(thePeriod), theDefaultPeriod);
		myOffset = parsePeriod(config.getNode(theOffset), null);
		
		myObjectName.addProperties("type=fileLogger, prefix=" + myPrefix);
		myNotificationTable.put(theStopLoggingTo, new ID2Notification(this, "oper", 1, theStopLoggingTo, "Stop logging to: {0}", myObjectName));
		myNotificationTable.put(theStartLoggingTo, new ID2Notification(this, "oper", 1, theStartLoggingTo, "Start logging to {0}.", myObjectName));
		myNotificationTable.put(theFailedToOpenNewLogfile, new ID2Notification(this, "oper", 4, theFailedToOpenNewLogfile, "Failed to open new log file {0}.", myObjectName));

		// The first file is opened before the thread starts; if opening fails, messages are
		// dropped until a later switch succeeds.
		switchFile();
		new ServiceThread(new Scheduler(), "Periodic file: " + myPrefix + " (period " + myPeriod.toIso8601() + ")").start();
	}
	
	@Override
	public void handleNotification(Notification not, Object handbackObject)
	{
		log(formatFullText(not));
	}
	
	/**
	 * Each line is flushed at once; on a write error the line is reported to CriticalLogger and is
	 * not retried.
	 */
	public synchronized void log(String s)
	{
		if (myBufferedWriter == null)
		{
			return;
		}
		try
		{
			myBufferedWriter.write(s);
			myBufferedWriter.newLine();
			myBufferedWriter.flush();
		}
		catch (Exception e)
		{
			CriticalLogger.log("Error when logging to. Log message = " + s, e);

		}
	}
	
	/**
	 * Returns the default when the node or its value is missing, and null when there is no default
	 * either. A parse failure becomes an IllegalArgumentException naming the config key.
	 */
	protected TimeSpan parsePeriod(ConfigNode cn, String defaultPeriod) throws Exception
	{
		String period = cn != null ? cn.getValue() : null;
		if (period == null)
		{
			if (defaultPeriod == null)
			{
				return null;
			}
			else
			{
				period = defaultPeriod;
			}
		}
		try
		{
			return new TimeSpan(period);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Failed to parse time period specified in " + ConfigNodeUtil.getFullKey(cn));
		}
	}
	
	protected synchronized void switchFile()
	{
		Date now = new Date();
		String dateString = myFileDateFormat.format(now);
		String completeFilename = null;
		// Appending is considered only on the first open; files opened at a later rotation are
		// truncated.
		boolean appendFile = myBufferedWriter == null;
		BufferedWriter bw = null;
		try
		{
			//Edit name before open
			File f = new File (myPrefix);
			if (!f.isAbsolute())
			{
		    	f = new File (FileUtil.getBaseDirectory(), myPrefix);
			}
			
			File parent = f.getParentFile();
			if(!parent.exists())
			{
				parent.mkdirs();
			}
			
			// A prefix "logs/app" gives "<base>/logs/app-<date>.log"; an existing directory as
			// prefix gives "<dir>/<date>.log".
			completeFilename = f.getAbsolutePath() + (f.isDirectory() ? File.separator : "-") + dateString + theFileSuffix;
			if(appendFile)
			{
				f = new File(completeFilename);
				if(f.exists())
				{
					Date modified = new Date(f.lastModified());
					String modifiedString = myFileDateFormat.format(modified);
					// An existing file whose modification date formats differently and is earlier
					// than now belongs to an earlier period, so it is overwritten rather than
					// appended to.
					if (!modifiedString.equals(dateString) && modified.before(now))
					{
						appendFile = false;
					}
				}
			}
			
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(completeFilename, appendFile), myEncoding));
		}
		catch (IOException e)
		{
			// On failure the previous writer and file name stay in use.
			fireNotification(theFailedToOpenNewLogfile, new Object[] {completeFilename});
			return;
		}
		BufferedWriter old = null;
		
		if (myCurrentFile != null)
		{
			fireNotification(theStopLoggingTo, new Object[] {myCurrentFile});
			old = myBufferedWriter;
		}
		
		// The new writer is installed before the old one is closed, so log always has an open
		// writer to use.
		myCurrentFile = completeFilename;
		myBufferedWriter = bw;
		fireNotification(theStartLoggingTo, new Object[] {myCurrentFile});
		if(old != null)
		{
			try {
				old.flush();
				old.close();
			} catch (IOException ee) 	{}
		}	
	}
	
	@Override
	public String toString()
	{
		return "file(" + myPrefix + "," + myPeriod + "," + myOffset + ")";
	}
}
