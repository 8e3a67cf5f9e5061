package se.jalrelin.javax.management;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A singleton registry of MBeans held through weak references, with a per-property index of their
 * names.
 */
public class MBeanServer {

  public static final String theMBeanAdded = "JMX.mbean.registered";
  public static final String theMBeanDeleted = "JMX.mbean.unregistered";
  protected static MBeanServer theInstance;

  protected MBeanServerDelegate myDelegate;
  protected ReferenceQueue myReferenceQueue = new ReferenceQueue();
  protected Vector myMBeans;
  protected Hashtable mySearchTable = new Hashtable();

  /**
   * This is a weak reference to a registered MBean. When the MBean is collected, the reference is
   * queued so the purger can unregister it by name.
   */
  public class MBeanReference extends WeakReference {

    protected ObjectName myObjectName;

    public MBeanReference(ObjectName on, Object referent) {
      super(referent, myReferenceQueue);
      myObjectName = on;
    }

    public ObjectName getObjectName() {
      return myObjectName;
    }
  }

  /**
   * This daemon thread unregisters collected MBeans. Exceptions such as InstanceNotFoundException
   * are ignored, and waiting on the queue resumes.
   */
  public class SearchTablePurger extends Thread {

    public SearchTablePurger() {
      super("MBean Server Table Purger");
      setDaemon(true);
    }

