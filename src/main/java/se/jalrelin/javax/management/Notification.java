package se.jalrelin.javax.management;

import java.io.Serializable;
import java.util.Date;
import java.util.EventObject;

/**
 * An event carrying a type, a message and user data. The time stamp is fixed when the object is
 * created.
 */
public class Notification extends EventObject implements Serializable {

  private static final long serialVersionUID = -7561512295553406825L;
  protected String type;
  /**
   * There is no setter here, so this stays 0 unless a subclass assigns it.
   */
  protected int sequenceNumber;
  /**
   * This is the creation moment of the notification, not the moment it is delivered.
   */
  protected final Date timeStamp = new Date();
  protected String message;
  protected Object[] userData;

  public Notification(Object source) {
    super(source);
  }

  /**
   * Get the message (or description) of the notification
   *
   * @return Type the message (or description) of the notification
   */
  public String getMessage() {
    return message;
  }

  /**
   * Get the notification number (when used in a sequential notification manner)
   *
   * @return the notification number (when used in a sequential notification manner)
   */
  public int getSequenceNumber() {
    return sequenceNumber;
  }

  /**
   * Get the moment the Notification was created
   *
   * @return the moment the Notification was created
   */
  public Date getTimeStamp() {
    return timeStamp;
  }

  /**
   * Get the type of the notification
   *
   * @return Type the type of the notification
   */
  public String getType() {
    return type;
  }

  /**
   * Get the user information
   *
   * @return the user information
   */
  public Object[] getUserData() {
    // The array itself is returned, so changes by the receiver are visible to the sender.
    return userData;
  }

  /**
   * Set the message (or description) of the notification
   *
   * @param msg the message (or description)
   */
  public void setMessage(String msg) {
    message = msg;
  }

  /**
   * Set the notification type
   *
   * @param t the type of the notification
   */
  public void setType(String t) {
    type = t;
  }

  /**
   * Set user data (additional information) that might be used by the receiver of the notification
   *
   * @param obj the user information
   */
  public void setUserData(Object[] obj) {
    userData = obj;
  }
}
