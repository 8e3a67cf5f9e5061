package com.ixnemex.mgmt;

import com.ixnemex.mgmt.filter.FilterFactory;
import com.ixnemex.mgmt.log.CriticalLogger;
import com.ixnemex.mgmt.log.Logger;
import com.ixnemex.mgmt.log.LoggerFactory;
import com.ixnemex.service.ServiceSignalBroadcaster;
import com.ixnemex.service.ServiceSignalReceiver;
import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.config.tree.NumberedNodeComparator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import se.jalrelin.javax.management.MBeanServer;
import se.jalrelin.javax.management.NoSuchBroadcasterException;
import se.jalrelin.javax.management.NotificationFilter;

/**
 * Agent controls most of what happens in a process. At first, an object of the
 * class Agent has to be instantiated. The constructor will read the
 * configuration and instantiate the loggers and connector. Use the
 * method init to cause an agent to be instantiated.
 */
public class Agent
    implements ServiceSignalReceiver
{
    protected static Agent theInstance;
    protected String myDomain;
    protected MBeanServer myMBeanServer;
    protected BroadcastersConcentrator myBroadcastersConcentrator;
    protected ConnectorAtAgent myConnectorAtAgent;
    protected List<Logger> myLoggers;
    protected ServiceStatus myServiceStatus;

    protected static final String theDomain = "domain";
    protected static final String theDefaultAgent = "default-agent";

    protected static final String theLog = "log";
    protected static final String theServiceStatus = "serviceStatus";
    protected static final String theFilterDefinitions = "filterdef";
    protected static final String theLoggerDefinitions = "loggerdef";

    /**
     * Constructs an object of the class Agent. Usually, the static method init
     * needs to be called instead.
     */
    public Agent()
    {
        // Every construction replaces the static instance, so the most recently built Agent is the
        // one getInstance returns.
        theInstance = this;
        myLoggers = new ArrayList<Logger>();
    }

    /**
     * Constructs an object of the class Agent.
     *
     * @param config ConfigNode with an agent configuration.
     * @throws NoSuchBroadcasterException
     */
    public Agent(final ConfigNode config)
        throws NoSuchBroadcasterException
    {
        this();

        myDomain = config.get( "domain" );

        myMBeanServer = MBeanServer.init();

        final boolean connectToSupervisor = config.getBoolean( "connectToSupervisor", false );
        myBroadcastersConcentrator = BroadcastersConcentrator.getInstance();
        if (myBroadcastersConcentrator == null)
          myBroadcastersConcentrator = new BroadcastersConcentrator(myDomain,
              connectToSupervisor);

        // Listeners are cleared before the loggers are added. Because the concentrator may be
        // reused, a second Agent would otherwise leave the previous loggers attached alongside its
        // own.
        myBroadcastersConcentrator.removeAllNotificationListeners();

        ConfigNode cn;

        cn = config.getNode( theLog );
        if ( cn != null)
        {
            instantiateLoggers( cn );
        }

        // The connector is set up after the loggers, so anything it fires can already reach them.
        myConnectorAtAgent = ConnectorAtAgent.init( myDomain, config );

        cn = config.getNode( theServiceStatus );
        if ( null != cn )
        {
            myServiceStatus = new ServiceStatus( myDomain, cn );
        }

        // The agent registers for signals last, once it is fully built. A signal with state 0 then
        // runs callBeforeShutdown.
        ServiceSignalBroadcaster.getInstance().registerServiceSignalReciever( this );
    }

    /**
     * Calls methods that are relevant to run before an orderly shutdown can be
     * executed.
     */
    public void callBeforeShutdown() {
        if ( null != myServiceStatus )
        {
            myServiceStatus.callBeforeShutdown();
        }
    }

    /**
     * Returns the domain used by the agent.
     *
     * @return a String with the domain name.
     */
    public String getDomain() {
        return myDomain;
    }

    /**
     * Retrieves the globally unique Agent object.
     *
     * @return a Agent object.
     */
    public static Agent getInstance() {
        return theInstance;
    }

    /**
     * Retrieves the service status object.
     *
     * @return the ServiceStatus, or null if none is configured.
     */
    public ServiceStatus getServiceStatus() {
        return myServiceStatus;
    }

    /**
     * Retrieves the current status.
     *
     * @return int representing the current status, or -1 if there is no service status.
     * @see com.ixnemex.mgmt.ServiceStateRepresentative
     *
     */
    public int getStatus()
    {
        if ( null != myServiceStatus )
        {
            return myServiceStatus.getStatus();
        }
        return -1;
    }

    /**
     * Instantiate an agent with the given configuration. If a null configuration
     * is supplied, a primitive default will be instantiated.
     *
     * @param cn the configuration to use.
     * @throws NoSuchBroadcasterException
     */
    public static void init(ConfigNode cn)
        throws NoSuchBroadcasterException
    {
        if (cn == null) {
            // This is the fallback configuration: domain "default", one stderr logger with filter
            // "none", and the default-agent flag set.
            cn = new ConfigNode();
            cn.setCaseIgnore();
            cn.set(theDomain, "default");
            cn.set(theLog + ".1.type", "stderr");
            cn.set(theLog + ".1.filter", "none");
            cn.setBoolean(theDefaultAgent, true);
        }

        // it shall also be stored in a static variable
        // for the other Representative objects to find it.
        new Agent(cn);
    }

    /**
     * This is the preferred way to instantiate a Agent.
     *
     * @param writableConfigFileName the name of the configuration file that
     *            will be changed when there is a management request that
     *            requires this.
     * @param defaultConfigFileNames configuration files that comes with the
     *            software that may be configured but which is not physically
     *            written to the disk.
     * @param lockedConfigFileNames configuration files that comes with the
     *            software and that may not be configured.
     * @throws NoSuchBroadcasterException
     */
    public static void init(String writableConfigFileName, String[] defaultConfigFileNames,
            String[] lockedConfigFileNames)
        throws NoSuchBroadcasterException
    {
        init(ConfigurationReader.getAgentConfiguration( writableConfigFileName, defaultConfigFileNames,
                lockedConfigFileNames ));
        // This must run after init, because it reads the concentrator from the instance that init
        // just stored.
        new ConfigurationReader(theInstance.myBroadcastersConcentrator, writableConfigFileName, defaultConfigFileNames,
                lockedConfigFileNames);
    }

    /**
     * Instantiates the log specified in the supplied configuration.
     *
     * @param cn the configuration to apply.
     */
    protected void instantiateLoggers(ConfigNode cn) {
        ConfigNode loggerDef = cn.getNode(theLoggerDefinitions);
        // A logger without its own "filter" entry uses the filter named in loggerdef.
        String filterDef = (loggerDef != null) ? loggerDef.get("filter") : null;
        // First initiate loggers and their filters ...
        LoggerFactory.init(loggerDef);
        // Both factories are initialised before any logger is created, because the loop below
        // depends on them.
        FilterFactory.init(cn.getNode(theFilterDefinitions));

        // ... then create and register the loggers themselves.
        for (ConfigNode loggerConfig : NumberedNodeComparator.sortNumberedChildren(cn))
        {
            try {
                Logger aLogger = LoggerFactory.getLogger(loggerConfig);
                // Prevent garbage collection of the logger
                myLoggers.add(aLogger);
                // Get the filter if there is one ...
                NotificationFilter aFilter = FilterFactory.getFilter(loggerConfig.get("filter", filterDef));
                // ... and add the logger as a listener for notifications of
                // interest.
                myBroadcastersConcentrator.addNotificationListener(aLogger, aFilter, null);
            }
            catch (Throwable e) {
                Throwable t = e;
                // Reflective creation wraps the real cause, so it is unwrapped before logging. The
                // first failure aborts the loop. Loggers added before it stay registered.
                if (t instanceof InvocationTargetException)
                    t = t.getCause();
                CriticalLogger.log("Failed to instantiate loggers.", t);

                throw new RuntimeException(t);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ixnemex.service.ServiceSignalReceiver#setRunningState(int)
     */
    @Override
    public void setRunningState( int state )
    {
        // Only state 0 is acted on; every other state is ignored.
        if ( state == 0 )
        {
            callBeforeShutdown();
        }
    }

    /**
     * Change the status and inform observers.
     * @param newStatus the new status of the Agent
     *
     * @see com.ixnemex.mgmt.ServiceStateRepresentative
     *
     */
    public void setStatus(int newStatus)
    {
        if ( null != myServiceStatus )
        {
            myServiceStatus.setStatus( newStatus );
        }
    }

}
