package com.ixnemex.util.log.syslog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A simple syslog client for Java.
 *
 * <p>
 * It sends syslog UDP packets according to RFC 3164. At the moment it does not
 * support other features of BSD syslog, such as UNIX socket communications and
 * syslog over TCP.
 * </p>
 */
public class Syslog {
    private String myHostname;
    private InetAddress myAddress; // the resolved address of the syslog server
    private int myPort = 514; // the host port of the syslog server
    private DatagramSocket mySocket; // the socket for UDP comms
    private String myLogName; // the ident tag for syslog messages
    private int myFlags; // log flags
    private final PrintStream myErrorStream; // the error stream

    /**
     * Initialise a new Syslog instance.
     *
     * @param hostname the hostname of the syslog daemon
     * @param port the UDP port of the syslog daemon (default is 514)
     * @throws SocketException if a socket could not be created
     * @param logname the new value for the log name (default is the current
     * thread's name)
     * @param flags the new value for the log flags
     */
    public Syslog( final String hostname,
                   final int port,
                   final String logname,
                   final int flags,
                   final PrintStream errorStream ) throws SocketException {

        // One socket, bound to an ephemeral local port, is opened here and reused for every send.
        this.mySocket = new DatagramSocket();
        this.myHostname = hostname;

        // A port of 0 keeps the default 514.
        if( port != 0 )
            this.myPort = port;

        this.myLogName = logname;
        this.myFlags = flags;
        this.myErrorStream = errorStream;
    }

    /**
     * A resolved server address is cached. With a null hostname the local host is looked up on
     * every call.
     */
    private InetAddress getAddress() throws UnknownHostException {
      if( this.myAddress != null){
        return this.myAddress;
      }else{
        if( this.myHostname != null ){
          this.myAddress = InetAddress.getByName(this.myHostname);
          return this.myAddress;
        }else{
          return  InetAddress.getLocalHost();
        }
      }
    }
  //*********** Facility Codes
    public final static int LOG_KERN = 0;
    public final static int LOG_USER = 1;
    public final static int LOG_MAIL = 2;
    public final static int LOG_DAEMON = 3;
    public final static int LOG_AUTH = 4;
    public final static int LOG_SYSLOG = 5;
    public final static int LOG_LPR = 6;
    public final static int LOG_NEWS = 7;
    public final static int LOG_UUCP = 8;
    public final static int LOG_CRON = 9;
    public final static int LOG_AUTHPRIV = 10;
    public final static int LOG_FTP = 11;

    /**
     * Codes 12 to 15 have no constant, and theFacilityNames holds empty strings at those indexes.
     */
    public final static int LOG_LOCAL0 = 16;
    public final static int LOG_LOCAL1 = 17;
    public final static int LOG_LOCAL2 = 18;
    public final static int LOG_LOCAL3 = 19;
    public final static int LOG_LOCAL4 = 20;
    public final static int LOG_LOCAL5 = 21;
    public final static int LOG_LOCAL6 = 22;
    public final static int LOG_LOCAL7 = 23;
  // **************** level codes
    public final static int LOG_EMERG = 0;
    public final static int LOG_ALERT = 1;
    public final static int LOG_CRIT = 2;
    public final static int LOG_ERR = 3;
    public final static int LOG_WARNING = 4;
    public final static int LOG_NOTICE = 5;
    public final static int LOG_INFO = 6;
    public final static int LOG_DEBUG = 7;

  // *************** options
    public final static int NOPRI = 0x10;

    /**
     * When set, failures to send a message are also written to the error
     * stream.
     */
    public final static int LOG_CONS = 0x02;

    /**
     * When set, every logged message is echoed to the error stream.
     */
    public final static int LOG_PERROR = 0x20;

    /**
     * Build a datagram containing the specified message for the specified
     * facility with the specified severity. Then it sends the message.
     *
     * @param facility the facility code
     * @param severity the severity code
     * @param message the text message to log
     * @throws SyslogException if a packet could not be sent
     */
    public void syslog( final int facility,
                        final int severity,
                        final String message ) throws SyslogException {

        // Only the lookup failure is handled here. The overload below reports its own failures.
        try {

            // send the message to the given host using the given port
            syslog(getAddress(), this.myPort, facility, severity, this.myLogName, message);
        }
        catch( final UnknownHostException ex ) {
            var errString = "Failed to send syslog message: " + ex.getMessage();
            if( (this.myFlags & LOG_CONS) != 0){
                this.myErrorStream.println( errString );
            }
            // Only the message of the lookup failure is carried, not the exception itself.
            throw new SyslogException( errString );
        }
    }

