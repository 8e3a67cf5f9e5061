/*
 * Daemon thread that reads newline-terminated commands from a stream. It matches each trimmed,
 * lower-cased line against "stop", "continue" and "pause", whose list index equals the stopped,
 * running and paused constants. A match is passed to the receiver, and any other non-blank line is
 * logged and ignored. The thread never exits on its own; it keeps looping for the life of the
 * process.
 */
package com.ixnemex.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <h2>Слушает входящий поток на команды, парсит их, и если команда известна, пересылает их в {@link com.ixnemex.service.ServiceSignalReceiver}-у</h2>
 */
public class ServiceSignalListener extends Thread {
    protected InputStream myInputStream;
    protected ServiceSignalReceiver receiver;
    
    private Logger log = Logger.getLogger(getClass().getName());
    
    /**
     * Доступные команды; индекс команды в списке совпадает с кодом состояния
     * @see com.ixnemex.service.ServiceSignalReceiver
     */
    protected static List theAvailableCommands = Arrays.asList(new String[] {"stop", "continue", "pause"});

    public ServiceSignalListener(InputStream is, ServiceSignalReceiver receiver) {
        super("Service Signal Listener");
        setDaemon(true);
        myInputStream = is;
        this.receiver = receiver;
    }

    @Override
    public void run() {        
        while (true)
        {
        	
        	try
        	{
        		// One-second pause before each command line is read.
        		Thread.sleep(1000);
        	}
        	catch (final Exception e)
        	{}
        	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	int lastChar;
        	long lastSleep = 0;
 
        	try
        	{
				while (true)
				{	
					lastChar = myInputStream.read();
					// At end of stream the read is retried after a growing wait of 100, 200 and so
					// on, capped at 2000 ms. A source with no writer is polled rather than ending
					// the thread; after five empty reads in a row the wait is 500 ms.
					if (lastChar < 0)
					{
						try
						{
							lastSleep = Math.min(lastSleep + 100, 2000);
				        	Thread.sleep(lastSleep);
						}
						catch (final InterruptedException e)
						{
						}
						continue;
					}
					// Any byte received resets the back-off.
					lastSleep = 0;
					if (lastChar == '\n')
					{
						break;
					}
					else if (lastChar < 0)
					{
						continue;
					}
					baos.write(lastChar);
				}
        	}
        	catch (IOException e)
            {
        		// A read failure ends the current line. Bytes collected so far are still parsed
        		// below, and the outer loop tries again after its pause.
        		String msg = e.getMessage();
        		if (msg == null || msg.length() == 0)
            		msg = e.toString();
            	
            	log.log(
            		Level.SEVERE, 
            		"Failed to read from the source pointed to by the \"service\" command line parameter: {0}", 
            		new Object[] { msg }
        		);
            }           

            // Bytes are decoded with the platform default charset.
            String newState = new String(baos.toByteArray());
            if (newState == null)
            	continue;

            // Blank lines, including a lone line break, are skipped without logging.
            if ((newState = newState.trim()).length() > 0)
            {
	            // Example: the line "Pause\r" is trimmed and lower-cased to "pause", which has
	            // index 2 and equals thePaused.
	            int state = theAvailableCommands.indexOf(newState.toLowerCase());
	            if (state >= 0)
	            {
	        		receiver.setRunningState(state);
	            }
	            else
    		    {
    		    	log.log(Level.WARNING, "Got erronous state change command {0}. Ignored", new Object[] { newState });
    		    }
    		}
    	}
    }
}