    public void run() {
      while (true) {
        try {
          MBeanReference ref;
          while (true) {
            ref = (MBeanReference) myReferenceQueue.remove();
            unregisterMBean(ref.getObjectName());
          }
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * The delegate is assigned inside the argument list, before registerMBean runs. This keeps it
   * non-null for the notification fired at the end of registration.
   */
  protected MBeanServer() {
    myMBeans = new Vector();
    try {
      registerMBean(myDelegate = new MBeanServerDelegate(), MBeanServerDelegate.theObjectName);
    } catch (InstanceAlreadyExistsException e) {
    }

    // Purging runs unless that system property is set to something other than "true". Without it,
    // collected MBeans stay listed and getMBean returns null for them.
    if (System.getProperty("SMARTTRUST_PURGE_MBEANS", "true").equals("true")) {
      new SearchTablePurger().start();
    }
  }

  /**
   * Add a property to enable lookup of this mbean later on.
   *
   */
  protected void addLookupProperty(String key, String value, ObjectName name) {
    Map valueMappings = (Map) mySearchTable.get(key);
    if (valueMappings == null) {
      mySearchTable.put(key, valueMappings = new Hashtable());
    }

    List references = (List) valueMappings.get(value);
    if (references == null) {
      valueMappings.put(value, references = new Vector());
    }

    references.add(name);
  }

  public synchronized void addNotificationListener(ObjectName on,
          NotificationListener l,
          NotificationFilter f,
          Object handbackObject)
          throws NoSuchBroadcasterException {
    // A name that is unregistered, or whose MBean was collected, raises
    // NoSuchBroadcasterException. A registered MBean that does not broadcast fails the cast.
    NotificationBroadcaster anMBean = (NotificationBroadcaster) getMBean(on);
    if (null == anMBean) {
      throw new NoSuchBroadcasterException(on.getCanonicalName());
    }
    anMBean.addNotificationListener(l, f, handbackObject);
  }

  /**
   * Get the MBean server instance
   *
   * @return the MBean server instance
   */
  public static MBeanServer getInstance() {
    // This is null until init() has been called.
    return theInstance;
  }

  /**
   * Get the specified MBean
   *
   * @param on the MBean name (including domain)
   * @return the Object instance, i.e., the MBean instance
   */
  public synchronized Object getMBean(ObjectName on) {
    // Names are compared by canonical name, and the first live match wins.
    for (int i = 0; i < myMBeans.size(); i++) {
      MBeanReference nameRef = (MBeanReference) myMBeans.elementAt(i);
      if (on.equals(nameRef.getObjectName())) {
        Object anMBean = nameRef.get();
        if (null != anMBean) {
          return anMBean;
        }
      }
    }
    return null;
  }

  /**
   * Get a list of all MBeans ObjectName
   */
  public synchronized Vector getMBeanObjectNames() {
    // The result includes names whose MBeans were collected but not yet purged.
    Vector mBeanObjectNames = new Vector();
    for (int i = 0; i < myMBeans.size(); i++) {
      mBeanObjectNames.addElement(((MBeanReference) myMBeans.elementAt(i)).getObjectName());
    }
    return mBeanObjectNames;
  }

  /**
   * Get a list of all MBeans references
   */
  public synchronized Vector getMBeanReferences() {
    Vector v = new Vector();
    Iterator i = myMBeans.listIterator();
    while (i.hasNext()) {
      // Collected MBeans are skipped.
      Object o = ((Reference) i.next()).get();
      if (o != null) {
        v.add(o);
      }
    }
    return v;
  }

  /**
   * Initialize the MBean server
   *
   * @return the single MBean server instance
   */
  public static synchronized MBeanServer init() {
    if (null == theInstance) {
      theInstance = new MBeanServer();
    }
    return theInstance;
  }

  /**
   * Invoke a MBeans method. This is done in a synchronized manner, i.e., only one method can be invoked at a time
   *
   * @param on the MBean name
   * @param methodName the name of the method
   * @param args the method arguments
   * @param argsClasses the method parameter types
   * @return the invocation value of the method or null if no such MBean exists
   */
  public synchronized Object invoke(ObjectName on,
          String methodName,
          Object[] args,
          Class[] argsClasses)
          throws NoSuchMethodException, InvocationTargetException {
    Object returnValue = null;
    Object anMBean = getMBean(on);
    if (null != anMBean) {
      try {
        // getMethod finds only public methods. Its NoSuchMethodException is caught by the general
        // handler and wrapped in InvocationTargetException.
        Method aMethod = anMBean.getClass().getMethod(methodName, argsClasses);
        returnValue = aMethod.invoke(anMBean, args);
      } catch (IllegalAccessException e) {
        throw new NoSuchMethodException(e.getMessage());
      } catch (Exception e) {
        throw new InvocationTargetException(e, e.toString());
      }
    }
    // The result is null both when no MBean exists and when the method returns void.
    return returnValue;
  }

  /**
   * Register a new MBean
   *
   * @param mBean the MBean
   * @param on the MBean name, e.g., wrapper:id=1234
   * @throws InstanceAlreadyExistsException if an MBean already exists with that name
   */
  public synchronized void registerMBean(Object mBean, ObjectName on) throws InstanceAlreadyExistsException {
    // This changes the caller's ObjectName in place.
    if (on.getDomain() == null) {
      on.setDomain("default");
    }

    if (null != getMBean(on)) {
      throw new InstanceAlreadyExistsException(on.getCanonicalName());
    }

    // The server keeps only a weak reference, so the caller must hold the MBean strongly or it
    // will be purged.
    myMBeans.addElement(new MBeanReference(on, mBean));
    addLookupProperty("domain", on.getDomain(), on);

    // Each key property is indexed, e.g. type=wrapper,id=1234 adds entries under "type" and "id".
    Map properties = on.getKeyPropertyList();
    Iterator i = properties.keySet().iterator();
    while (i.hasNext()) {
      String key = (String) i.next();
      addLookupProperty(key, (String) properties.get(key), on);
    }

    myDelegate.fireNotification(theMBeanAdded, new Object[]{on, on.getPropertyValue("type")});
  }

  /**
   * Remove a notification listener from all registered mbeans
   *
   * @param nl the listener to remove
   */
  public void removeNotificationListenerFromAllMBeans(NotificationListener nl) {
    Vector mBeanReferences = getMBeanReferences();
    // Every live MBean must implement NotificationBroadcaster, or the cast fails.
    for (int i = 0; i < mBeanReferences.size(); i++) {
      ((NotificationBroadcaster) mBeanReferences.elementAt(i)).removeNotificationListener(nl);
    }
  }

  /**
   * Unregister an MBean
   *
   * @param on the MBean name
   * @throws InstanceNotFoundException if no MBean exists with the given name
   */
  public synchronized void unregisterMBean(ObjectName on) throws InstanceNotFoundException {
    boolean mBeanFound = false;
    for (int i = 0; i < myMBeans.size(); i++) {
      if (((MBeanReference) myMBeans.elementAt(i)).getObjectName().equals(on)) {
        myMBeans.removeElementAt(i);
        mBeanFound = true;
        break;
      }
    }

    if (!mBeanFound) {
      throw new InstanceNotFoundException(on.getCanonicalName());
    }

    Hashtable propertyValues = new Hashtable(); // Key: value, Value: Vector (of ObjectNames)
    Vector objectNames = new Vector(); // Vector of ObjectName
    // The name is removed from every value list of the index. Emptied lists and maps remain.
    Enumeration properties = mySearchTable.keys();
    while (properties.hasMoreElements()) {
      propertyValues = (Hashtable) mySearchTable.get(properties.nextElement());
      Enumeration propertyValuesEnum = propertyValues.keys();
      while (propertyValuesEnum.hasMoreElements()) {
        objectNames = (Vector) propertyValues.get(propertyValuesEnum.nextElement());
        for (int j = 0; j < objectNames.size(); j++) {
          if (((ObjectName) objectNames.elementAt(j)).getCanonicalName().equals(on.getCanonicalName())) {
            objectNames.removeElementAt(j);
            break;
          }
        }
      }
    }

    myDelegate.fireNotification(theMBeanDeleted, new Object[]{on, on.getPropertyValue("type")});
  }
}
