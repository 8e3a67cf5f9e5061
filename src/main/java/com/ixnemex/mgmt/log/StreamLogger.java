/*
 * Writes each formatted management notification as one line, to standard error, standard output or
 * a TCP socket. The constructor picks the destination from the "type" setting, and any other value
 * selects socket mode, defaulting to localhost:5151. A non-null myHost marks socket mode. In that
 * mode the synchronized log method opens the connection lazily, reopens it after write errors and
 * backs off for ten seconds after a failure.
 */
package com.ixnemex.mgmt.log;

import com.ixnemex.util.config.tree.ConfigNode;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.regex.Pattern;

import se.jalrelin.javax.management.Notification;

public class StreamLogger extends Logger {

    public static final String theType = "type";
    public static final String theHost = "host";
    public static final String thePort = "port";

    public StreamLogger(ConfigNode config) throws Exception {
        super(config);
        String dest;
        if (config.get(theType).equalsIgnoreCase("stderr")) {
            myOut = System.err;
            dest = "stderr";
        } else if (config.get(theType).equalsIgnoreCase("stdout")) {
            myOut = System.out;
            dest = "stdout";
        } else {
            String host = config.get(theHost);
            String port = config.get(thePort);
            // Assigning myHost here is what switches handleNotification into socket mode, while
            // myOut stays null so log opens the connection on first use.
            dest = (myHost = (host != null) ? host : "localhost") + ":" + (myPort = Integer.parseInt((port != null) ? port : "5151"));
        }
        myObjectName.addProperties(theType + "=" + "StreamLogger" + "," + "displayName=Logger on " + dest);
    }
    @Override
    public void handleNotification(Notification n, Object handbackObject) {
        String message = formatFullText(n);
        if (myHost != null){
            log(message);
        }else{
            if(isConsoleStream(myOut) && shouldSuppressMessageDuringStartup(message))
                return;
            myOut.println(message);
        }
    }
    private static boolean isConsoleStream(PrintStream s){
        return s == System.out || s == System.err;
    }
    /**
     * replaceAll turns "{1}" into ".*", giving ".* MBean of type .* added to the MBean server",
     * which must match the whole formatted text.
     */
    private static final Pattern SUPPRESSED_MESSAGES
        = Pattern.compile(".* " + "MBean of type {1} added to the MBean server".replaceAll("\\{.}",".*"));
    private boolean shouldSuppressMessageDuringStartup(String message){
        return SUPPRESSED_MESSAGES.matcher(message).matches();
    }
    
    public synchronized void log(String message){
        try{
            // At most two attempts are made: if a write on an existing connection reports an
            // error, that stream is closed and one fresh connection is tried.
            for (int r = 0; r < 2; r++){
                if (myOut == null){
                    // Within 10000 ms of the last failure the message is dropped instead of
                    // reconnecting, so a failure at time t skips every call until t+10 s.
                    if (myErrorTime != 0 && System.currentTimeMillis() - myErrorTime < 10000) return;
                    myOut = new PrintStream(new Socket(myHost, myPort).getOutputStream(), true, myEncoding);
                }
                myOut.println(message);
                if (!myOut.checkError()){
                    myErrorTime = 0;
                    return;
                }
                myOut.close();
                myOut = null;
            }
        }catch(IOException ex){
            myOut = null;
            System.err.println("StreamLogger: "+myObjectName.getDisplayName()+", "+ex);
        }
        myErrorTime =  System.currentTimeMillis();
    }

    public String toString(){
        return "stream("+myHost+","+myPort+")";
    }
    private PrintStream myOut;
    private String myHost;
    private int myPort = -1;
    private long myErrorTime;
}
