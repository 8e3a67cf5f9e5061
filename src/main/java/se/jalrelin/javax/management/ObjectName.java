package se.jalrelin.javax.management;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An MBean name made of an optional domain and key=value properties, identified by its canonical
 * name.
 */
public class ObjectName implements Serializable {

  private static final long serialVersionUID = 6324715676402310727L;
  protected String myDomain;
  protected Hashtable myPropertyList;
  protected String myCanonicalName;
  protected static final String theDisplayName = "displayName";
  
  /**
   * Constructor creating an ObjectName from the given string.
   *
   * @param keyValuePairs String containing key value-pairs, separated by comma (,). Example: type=wrapper,id=1234
   */
  public ObjectName(String keyValuePairs) {
    myPropertyList = new Hashtable();
    addProperties(keyValuePairs);
  }

  /**
   * Constructor creating an ObjectName from the given string and domain.
   *
   * @param d the domain
   * @param keyValuePairs String containing key value-pairs, separated by comma (,). Example: type=wrapper,id=1234
   */
  public ObjectName(String d, String keyValuePairs) {
    myDomain = d;
    myPropertyList = new Hashtable();
    addProperties(keyValuePairs);
  }

  /**
   * Constructor with both domain and a Hashtable of properties.
   *
   * @param d the domain
   * @param h a Hashtable
   */
  public ObjectName(String d, Hashtable h) {
    myDomain = d;
    // The table is cloned so later changes to h do not affect this name.
    myPropertyList = (Hashtable) h.clone();
    internalCreateCanonicalName();
  }

  /**
   * Add one or several properties to the properties
   *
   * @param keyValuePairs the key-value pairs separated by comma, e.g., type=wrapper, id=1234
   */
  public void addProperties(String keyValuePairs) {
    // Pairs are split on ',' and then on '=', and keys and values are trimmed, so "type=wrapper,
    // id=1234" works. A pair without '=' throws NoSuchElementException. For "a=b=c" the value is
    // "b", and a repeated key keeps its last value.
    StringTokenizer keyValuePairsTokenizer = new StringTokenizer(keyValuePairs, ",");
    int numberOfKeyValuePairs = keyValuePairsTokenizer.countTokens();
    for (int i = 0; i < numberOfKeyValuePairs; i++) {
      String aKeyValuePair = keyValuePairsTokenizer.nextToken();
      StringTokenizer aKeyValuePairTokenizer = new StringTokenizer(aKeyValuePair, "=");
      String aKey = aKeyValuePairTokenizer.nextToken();
      String aValue = aKeyValuePairTokenizer.nextToken();
      aKey = aKey.trim();
      aValue = aValue.trim();
      myPropertyList.put(aKey, aValue);
    }
    // The canonical name is rebuilt after each addition.
    internalCreateCanonicalName();
  }

  /**
   * Answer if the ObjectName contains the given key and value
   *
   * @param aKey a key, e.g., type
   * @param aValue a value, e.g., rule
   * @return true if the key has the given value
   */
  public boolean containsKeyValuePair(String aKey, String aValue) {
    // This is false when the key is absent, and it throws if aValue is null.
    return aValue.equals(myPropertyList.get(aKey));
  }

  /**
   * Compare two ObjectNames
   *
   * @param obj the other object name
   * @return true if equal
   */
  public boolean equals(ObjectName obj) {
    // Names are equal when their canonical names match. Property order and the spacing around
    // pairs do not matter.
    if (obj.getCanonicalName().equals(getCanonicalName())) {
      return true;
    }
    return false;
  }

  /**
   * Compare with any object; equal when it is an ObjectName with the same canonical name
   *
   * @param obj the other object
   * @return true if equal
   */
  public boolean equals(Object obj) {
    return obj instanceof ObjectName && equals((ObjectName) obj);
  }

  /**
   * Hash code based on the canonical name
   *
   * @return the hash code
   */
  public int hashCode() {
    return getCanonicalName().hashCode();
  }

  /**
   * Get the canonical (unique) name of the MBean
   *
   * @return the canonical (unique) name of the MBean
   */
  public String getCanonicalName() {
    return myCanonicalName;
  }

  /**
   * Get the display name (if present in property list, e.g., displayName=New Rules)
   *
   * @return the display name
   */
  public String getDisplayName() {
    String dn = (String) myPropertyList.get(theDisplayName);
    if (null != dn) {
      return dn;
    }
    return myCanonicalName;
  }

  /**
   * Get the domain part of the ObjectName
   *
   * @return the domain
   */
  public String getDomain() {
    return myDomain;
  }

  /**
   * Get the property list as a Hashtable.
   *
   * @return the property list
   */
  public Hashtable getKeyPropertyList() {
    // The live table is returned, and changing it does not refresh the canonical name.
    return myPropertyList;
  }

  /**
   * Get the value of the given property
   */
  public String getPropertyValue(String property) {
    return (String) myPropertyList.get(property);
  }

  /**
   * Create the canonical name and keep the result
   */
  private void internalCreateCanonicalName() {
    Vector allKeyProperties = new Vector();

    Enumeration e = myPropertyList.keys();
    while (e.hasMoreElements()) {
      Object aKey = e.nextElement();
      allKeyProperties.addElement(aKey.toString() + '=' + myPropertyList.get(aKey).toString());
    }
    Vector allKeyPropertiesSorted = sort(allKeyProperties);

    // Pairs are sorted as strings, e.g. domain "wrapper" with type=wrapper,id=1234 gives
    // "[wrapper]:id=1234,type=wrapper". A null domain appears as "[null]:".
    StringBuffer sb = new StringBuffer("[" + myDomain + "]:");
    int size = allKeyPropertiesSorted.size();
    for (int i = 0; i < size; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(allKeyPropertiesSorted.get(i));
    }
    myCanonicalName = sb.toString();
  }

  /**
   * Set the MBeans domain name
   *
   * @param d the MBean domain name part
   */
  public void setDomain(String d) {
    myDomain = d;
    internalCreateCanonicalName();
  }

  /**
   * Get the canonical name of the MBean.
   *
   * @return the canonical name of the MBean
   */
  public String toString() {
    return myCanonicalName;
  }
  
  /**
   * Sort a Vector of String objects and return the result in a new Vector
   * 
   * @param strings - the strings to sort
   * @return the sorted strings
   */
  private static Vector sort(Vector strings) {
    int size = strings.size();
    String [] a = new String[size];
    strings.copyInto(a);
    Arrays.sort(a);
    Vector answer = new Vector(size);
    for (int i = 0; i < size; i++) {
      answer.addElement(a[i]);
    }
    return answer;
  }
    
}
