/*
 * Switches the inherited log file to a new name built from a date format pattern. Before a record
 * is handled, testRollOver formats the pattern with the current time. When the result differs from
 * the current name, it flushes and closes the writer and stores the new name.
 */
package com.ixnemex.logging;

import java.io.IOException;
import java.util.Date;
import java.util.Formatter;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;

public class TimeRollingFileHandler
    extends RollingFileHandler
{
    /**
     * Earliest time, in milliseconds, at which testRollOver recomputes the file name. It starts at
     * construction time, so the first record always checks.
     */
    private long nextCheck = System.currentTimeMillis();

    @Override
    protected synchronized void testRollOver( final LogRecord record )
    {
        if ( System.currentTimeMillis() < nextCheck )
        {
            // nothing to do yet
            return;
        }
        final String newName;
        try ( Formatter f = new Formatter() )
        {
            // Positional arguments are %1$ the current date, %2$ user.home, %3$ java.io.tmpdir,
            // %4$ null and %5$ nexus.var. For example, the pattern %1$tF.log gives a new name once
            // a day.
            newName = f.format(pattern, new Date(), System.getProperty( "user.home" ), System.getProperty( "java.io.tmpdir" ), null, System.getProperty( "nexus.var" )).toString();
        }

        if ( newName.equals( currentfileName ) )
        {
            return;
        }

        if ( writer != null )
        {
            flush();
        }

        try
        {
            if ( writer != null )
            {
                writer.close();
            }
        }
        catch ( final IOException e )
        {
            reportError( null, e, ErrorManager.CLOSE_FAILURE );
        }
        finally
        {
            writer = null;
        }

        currentfileName = newName;

        // Advances from the previous check time, not from now, and only after a name change. Until
        // the name changes, every record reformats the pattern.
        nextCheck += 10000;
    }

}
