package com.ixnemex.mgmt;

import com.ixnemex.text.format.MessageFormat;

import java.io.Serializable;
import java.util.HashMap;

import se.jalrelin.javax.management.Notification;
import se.jalrelin.javax.management.ObjectName;

public class ID2Notification
                 extends Notification
                 implements Cloneable, Serializable
{
 
 private static final long serialVersionUID = -1575394794571104586L;
 protected String myNotificationClass;
 protected String myNotificationSubClass;
 protected int mySeverity;
 protected ObjectName myObjectName;
 protected long myThreadId;
 protected String myThreadName;
 protected NotificationProperties myProperties;

 /**
  * First level severity.
  */
 public final static int theInfo = 1;

 /**
  * Second level severity.
  */
 public final static int theNotice = 2;

 /**
  * Third level severity.
  */
 public final static int theWarning = 3;

 /**
  * Fourth level severity.
  */
 public final static int theError = 4;

 /**
  * Fifth level severity.
  */
 public final static int theCritical = 5;

 /**
  * First level severity for audit.
  *
  * @see #theAudit
  */
 public final static int thePass = 1;

 /**
  * Fourth level severity for audit.
  *
  * @see #theAudit
  */
 public final static int theFail = 4;

 /**
  * Audit class.  Its severity levels are pass, notice, warning, fail, critical.
  *
  * @see #thePass
  * @see #theNotice
  * @see #theWarning
  * @see #theFail
  * @see #theCritical
  */
 public final static String theAudit = "audit";

 /**
  * Trace class.  Its severity levels are finest, finer, fine.
  *
  * @see #theFinest
  * @see #theFiner
  * @see #theFine
  */
 public final static String theTrace = "trace";

 /**
  * First level severity for trace.
  *
  * @see #theTrace
  */
 public final static int theFinest = 1;

 /**
  * Second level severity for trace.
  *
  * @see #theTrace
  */
 public final static int theFiner = 2;

 /**
  * Third level severity for trace.
  *
  * @see #theTrace
  */
 public final static int theFine = 3;

 /**
  * Operational class.  Its severity levels are those of theInfo,
  * theNotice, theWarning, theError, theCritical.
  *
  * @see #theInfo
  * @see #theNotice
  * @see #theWarning
  * @see #theError
  * @see #theCritical
  */
 public final static String theOperational = "oper";


 /**
  * InterfaceTrace class.  Its severity has no restrictions.
  */
 public final static String theInterfaceTrace = "iTrace";

 /**
  * Profiling class.  Its severity has no restrictions.
  *
  */
 public final static String theProfile = "profile";

 /**
  * Billing class.  Its only named severity is info.
  *
  */
 public final static String theBilling = "billing";

 /**
  * Licence class.  Its severity levels are info, warning, notValid, critical.
  *
  * @see #theInfo
  * @see #theWarning
  * @see #theCritical
  */
 public final static String theLicense = "license";


 /**
  * Internal class.
  */
 public final static String theInternal = "internal";

 private final static HashMap<String, String[]> theNotificationClassSeverities = new HashMap<String, String[]>();
 static {
  theNotificationClassSeverities.put(theBilling,           new String[] {"info"});
  theNotificationClassSeverities.put(theLicense,           new String[] {"info",     null,        "warning",   "notValid",   "critical"});
  theNotificationClassSeverities.put(theAudit,             new String[] {"pass",     "notice",    "warning",   "fail",       "critical"});
  theNotificationClassSeverities.put(theOperational,       new String[] {"info",     "notice",    "warning",   "error",      "critical"});
  theNotificationClassSeverities.put(theProfile,           null);
  theNotificationClassSeverities.put(theTrace,             new String[] {"finest",   "finer",     "fine"});
  theNotificationClassSeverities.put(theInterfaceTrace,    null);
  theNotificationClassSeverities.put(theInternal,          new String[] {null,       null,        "deprecated","error"});
 }
 private final static String[] theFallbackSeverities = new String[] {"info", "notice", "warning", "error", "critical"};


 /**
  * @param s The class string
  * @return The notification class
  * @throws NoSuchOperationalTypeException The class string matches no known class.
  */
 public static String
 getClass(String s) throws NoSuchOperationalTypeException {
  s = s.toLowerCase().trim();
  if (s.contains(theAudit)) {
   return theAudit;
  } else if (s.contains("itrace")) {
   return theInterfaceTrace;
  } else if (s.contains(theTrace)) {
   return theTrace;
  } else if (s.contains(theOperational)) {
   return theOperational;
  } else if (s.contains(theProfile)) {
   return theProfile;
  } else if (s.contains(theBilling)) {
   return theBilling;
  } else if (s.contains(theLicense)) {
   return theLicense;
  } else {
   throw new NoSuchOperationalTypeException(s);
  }
 }

 public
 ID2Notification(Object source) {
  super(source);
  Thread t = Thread.currentThread();
  myThreadId = t.getId();
  myThreadName = t.getName();
 }

 /**
  * @param source source
  * @param notificationClass class, optionally followed by '.' and a subclass
  * @param severity severity
  * @param type type
  * @param message message
  * @param on on
  */
 public
 ID2Notification(Object source, String notificationClass, int severity,
  String type, String message, ObjectName on) {
  this(source);
  int i;
  if ((i = notificationClass.indexOf('.')) == -1) {
   myNotificationClass = notificationClass;
  } else {
   myNotificationClass = notificationClass.substring(0, i);
   myNotificationSubClass = notificationClass.substring(i + 1);
  }
  mySeverity = severity;
  this.type = type;
  this.message = message;
  myObjectName = on;
 }

 /**
  * @param userData userData
  */
 public void
 composeMessage(Object[] userData) {
  try {
   message = MessageFormat.format(message, userData);
  } catch (Exception e) {
   // fail silently, leaving message uncomposed
  }
 }

 /**
  * @return display name
  */
 public String
 getDisplayName() {
  String value = getProperty("displayName");
  return (value != null ? value : myObjectName.getDisplayName());
 }

 public String
 getNotificationClass() {
  return myNotificationClass;
 }

 public NotificationProperties
 getNotificationProperties() {
  return myProperties;
 }

 public String
 getNotificationSubClass() {
  return myNotificationSubClass;
 }

 public ObjectName
 getObjectName() {
  return myObjectName;
 }

 public String
 getProperty(String name) {
  return getProperty(name, null);
 }

 public String
 getProperty(String name, String defaultValue) {
  String value = null;

  if (myProperties != null) {
   value = myProperties.getProperty(name);
  }

  return (value != null ? value : defaultValue);
 }

 public int
 getSeverity() {
  return mySeverity;
 }

 /**
  * @param clazz The class e.g. oper
  * @param severity The severity e.g. warning
  * @return The severity as an integer
  * @throws NoSuchSeverityLevelException The clazz/severity, was not found.
  */
 public static int
 getSeverity(String clazz, String severity) throws NoSuchSeverityLevelException {
  if (clazz.indexOf('.') != -1) {
   clazz = clazz.substring(0, clazz.indexOf('.'));
  }
  String[] severities = theNotificationClassSeverities.get(clazz.toLowerCase());
  if (severities != null) {
   for (int i = 0; i < severities.length; i++) {
    if (severities[i] != null && severities[i].equalsIgnoreCase(severity)) {
     return i + 1;
    }
   }
  }
  for (int i = 0; i < theFallbackSeverities.length; i++) {
   if (theFallbackSeverities[i].equalsIgnoreCase(severity)) {
    return i + 1;
   }
  }
  try {
   return Integer.parseInt(severity);
  } catch (NumberFormatException e) {
   throw new NoSuchSeverityLevelException(severity);
  }
 }


 /**
  * @return severity as a string
  */
 public String
 getSeverityAsString() {
  String[] severities = theNotificationClassSeverities.get(myNotificationClass.toLowerCase());
  if (severities == null) {
   return Integer.toString(mySeverity);
  } else if (mySeverity < 1 || mySeverity > severities.length) {
   return Integer.toString(mySeverity);
  } else if (severities[mySeverity - 1] != null) {
   return severities[mySeverity - 1];
  } else {
   return theFallbackSeverities[mySeverity - 1];
  }
 }

 public long
 getThreadId() {
  return myThreadId;
 }

 public String
 getThreadName() {
  return myThreadName;
 }

 public void
 setNotificationClass(String c) {
  myNotificationClass = c;
 }

 public void
 setNotificationProperties(NotificationProperties np) {
  myProperties = np;
 }

 public void
 setNotificationSubClass(String c) {
  myNotificationSubClass = c;
 }

 public void
 setObjectName(ObjectName on) {
  myObjectName = on;
 }

 public void
 setSequenceNumber(int s) {
  sequenceNumber = s;
 }

 public void
 setSeverity(int s) {
  mySeverity = s;
 }

 public void
 setSource(Object o) {
  source = o;
 }

} // ID2Notification
