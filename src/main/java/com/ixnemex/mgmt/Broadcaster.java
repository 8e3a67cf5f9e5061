package com.ixnemex.mgmt;

import com.ixnemex.mgmt.log.Logger;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

import se.jalrelin.javax.management.InstanceAlreadyExistsException;
import se.jalrelin.javax.management.MBeanServer;
import se.jalrelin.javax.management.NoSuchBroadcasterException;
import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.NotificationBroadcaster;
import se.jalrelin.javax.management.NotificationFilter;
import se.jalrelin.javax.management.NotificationListener;
import se.jalrelin.javax.management.ObjectName;

public class Broadcaster
    implements NotificationBroadcaster
{
    // Multi threaded access protected on myNotificationListeners.
    private final List<NotificationListener> myNotificationListeners = new ArrayList<NotificationListener>();
    /**
     * A listener absent from this map has no filter and receives every notification.
     */
    private final Map<NotificationListener, NotificationFilter> myNotificationFilters = new HashMap<NotificationListener, NotificationFilter>();
    private Map<NotificationListener, Object> myHandbackTable = new HashMap<NotificationListener, Object>();

    protected ObjectName myObjectName;
    protected final Map<String, ID2Notification> myNotificationTable = new Hashtable<String, ID2Notification>();
    private int myNumberOfNotificationsEmitted;
    private String myNotificationContext;

    private static final String theNotificationsSuffix = ".notifications";

    private String myCouldNotParseNotification;
    private String myCouldNotReadFromResource;

    private static final ThreadLocal<NotificationProperties> theNotificationProperties
            = new ThreadLocal<NotificationProperties>();

    /**
     * Registers a listener to this broadcaster.
     *
     * @param l NotificationListener to register.
     * @param f NotificationFilter to apply.
     * @param handbackObject Object to give to the listener when called.
     */
    // specified in se.jalrelin.javax.management.NotificationBroadcaster
    @Override
    public synchronized void addNotificationListener(NotificationListener l, NotificationFilter f, Object handbackObject)
    {
        if (!myNotificationListeners.contains(l))
        {
            myNotificationListeners.add(l);
            if (f != null)
            {
                myNotificationFilters.put(l, f);
            }
            if (handbackObject != null)
            {
                myHandbackTable.put(l, handbackObject);
            }
        }

    }

    /**
     * Assembles a Notification.
     *
     * @param type the notification type.
     * @param obj user data that will be added to the notification.
     * @return a notification assembled from the given data.
     */
    public synchronized Notification assembleNotification(String type, Object[] obj)
    {
        ID2Notification not = new ID2Notification(this);

        // NOTE the special treatment of myCouldNotReadFromResource and myCouldNotParseNotification in
        // readNotificationTemplatesFromResource()
        ID2Notification notificationTemplate = myNotificationTable.get(type);
        if (notificationTemplate == null)
        {
            // missing template (could be caused by an illegal Notification Type being fired)
            // handle it gracefully and construct something useful that will be picked up by whatever is listening to the feed

            notificationTemplate = new ID2Notification( this,
                                                        "oper",
                                                        3,
                                                        type,
                                                        type + ": " + ( obj == null ? "" : "{0}" ) + " (Missing template)",
                                                        myObjectName );
            myNotificationTable.put(type, notificationTemplate);
            if (obj != null)
                obj = new Object[] { obj };
        }

        not.setSource(this);
        // take all but sequence number from template
        not.setNotificationClass(notificationTemplate.getNotificationClass());
        not.setSeverity(notificationTemplate.getSeverity());
        not.setNotificationSubClass(notificationTemplate.getNotificationSubClass());
        not.setType(notificationTemplate.getType());
        // these are user data ...
        not.setUserData(obj);
        // override any user's attempts to use message as a direct string with no substitution
        not.setMessage(notificationTemplate.getMessage());
        not.setObjectName(notificationTemplate.getObjectName());
        // then to ThreadLocal notification properties
        not.setNotificationProperties( getNotificationProperties() );

        // The counter is incremented before use, so the first notification gets sequence number 1.
        // Calls are synchronized, so numbers are not repeated within one broadcaster until the int
        // wraps.
        myNumberOfNotificationsEmitted++;

        not.setSequenceNumber(myNumberOfNotificationsEmitted);
        not.composeMessage(obj);
        return not;
    }

    /**
     * Makes sure the internal notification table contains basic notifications for exceptional cases like unable to parse
     * the notification template file or resource.
     */
    private void createResourceReadingNotifications()
    {
        // These two templates must exist before any template file is read, because parse and read
        // failures are reported through them.
        if ( ! myNotificationTable.containsKey(myCouldNotParseNotification) )
        {
            myNotificationTable.put( myCouldNotParseNotification,
                                     new ID2Notification( this,
                                                          "oper", 4,
                                                          myCouldNotParseNotification,
                                                          "Failed to parse notification: {0}",
                                                          myObjectName ) );
        }
        if ( ! myNotificationTable.containsKey(myCouldNotReadFromResource) )
        {
            myNotificationTable.put( myCouldNotReadFromResource,
                                     new ID2Notification( this,
                                                          "oper", 4,
                                                          myCouldNotReadFromResource,
                                                          "Failed to read from resource {0} : {1}",
                                                          myObjectName ) );
        }

    }

    /**
     * Fires the given Notification to the registered listeners.
     *
     * @param type String with the notification type.
     * @param obj an array of Object that is used as user data of the notification.
     **/
    public void fireNotification(String type, Object[] obj)
    {
        Notification not = assembleNotification(type, obj);
        forwardNotification(not);
    }

    /**
     * Forwards a notification to the listeners of this broadcaster. We have this as a separate method 1/ as it simplifies
     * the code a little bit, 2/ it is more explicit than messing around with virtual overriding, and 3/ it allows us to
     * have overridden forwarding in subclasses.
     *
     * @param not Notification to be forwarded.
     */
    protected void forwardNotification(Notification not)
    {
        List<NotificationListener> listeners;
        // The list is copied under the lock and listeners are called outside it. A listener may
        // therefore add or remove listeners while handling a notification, and those changes apply
        // from the next notification on.
        synchronized (this) {
             listeners = new ArrayList<NotificationListener>(myNotificationListeners);
        }
        java.util.Iterator<NotificationListener> i = listeners.iterator();

        while (i.hasNext())
        {
            NotificationListener client = i.next();
            NotificationFilter clientFilter;
            Object handback;
            synchronized (this) {
                clientFilter = myNotificationFilters.get(client);
                handback = myHandbackTable.get(client);
            }
            if ((clientFilter == null) || clientFilter.isNotificationEnabled(not))
            {
                client.handleNotification(not, handback);
            }
        } // while iterator has next
    }

    /**
     * Searches the listeners of this broadcaster, and recursively of listening broadcasters, for a logger whose
     * filter accepts the given notification type.
     *
     * @param type String with a notification type
     * @return true if there already is a logger that listens to that notification.
     */
    public synchronized boolean notificationHasLogger(String type)
    {
        // Building the probe notification also consumes a sequence number and may cache a
        // missing-template entry.
        Notification not = assembleNotification(type, null);
        return notificationHasLogger(this, not);
    }

    private static boolean notificationHasLogger(final Broadcaster broadcaster,
            final Notification not) {
        synchronized (broadcaster) {
        for ( final NotificationListener listener : broadcaster.myNotificationListeners) {
            if (listener instanceof Logger) {
                NotificationFilter filter = broadcaster.myNotificationFilters
                        .get(listener);
                if (filter == null || filter.isNotificationEnabled(not)) {
                    return true;
                }
            } else if (listener instanceof Broadcaster) {
                final Broadcaster b = (Broadcaster) listener;
                if (notificationHasLogger(b, not))
                    return true;
            }
        }
        }

        return false;
    }

    /**
     * @return a ten character long string that contains lower case letters
     */
    private String generateUniqueIdString()
    {
        // The result is 10 lowercase letters, giving 26^10 possible values.
        Random r = new Random();
        String result = new String();

        for (int i = 0; i < 10; i++)
        {
            // letters a .. z are 97 .. 122
            char c = (char) (r.nextInt(26) + 97);
            result = new String (result) + c;
        }

        return result;
    }

    /**
     * Opens a resource, either from the directories listed in the system property Broadcaster.ResourceDir or,
     * when that property is unset, through the class loader of the calling class or the system class loader.
     */
    protected static InputStream getInputStreamForResource( final Class<?> callingObject, final String name )
    {
        final String dirs = System.getProperty( "Broadcaster.ResourceDir" );
        // When the property is set, only these directories are searched and the class path is
        // never consulted. For example, "a;b" tries a/name and then b/name, and returns null if
        // neither exists.
        if ( dirs != null )
        {
            File f = null;
            final StringTokenizer tok = new StringTokenizer( dirs, ";" );
            while ( tok.hasMoreTokens() )
            {
                try
                {
                    if ( !( f = new File( tok.nextToken(), name ) ).exists() )
                    {
                        continue;
                    }
                    return new FileInputStream( f );
                }
                catch ( final IOException e )
                {
                }
            }
            return null;
        }

        InputStream is = null;
        if ( callingObject != null && callingObject.getClassLoader() != null )
        {
            is = callingObject.getClassLoader().getResourceAsStream(name);
        }
        // The calling class's loader is tried first, then the system loader. A class with a null
        // loader goes straight to the system loader.
        return ( is != null ) ? is : ClassLoader.getSystemResourceAsStream(name);
    }

    private String getLocalHost()
    {
        String host = null;

        // we need an output even if containers deny us access to host info
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch ( final UnknownHostException e )
        {
            // If the name cannot be resolved, the address is used; if that also fails, "Unknown".
            // The result is never null.
            try
            {
              host = InetAddress.getLocalHost().getHostAddress();
            }
            catch ( Exception f )
            {
              host = "Unknown";
            }

        }
        catch ( final SecurityException e )
        {
            host = "Unknown";
        }

        return host;
    }

    /**
     * Instantiates the Broadcaster and sets the ObjectName according to the parameter and class name.
     *
     * @param displayName String to be used as part of the ObjectName.
     */
    protected void init( final String displayName )
    {
        String className = getClass().getName();
        final int i = className.lastIndexOf(".");
        // The package and a trailing "Representative" are stripped. For example,
        // com.x.FooRepresentative with displayName d gives "type=Foo,displayName=d".
        if (i > 0) className = className.substring(i + 1);
        if (className.endsWith("Representative"))
            className = className.substring(0, className.length() - "Representative".length());

        init(new ObjectName( null, "type=" + className + ",displayName=" + displayName ));
    }

    /**
     * Instantiates the Broadcaster and sets the ObjectName according to the parameter.
     *
     * @param on a ObjectName to use as a base.
     */
    public void init( final ObjectName on )
    {
        myObjectName = on;
        // A random uid and the host are appended to every name, so the same displayName on two
        // broadcasters still gives distinct names.
        myObjectName.addProperties( "uid=" + generateUniqueIdString() );
        myObjectName.addProperties( "host=" + getLocalHost() );

        final Agent agent = Agent.getInstance();
        String domain = on.getDomain();
        // The domain comes from the name, then from the agent, then falls back to "default", and
        // is written back into the name.
        if ( null == domain )
        {
            if ( null != agent )
            {
                domain = agent.getDomain();
            }
            if ( null == domain )
            {
                domain = "default";
            }
            on.setDomain( domain );
        }

        // With domain "default" this gives "default.broadcaster.couldNotParseNotification".
        myCouldNotParseNotification = domain + ".broadcaster.couldNotParseNotification";
        myCouldNotReadFromResource  = domain + ".broadcaster.couldNotReadFromResource";

        if ( null == agent )
        {
            try
            {
                // Without an agent a default one is created. The domain above was already fixed
                // without it.
                Agent.init( null );
            }
            catch ( final NoSuchBroadcasterException e )
            {

            }
        }

        final MBeanServer mBeanServer = MBeanServer.getInstance();
        try
        {
            // A name that is already registered is ignored, and this broadcaster then stays
            // unregistered.
            mBeanServer.registerMBean( this, myObjectName );
        }
        catch ( InstanceAlreadyExistsException e )
        {
        }
    }

    private ID2Notification readNextNotification(final BufferedReader br)
        throws IOException, ParseException, EOFException
    {
        String typeClassAndSeverity, clazzSubClazz, type;
        String message = null;
        int severity =- 1;

        // first, handle type class severity line
        do
        {
            // Lines shorter than 3 characters or starting with ";" are skipped. End of stream at
            // any point throws EOFException, so an entry left incomplete at the end is dropped.
            typeClassAndSeverity = br.readLine();
            if (typeClassAndSeverity == null)
                throw new EOFException();
        }
        while (typeClassAndSeverity.length() < 3 || typeClassAndSeverity.startsWith(";"));

        // The header is "type, class, severity" and can be separated by commas and/or spaces.
        StringTokenizer st = new StringTokenizer(typeClassAndSeverity, ", ");

        try
        {
            // init type
            type = st.nextToken();

            // init type field and set that value in this object.
            Class<?> c = this.getClass();
            // The type must name a public field of the runtime class. The field's value, not its
            // name, becomes the notification type.
            Field f = c.getField(type);
            String s = (String) f.get(this);
            if (s == null)
            {
                // An unset field is filled from its name with the first three characters dropped.
                // For example, field "theFooBar" with context "com.x" becomes "com.x.fooBar".
                // Field names shorter than 4 characters fail here.
                String t = type.substring(3, 4).toLowerCase() + type.substring(4);
                f.set(this, myNotificationContext + "." + t);
            }
            type = (String) f.get(this);

            // init severity code
            String clazz = ID2Notification.getClass(clazzSubClazz = st.nextToken());
            severity = ID2Notification.getSeverity(clazz, st.nextToken());
        }
        catch (NoSuchElementException e)
        {
            throw new ParseException(typeClassAndSeverity, 0);
        }
        catch (NoSuchSeverityLevelException e)
        {
            throw new ParseException("no such severity level: " + typeClassAndSeverity, 0);
        }
        catch (NoSuchFieldException e)
        {
            throw new ParseException("cannot find notification type: " + typeClassAndSeverity, 0);
        }
        catch (IllegalAccessException e)
        {
            throw new ParseException(typeClassAndSeverity, 0);
        }
        catch (NoSuchOperationalTypeException e)
        {
            throw new ParseException("no such operational type: " + typeClassAndSeverity, 0);
        }

        // read until next valid notification message, skipping blanks and comments
        do
        {
            // The message is the next line that is neither empty nor starts with ";".
            message = br.readLine();
            if (message == null)
                throw new EOFException();
        }
        while (message.equals("") || message.startsWith(";"));

        // so far, we have a line with type, etc, and message. Successful!

        ID2Notification n = new ID2Notification(this,
                clazzSubClazz,
                severity,
                type,
                message,
                myObjectName);

        // OK returned
        return n;
    }

    /**
     * Reads notification templates from resource(s).
     *
     * Resources are read for each class from the actual class up to, but not including, Broadcaster. A template
     * already present in the internal table is not replaced.
     *
     * @param resourceName the name of the resource to read from. May be null. For each class the following
     *            resources are tried in order until one is found: (a) the resource explicitly given by the supplied
     *            resourceName, (b) the simple classname, (c) the slashified full classname and (d) the full
     *            classname, each with the extension ".notifications".
     */
    public void readNotificationTemplatesFromResource(final String resourceName)
    {
        String resourceNameUsed = null;

        createResourceReadingNotifications();

        Class<?> currentClass = getClass();
        InputStream is;
        BufferedReader br;
        boolean resourceFound = false;

        // initially we assume the current class' package name; a declared field
        // theNotificationContext overrides it if present
        int idx = currentClass.getName().lastIndexOf( "." );
        // The context defaults to the package name, or to the whole class name when there is no
        // package.
        myNotificationContext = (idx < 0) ? currentClass.getName() : currentClass.getName().substring( 0, idx );
        try
        {
            // Only a field declared on the runtime class itself is consulted. Any failure to read
            // it keeps the package name.
            Field f = currentClass.getDeclaredField("theNotificationContext");
            myNotificationContext = (String) f.get(this);
        }
        catch ( final Exception e )
        {

        }

        // The walk goes from the runtime class upwards. Existing entries are never replaced, so
        // subclass templates win over superclass ones. A plain Broadcaster reads nothing.
        while ( ! currentClass.getName().equals( Broadcaster.class.getName() ) )
        {
            String className = currentClass.getName();
            int j = 0;
            String[] resourceNamesToTry = new String[ resourceName == null ? 3 : 4 ];
              // maximum number of notification files. At least one, the classname derived. Perhaps two others.
            if ( resourceName != null )
            {
                resourceNamesToTry[ j++ ] = resourceName;
            }
            final String absoluteResourceNamePrefix = "";
            if ( className.lastIndexOf('.') > 0 )
            {
                // For class com.x.Foo this gives "Foo.notifications", then
                // "com/x/Foo.notifications", then "com.x.Foo.notifications".
                resourceNamesToTry[ j++ ] = className.substring( className.lastIndexOf(".") + 1 ) + theNotificationsSuffix;
                resourceNamesToTry[ j++ ] = absoluteResourceNamePrefix + className.replace( '.', '/' ) + theNotificationsSuffix;
            }
            resourceNamesToTry[ j     ] = absoluteResourceNamePrefix + className                   + theNotificationsSuffix;

            resourceFound = false;
            // Only the first resource found is read for each class.
            for ( int i = 0; i < resourceNamesToTry.length && ! resourceFound; i++ )
            {
                resourceNameUsed = resourceNamesToTry[ i ];
                is = getInputStreamForResource( currentClass, resourceNameUsed );
                if ( is != null )
                {
                    br = new BufferedReader(new InputStreamReader(is));
                    resourceFound = true;
                    ID2Notification n = null;

                    try
                    {
                    while (true)
                    {
                        try
                        {
                            n = readNextNotification( br );
                            if ( ! myNotificationTable.containsKey(n.getType()) )
                            {
                                myNotificationTable.put(n.getType(), n);
                            }
                        }
                        catch ( final ParseException e )
                        {
                            // The unable-to-parse notification is already in the table, as seen in createResourceReadingNotifications().
                            fireNotification(myCouldNotParseNotification, new Object[] { e.toString() } );
                        }
                        catch ( final EOFException e )
                        {
                            break;
                        }
                        catch ( final IOException e )
                        {
                            // A read error is reported, and the rest of this resource is
                            // abandoned.
                            fireNotification( myCouldNotReadFromResource, new Object[] { resourceNameUsed, e.toString() } );
                            break;
                        }
                    }
                    }
                    finally
                    {
                    try
                    {
                        is.close();
                    }
                    catch ( IOException e )
                    {

                    }
                    }
                }
            } // for resourceNamesToTry

            if ( ! resourceFound )
            {
                // The reported name is the last candidate tried.
                fireNotification( myCouldNotReadFromResource, new Object[] { resourceNameUsed, "Failed to obtain input stream for " + resourceNameUsed } );
            }
            currentClass = currentClass.getSuperclass();
        }
    }

    /**
     * Removes all listeners from this broadcaster.
     */
    public synchronized void removeAllNotificationListeners() {
        while ( myNotificationListeners.size() > 0 )
        {
            // The lock is reentrant, so calling the synchronized remove method here is allowed.
            removeNotificationListener( myNotificationListeners.get( 0 ) );
        }
    }

    /**
     * Removes a registered listener from this broadcaster.
     *
     * @param l NotificationListener to unregister.
     */
    // specified in se.jalrelin.javax.management.NotificationBroadcaster
    @Override
    public synchronized void removeNotificationListener(NotificationListener l)
    {
        if (myNotificationListeners.contains(l)) {
            myNotificationListeners.remove(l);
            myNotificationFilters.remove(l);
            myHandbackTable.remove(l);
        }
    }

    /**
     * @return NotificationProperties as retrieved from ThreadLocal storage.
     */
    private static NotificationProperties getNotificationProperties()
    {
        return theNotificationProperties.get();
    }

    /**
     * Stores notification properties for the current thread in ThreadLocal storage.
     *
     * @param np the NotificationProperties to attach to notifications assembled by this thread.
     */
    public static void setNotificationProperties(final NotificationProperties np)
    {
          // The properties apply to every notification this thread assembles, on any broadcaster,
          // until they are replaced or removed.
          theNotificationProperties.set(np);
    }

    /**
     * Removes the notification properties of the current thread from ThreadLocal storage.
     */
    public static void removeNotificationProperties()
    {
        theNotificationProperties.remove();
    }
}