    /**
     * Build a datagram containing the specified message for the specified
     * facility with the specified severity. Then it sends the message to the
     * specified UDP port on the specified syslog host, using the specified log
     * name.
     * <p>
     * This method provides a level of flexibility not possible when going via
     * the current class instance. If you use the syslog object normally, you do
     * not need to use this method.
     * </p>
     *
     * @param address the address of the syslog daemon
     * @param port the UDP port of the syslog daemon
     * @param facility the facility code
     * @param severity the severity code
     * @param logname the name of the calling program (default is the current
     * thread's name)
     * @param message the text message to log
     * @throws SyslogException if a packet could not be sent
     */
    public void syslog( final InetAddress address,
                        final int port,
                        final int facility,
                        final int severity,
                        String logname,
                        final String message )
            throws SyslogException {

        try {
            // The layout is "<PRI>TIMESTAMP TAG: MSG" plus a newline. PRI is at most 191 (23*8+7)
            // for the defined codes, so MessageFormat never adds grouping separators.
            final MessageFormat mf = new MessageFormat( "<{0}>{1} {2}: {3}\n" );

            // RFC 3164 pads days below 10 with a space, so the second pattern is used for them.
            // Locale.US keeps month abbreviations in English.
            final SimpleDateFormat sdf1 = new SimpleDateFormat( "MMM dd HH:mm:ss", Locale.US );
            final SimpleDateFormat sdf2 = new SimpleDateFormat( "MMM  d HH:mm:ss", Locale.US );

            // build the severity value
            final int prifac = priorityAndFacility( severity, facility );

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ISO-8859-1 gives one byte per character. Characters outside it are written as '?'.
            final OutputStreamWriter osw = new OutputStreamWriter( baos, "ISO8859_1" );

            // if a log name was not provide use the current thread's name
            if( logname == null ){
                logname = Thread.currentThread().getName();
            }
            // MMM dd HH:mm:ss
            final Date now = new Date();
            String date;

            // The day of month comes from a separate calendar read in the default time zone.
            if( GregorianCalendar.getInstance().get( GregorianCalendar.DAY_OF_MONTH ) < 10 ){
                date = sdf2.format( now );
            } else {
                date = sdf1.format( now );
            }

            // CALL FORMAT WITH THE OBJECTS TO BE FORMATED
            final String logmessage = mf.format( new Object[] { new Integer( prifac ), date, logname, message } );

            osw.write( logmessage );
            osw.flush();

            byte[] data = baos.toByteArray();
            // Oversized messages are cut to the limit and a note is always printed to the error
            // stream. The cut can drop the trailing newline.
            if (data.length > MAX_DATA_LENGTH) {
                myErrorStream.println("Syslog: data truncated from " + data.length + " bytes to " + MAX_DATA_LENGTH + " bytes");
                data = Arrays.copyOf(data, MAX_DATA_LENGTH);
            }

            // create a DatagramPacket
            final DatagramPacket p = new DatagramPacket( data, data.length, address, port );
            this.mySocket.send( p );

        } catch( final Exception ex ) {
            // Any failure here, I/O errors included, becomes a SyslogException with the original
            // exception as cause.
            var errString = "Failed to send syslog message: " + ex.getMessage();
            if( (this.myFlags & LOG_CONS) != 0){
                this.myErrorStream.println( errString );
            }
            throw new SyslogException( "Failed to send syslog message", ex );
        }
        // Echoing happens only after a successful send. It uses the instance log name even when a
        // different logname was passed.
        if( (this.myFlags & LOG_PERROR) != 0){
            this.myErrorStream.println( this.myLogName + ": " + message );
        }
    }

    /**
     * 65507 is the largest UDP payload over IPv4: 65535 minus 20 bytes of IP header and 8 bytes of
     * UDP header.
     */
    private static final int MAX_DATA_LENGTH = 65507;

    /**
     * Converts a facility and a level into an RFC 3164 priority level.
     *
     * @param priority the level value.
     * @param facility the facility value.
     * @return an integer of (8 * facility + priority) according to the RFC.
     */
    private static int priorityAndFacility( final int priority, final int facility ) {
        // Equals 8*facility+priority only while priority is 0..7. For example, LOG_LOCAL0 (16)
        // with LOG_INFO (6) gives 134.
        return (facility << 3) | priority;
    }
//******************** FACILITIES values
    public static final String[] theFacilityNames = {
        "kern","user","mail","daemon","auth","syslog","lpr","news","uucp",
        "cron","authpriv","ftp","","","","","local0","local1","local2",
        "local3","local4","local5","local6","local7"
    };
}
