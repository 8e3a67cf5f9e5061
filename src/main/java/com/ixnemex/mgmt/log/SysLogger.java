/*
 * Sends management notifications to a syslog receiver, with the syslog level derived from the
 * notification's class and severity. The constructor merges its configuration with static defaults
 * (localhost, port 754, facility local7) and resolves the facility. It then tries to create the
 * Syslog sender at once; if socket creation fails, getSyslog tries again on each later call. log
 * maps the level and hands the formatted text to that single sender, reporting any failure on
 * standard error instead of throwing.
 */
package com.ixnemex.mgmt.log;

import com.ixnemex.mgmt.ID2Notification;
import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.ConfigNodeUtil;
import com.ixnemex.util.config.tree.ConfigNodeWithDefault;
import com.ixnemex.util.log.syslog.Syslog;

import java.io.PrintStream;
import java.net.SocketException;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationListener;

public class SysLogger extends Logger implements NotificationListener {
    
    private final PrintStream myErrorStream;
    
    public String toString(){
        return "syslog("+myHost+","+myPort+","+myFacility+")";
    }
    public SysLogger(ConfigNode config) throws Exception {
        super(config);
 
        ConfigNode cn = new ConfigNodeWithDefault(config, theDefaultConfig);

        myHost = cn.get(theHost);
        // The port is read from the raw config with its own fallback of 754, which matches the
        // value in the default tree.
        myPort = config.getInt(thePort, 754);
        myFacility = -1;
        String s = cn.get(theFacility);
        // The facility may be a number or a name. A name is compared ignoring case, and its index
        // in Syslog.theFacilityNames becomes the code; anything else leaves -1 and fails below.
        try {
            myFacility = Integer.parseInt(s);
        }
        catch (NumberFormatException ignore){
            for (int i = 0; i < Syslog.theFacilityNames.length; i++){
                if (Syslog.theFacilityNames[i].equalsIgnoreCase(s)){
                    myFacility = i;
                    break;
                }
            }
        }
        if (myFacility < 0) throw new IllegalArgumentException("Unknown syslog facility: " + ConfigNodeUtil.getFullKey(cn) + "=" + s);

        myObjectName.addProperties("type=sysLogger, host="+myHost+",displayName=syslog to "+myHost);
        myErrorStream = System.err;
        
        try {
            getSyslog();
        } catch (SocketException e) {
            CriticalLogger.log("Syslogger failed to create socket. ", e );
        }
    }
    
    /**
     * Creates the sender once and reuses it, tagged with the name of the thread that first
     * succeeds here, usually the one running the constructor. Later setHost or setPort calls do
     * not change a sender that already exists.
     */
    protected Syslog getSyslog() throws SocketException
    {
        if (mySyslog == null)
        {
            mySyslog = new Syslog(myHost, myPort, Thread.currentThread().getName(), 0, myErrorStream);
        }
        return mySyslog;
    }
    
    public void handleNotification(Notification n, Object handbackObject){
        log(n);
    }
    public void log(Notification n){
        // operational severities 5..1 map to syslog levels 2 (critical) .. 6 (informational),
        // trace notifications map to 7 (debug)
        
        int syslogSeverity = Syslog.LOG_INFO; // most logs are info
        
        // These cases go out at LOG_INFO: notifications of other types, and ID2Notifications whose
        // class is neither "oper" nor "trace", or whose oper severity matches none of the five
        // constants.
        if (n instanceof ID2Notification){
            int cmSeverity = ((ID2Notification)n).getSeverity();
            
            if(((ID2Notification)n).getNotificationClass().equals("oper")) {
                
                if (cmSeverity == ID2Notification.theCritical){
                    syslogSeverity = Syslog.LOG_CRIT;
                }
                if (cmSeverity == ID2Notification.theError){
                    syslogSeverity = Syslog.LOG_ERR;
                }
                if (cmSeverity == ID2Notification.theWarning){
                    syslogSeverity = Syslog.LOG_WARNING;
                }
                if (cmSeverity == ID2Notification.theNotice){
                    syslogSeverity = Syslog.LOG_NOTICE;
                }
                if (cmSeverity == ID2Notification.theInfo){
                    syslogSeverity = Syslog.LOG_INFO;
                }
                
            }
            if(((ID2Notification)n).getNotificationClass().equals("trace")) {
                syslogSeverity = Syslog.LOG_DEBUG;
            }
        }
        
        // Every exception is caught here, so a failing syslog is reported on the error stream and
        // never reaches the caller.
        try{
            getSyslog().syslog(myFacility, syslogSeverity, formatFullText(n));
            
        }
        catch(Exception e){
            myErrorStream.println("Syslog failed to log");
            e.printStackTrace(myErrorStream);
        }
        
    }
    
    public void setHost(String name){
        myHost = name;
    }
    
    public void setPort(int port){
        myPort = port;
    }
    
    protected Syslog mySyslog;
    protected String myHost;
    protected int myPort;
    protected int myFacility;

    protected static final  String theHost = "host";
    protected static final  String thePort = "port";
    protected static final  String theFacility = "facility";

    /**
     * Shared by every instance and not final, so changing it affects the defaults of SysLoggers
     * built afterwards.
     */
    protected static  ConfigNode theDefaultConfig = new ConfigNode();
    static {
        theDefaultConfig.set(theHost, "localhost");
        theDefaultConfig.setInt(thePort, 754);
        theDefaultConfig.set(theFacility,"local7");
    }
}
