package com.ixnemex.logging;

import com.ixnemex.text.TruncatingSeparatedStringIterator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A java.util.logging.LogManager that keeps its own properties, loggers
 * and named handlers.
 *
 * The handlers of the root logger will not be created until the root
 * logger is actually used (logging, or adding, removing or getting
 * handlers).  The root logger itself is created on the first lookup of
 * the logger named "".
 *
 * @deprecated This is a special log manager that is rarely needed.
 */
@Deprecated
public
class BetterLogManager
    extends LogManager
{
    /**
     * Applied to the root logger when it is constructed; a configured ".level" set later in
     * addLogger overrides it.
     */
    private static final Level defaultLevel = Level.INFO;

    /**
     * Every use of the root logger first runs the lazy global handler set-up, so root handlers
     * exist before any record reaches them.
     */
    private class RootLogger
        extends Logger
    {
        private RootLogger() {
            // The name "" is what getLogger looks up to find the root logger.
            super("", null);

            setLevel(defaultLevel);
        }

        /**
         * The RootLogger must do something special when logging so
         * that handlers are always initialized.  Otherwise, no
         * loggers would ever get new handlers as defined in the
         * configuration.
         */
        public void log(LogRecord record) {
            // Must run before super.log so the configured root handlers are attached when the
            // record is dispatched.
            BetterLogManager.this.initializeGlobalHandlers();
            super.log(record);
        }

        public void addHandler(Handler h) {
            BetterLogManager.this.initializeGlobalHandlers();
            super.addHandler(h);
        }

        public void removeHandler(Handler h) {
            BetterLogManager.this.initializeGlobalHandlers();
            super.removeHandler(h);
        }

        public Handler[] getHandlers() {
            BetterLogManager.this.initializeGlobalHandlers();
            return super.getHandlers();
        }
    } // (BetterLogManager.RootLogger)

    /** root logger - this is the parent of all loggers in the log manager. */
    private Logger rootLogger;

    /** The properties that define this log manager. */
    private Properties properties = new Properties();

    /** All of the loggers defined in this log manager. */
    private Map<String, Logger> loggers = new HashMap<String, Logger> ();

    /** All of the handlers that are actually used by a logger in this log manager. */
    private Map<String, Handler> handlers = new HashMap<String, Handler>();

    /**
     * Name of the handler currently being created; used by getProperty(String) to
     * resolve the handler's own properties.
     */
    private String currentHandlerName;

    /** The log manager property change support. */
    private PropertyChangeSupport changes = new PropertyChangeSupport(LogManager.class);

    /** Are the global log handlers (e.g. root logger handlers) initialized yet? */
    private boolean initializedGlobalHandlers = false;

    /** Is the JVM about to exit? */
    private boolean deathImminent;

    /**
     * Read once when the class loads; when true, trace lines go to standard output.
     */
    private static boolean debug = Boolean.parseBoolean(System.getProperty("logging.debug", "false"));

    private void initRootLogger() {
        if (debug) {
            System.out.println("Initting root logger");
        }

        // Runs privileged so creating and registering the root logger works under a security
        // manager.
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    rootLogger = new RootLogger();
                    addLogger(rootLogger);
                    return null;
                }
            });
    }

    public void
        addPropertyChangeListener(PropertyChangeListener l)
            throws SecurityException
    {
        // A null listener is rejected before the access check.
        if (l == null) {
            throw new NullPointerException();
        }

        // LogManager's control-permission check; throws SecurityException when it is denied.
        checkAccess();
        changes.addPropertyChangeListener(l);
    }

    public void
        removePropertyChangeListener(PropertyChangeListener l)
            throws SecurityException
    {
        checkAccess();
        changes.removePropertyChangeListener(l);
    }

    private static void
        doSetLevel(final Logger logger,
                   final Level level)
    {
        // Under a security manager setLevel needs logging control permission, so the call is made
        // privileged.
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            // There is no security manager, so things are easy.
            logger.setLevel(level);
            return;
        }
        // There is a security manager.  Create a privileged block to
        // do the setLevel call.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    logger.setLevel(level);
                    return null;
                }
            });
    }

    private static void
        doSetParent(final Logger logger,
                    final Logger parent)
    {
        if (debug) {
            System.out.println("Setting " + parent.getName() + " as parent on " + logger.getName());
        }

        // setParent is guarded like setLevel, hence the same privileged split.
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            // There is no security manager, so things are easy.
            logger.setParent(parent);
            return;
        }
        // There is a security manager.  Create a privileged block to
        // do the setParent call.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    logger.setParent(parent);
                    return null;
                }
            });
    }

    /**
     * Handlers look up their settings under their class name, e.g.
     * "com.ixnemex.logging.SizeRollingFileHandler.limit".  While a handler is being
     * created, currentHandlerName is set; if the requested property name starts with
     * the calling handler's class name, the property under the current handler name
     * is returned instead, e.g. "SizeRollingFileHandler1.limit".  Otherwise the plain
     * lookup is done.
     */
    public String
        getProperty(String name)
    {
        // Redirection only applies while addHandlersFor is constructing a handler.
        if (currentHandlerName != null) {
            // The stack is walked to find which Handler subclass is asking for the property.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String caller = find(Handler.class, stackTrace);
            if (name.startsWith(caller + ".")) {
                // For example, the caller "com.ixnemex.logging.SizeRollingFileHandler", the name
                // "com.ixnemex.logging.SizeRollingFileHandler.limit" and the current handler
                // "SizeRollingFileHandler1" give "SizeRollingFileHandler1.limit".
                String p = getProperty0(currentHandlerName + name.substring(caller.length()));
                // If the per-handler property is absent, the class-wide property is used.
                if (p != null) {
                    return (p);
                }
            }
        }
        return (getProperty0(name));
    }

    /**
     * Simple lookup for the property.  Only exists so that the
     * overridden getProperty(String) does not endlessly recurse.
     */
    private String
        getProperty0(String name)
    {
        return (properties.getProperty(name));
    }

    private Level
        getLevelProperty(String name,
                         Level defaultValue)
    {
        String val = getProperty(name);
        if (val == null) {
            return defaultValue;
        }
        try {
            // Surrounding blanks are ignored; an unparseable value yields the default instead of
            // an exception.
            return Level.parse(val.trim());
        }
        catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Get a boolean property.  Mostly just for generalizing the
     * boolean property retrieval.
     *
     * @param name The name of the boolean property.
     * @param defaultValue The default value, returned if the property doesn't exist.
     *
     * @return The value.
     */
    private boolean
        getBooleanProperty(String name,
                           boolean defaultValue)
    {
        String val = getProperty(name);
        if (val == null) {
            return (defaultValue);
        }
        // Case-insensitive. Only true/1 and false/0 are recognised; anything else yields the
        // default.
        val = val.toLowerCase();
        if (val.equals("true") || val.equals("1")) {
            return true;
        }
        if (val.equals("false") || val.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Find the first run of sub-classes of the given class in a stacktrace and return
     * the last class name of that run.
     */
    private String
        find(final Class<?> c,
             final StackTraceElement[] callStack)
    {
        // Frames run from innermost to outermost. For the frames RollingFileHandler.configure,
        // SizeRollingFileHandler.configure, RollingFileHandler.<init>,
        // SizeRollingFileHandler.<init>, BetterLogManager.makeOrGetHandler, the result is
        // SizeRollingFileHandler: the concrete class, whose name configure used as its prefix.
        String className = null;

        int i;
        for (i=0; i < callStack.length; i++) {
            StackTraceElement element = callStack[i];
            try {
                className = element.getClassName();
                Class<?> cls = Class.forName(className);
                if (c.isAssignableFrom(cls)) {
                    break;
                }
            }
            catch (ClassNotFoundException e) {
                if (debug) {
                    e.printStackTrace();
                }
                continue;
            }
        }

        for (int j=i; j < callStack.length; j++) {
            StackTraceElement element = callStack[j];
            try {
                String cn = element.getClassName();
                Class<?> cls = Class.forName(cn);
                if (c.isAssignableFrom(cls)) {
                    className = cn;
                }
                else {
                    // the caller is NOT a subclass of the given class, give up
                    return className;
                }
            }
            catch (ClassNotFoundException e) {
                if (debug) {
                    e.printStackTrace();
                }
                continue;
            }
        }

        return className;
    }

    /**
     * Registers the logger, applies its ".level" and ".handlers" and then walks the dotted
     * ancestor names. A name already registered returns false and leaves the existing logger
     * untouched.
     */
    public synchronized boolean
        addLogger(Logger logger)
    {
        String name = logger.getName();
        if (name == null) {
            throw new NullPointerException();
        }

        if (loggers.get(name) != null) {
            return false;
        }

        if (debug) {
            System.out.println("Adding logger " + name);
        }

        // Must be stored before addHandlersFor, which fetches the logger back through getLogger.
        loggers.put(name, logger);

        Level level = getLevelProperty(name + ".level", null);
        if (level != null) {
            if (debug) {
                System.out.println("Setting level to " + level + " on " + name);
            }
            doSetLevel(logger, level);
        }

        if (getProperty(name + ".handlers") != null) {
            if (debug) {
                System.out.println("Adding handlers " + getProperty(name + ".handlers") + " on " + name);
            }
            addHandlersFor(name);
        }

        TruncatingSeparatedStringIterator loggers = new TruncatingSeparatedStringIterator("." + name);
        Logger previous = null;
        while (loggers.hasNext()) {
            String pname = loggers.next();

            // A lone "." is kept as is; longer names lose the dot prefixed above.
            if (pname.length() > 1) {
                pname = pname.substring(1); // Chop off leading dot
            }

            // Logger.getLogger registers the logger with this manager, so an ancestor with any
            // configured property exists before the lookup below.
            if (getProperty(pname + ".level") != null || getProperty(pname + ".handlers") != null ||
                getProperty(pname + ".useParentHandlers") != null) {
                if (debug) {
                    System.out.println("Found a property on " + pname);
                }
                Logger.getLogger(pname);
            }

            // The first registered logger seen becomes previous; a second one makes it the parent
            // of previous and ends the walk.
            if (getLogger(pname) != null) {
                Logger nplogger = Logger.getLogger(pname);
                if (previous != null) {
                    // Found a pivot.

                    // Pivot on hierarchy

                    Collection<Logger> childrenOf = getChildrenOf(nplogger);
                    for (Logger child : childrenOf) {
                        if (child.getName().indexOf(previous.getName() + ".") == 0) {
                            // This is a child of the new parent.
                            doSetParent(child, previous);
                        }
                    }
                    doSetParent(previous, nplogger);

                    // If we did just switch in a parent logger, then we have recursively got our parents since
                    // we're defining one in the middle.
                    this.addLogger(nplogger);
                    return true;
                }
                else {
                    previous = nplogger;
                }
            }

            // Defaults to true; only an explicit false or 0 detaches the logger from its parent's
            // handlers.
            boolean useParent = getBooleanProperty(pname + ".useParentHandlers", true);
            if (!useParent) {
                getLogger(pname).setUseParentHandlers(false);
            }
        }
        return true;
    }

    /**
     * Given an existing logger, get all its children
     */
    private Collection<Logger>
        getChildrenOf(Logger parent)
    {
        // Linear scan of every registered logger; the result has no order.
        Collection<Logger> result = new HashSet<Logger>();
        for(Logger logger : loggers.values()) {
            if (logger.getParent() != null && logger.getParent().equals(parent)) {
                result.add(logger);
            }
        }
        return result;
    }

    /**
     * Try to fetch or make an instance of the log handler with the
     * given name.  If its not already known, create it.
     *
     * This method is not synchronized.
     *
     */
    protected Handler makeOrGetHandler(String name)
    {
        // Reuses a cached named handler when there is one.
        return makeOrGetHandler(name, true);
    }

    protected Handler makeOrGetHandler(String name, boolean get)
    {
        // Trimmed so names taken from comma lists match cache keys and property prefixes.
        name = name.trim();

        Handler h = null;
        try {
            // A name that is a loadable class gives a fresh instance on every call and is never
            // cached.
            Class clz = ClassLoader.getSystemClassLoader().loadClass(name);
            h = (Handler) clz.newInstance();
        }
        catch (ClassNotFoundException e) {
            // Otherwise the name is a logical handler name; its class comes from "<name>.class"
            // and the instance is cached under that name.
            if (get &&
                handlers.keySet().contains(name)) {
                h = handlers.get(name);
            }
            else {
                // Plain lookup, so no handler redirection applies to the ".class" key.
                String handlerClass = getProperty0(name + ".class");
                if (handlerClass != null) {
                    try {
                        Class clz = ClassLoader.getSystemClassLoader().loadClass(handlerClass);
                        h = (Handler) clz.newInstance();
                        handlers.put(name, h);
                    }
                    catch (ClassNotFoundException e1) {
                        System.err.println("Unable to load log handler " + handlerClass);
                    }
                    catch (InstantiationException e1) {
                        System.err.println("Unable to instantiate log handler " + handlerClass);
                        e1.printStackTrace();
                    }
                    catch (IllegalAccessException e1) {
                        System.err.println("Unable to instantiate log handler " + handlerClass);
                        e1.printStackTrace();
                    }
                }
            }
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Null when nothing could be created; callers skip null.
        return h;
    }

    private void addHandlersFor(final String logger)
    {
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    String p = getProperty(logger + ".handlers");
                    if (p == null) {
                        return null;
                    }

                    // Entries are separated by commas with optional spaces, for example "a, b,c".
                    String[] names = p.split(", *");
                    for (String name : names) {
                        name = name.trim();

                        // Set only around construction so the handler's own getProperty calls
                        // resolve "<name>.*" keys.
                        currentHandlerName = name;

                        if (debug) {
                            System.out.println("Getting handler " + name + " on logger " + logger);
                        }
                        Handler h = makeOrGetHandler(name);
                        currentHandlerName = null;
                        if (h != null) {
                            try {
                                // Sets the level of the handler.
                                String levs = getProperty(name + ".level");
                                if (levs != null) {
                                    // A bad level throws, which is caught below; the handler is
                                    // still added.
                                    h.setLevel(Level.parse(levs));
                                }

                                boolean useParent = getBooleanProperty(logger + ".useParentHandlers", true);
                                if (!useParent) {
                                    getLogger(logger).setUseParentHandlers(false);
                                }
                            } catch (Exception ex) {
                                System.err.println("Can't set level for " + name);
                                // Probably a bad level. Drop through.
                            }
                            // Add the handler unless it is already present
                            Handler[] hs = getLogger(logger).getHandlers();
                            boolean present = false;
                            for (int i = 0; i < hs.length; i++) {
                                if (hs[i].equals(h)) {
                                    if (debug) {
                                        System.out.println("Handler " + name + " already present on " + logger);
                                    }
                                    present = true;
                                    break;
                                }
                            }
                            if (!present) {
                                getLogger(logger).addHandler(h);
                            }
                        }
                    }
                    return null;
                }
            });
    }

    public synchronized Logger
        getLogger(String name)
    {
        // Any blank name triggers creation of the root logger on first lookup.
        if (name != null && name.trim().equals("")) {
            // The root logger is created lazily on its first lookup.
            if (rootLogger == null) {
                initRootLogger();
            }
        }

        // Unregistered names return null; nothing is created here.
        return (loggers.get(name));
    }

    public synchronized Enumeration<String>
        getLoggerNames()
    {
        return (Collections.enumeration(loggers.keySet()));
    }

    public void
        readConfiguration(InputStream ins)
            throws IOException, SecurityException
    {
        checkAccess();

        // Load the properties
        reset();
        // load merges into the existing properties, so keys from an earlier configuration stay
        // unless overwritten.
        properties.load(ins);

        // Instantiate new configuration objects.
        String config = getProperty("config");
        if (config != null) {
            // Only the first entry of "config" is instantiated. A load or construction failure is
            // printed and does not stop the configuration.
            StringTokenizer configClasses = new StringTokenizer(config, ",");
            String c = null;
            try {
                c = configClasses.nextToken();
                Class clz = ClassLoader.getSystemClassLoader().loadClass(c);
                clz.newInstance();
            }
            catch (Exception ex) {
                System.err.println("Can't load config class \"" + c + "\"");
                System.err.println("" + ex);
            }
        }

        // Set levels on any pre-existing loggers.
        setLevelsOnExistingLoggers();

        // Notify any interested parties that our properties have changed.
        changes.firePropertyChange(null, null, null);

        synchronized (this) {
            // Global handlers are initialized again on next use.
            initializedGlobalHandlers = false;
        }
    }

    private synchronized void setLevelsOnExistingLoggers() {
        Enumeration e = properties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (!key.endsWith(".level")) {
                // Not a level definition.
                continue;
            }
            // 6 is the length of ".level", so "a.b.level" gives the logger name "a.b".
            int ix = key.length() - 6;
            String name = key.substring(0, ix);
            Level level = getLevelProperty(key, null);
            if (level == null) {
                System.err.println("Bad level value for property: " + key);
                continue;
            }
            // A key of ".level" gives "", which creates the root logger here.
            Logger l = getLogger(name);
            if (l == null) {
                continue;
            }
            l.setLevel(level);
        }
    }

    /**
     * Synchronized with a once-only flag, so concurrent first uses of the root logger attach its
     * handlers once.
     */
    private synchronized void initializeGlobalHandlers() {
        if (initializedGlobalHandlers) {
            return;
        }

        if (debug) {
            System.out.println("Initializing global handlers");
        }

        // Set before addHandlersFor because that calls getHandlers and addHandler on the root
        // logger, which re-enter here; the flag makes the re-entry return at once.
        initializedGlobalHandlers = true;

        // While the JVM is exiting, the work is marked done without creating any handlers.
        if (deathImminent) {
            return;
        }

        addHandlersFor("");
    }

}
