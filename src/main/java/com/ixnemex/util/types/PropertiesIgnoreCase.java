/*
 * Properties variant that lower-cases String keys in the English locale in put, get, containsKey,
 * getProperty and remove, so keys differing only in case share one entry. put also trims String
 * values and, when skipping is on, drops entries whose value ends up empty. startsWith and
 * instanceOf build new lower-cased copies, optionally keeping only keys with a prefix and
 * stripping it.
 */
package com.ixnemex.util.types;

import com.ixnemex.text.format.CaseInsensitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class PropertiesIgnoreCase extends Properties
                                  implements CaseInsensitive 
{
 
  private static final long serialVersionUID = 1618808781401919647L;
  
  protected boolean mySkipEmptyStringValues = false;
  protected boolean myCheckedSkipEmptyStringValues = false;
  
  protected static final String theSkipEmptyStringValues = "skipemptystringvalues";
  
  
  public PropertiesIgnoreCase()
  {
    super();
  }
  
  
  public PropertiesIgnoreCase(String filename) throws IOException
  {
    super();
     
    try (FileInputStream in = new FileInputStream(filename))
    {
      load(in);
    }
  }
  
  
  public PropertiesIgnoreCase(Properties defaults)
  {
    // Defaults that are not already case-insensitive are copied with lower-cased keys, so lookups
    // falling through to them can still match.
    super((defaults instanceof PropertiesIgnoreCase) ? defaults : instanceOf(defaults));
  }


  @Override
  public boolean containsKey(Object key)
  {
    return super.containsKey(((key instanceof String) ? ((String)key).toLowerCase(Locale.ENGLISH) : key));
  }


  @Override
  public Object get(Object key)
  {
    return super.get(((key instanceof String) ? ((String)key).toLowerCase(Locale.ENGLISH) : key));
  }


  @Override
  public String getProperty(String key)
  {
    // Unlike get, a null key fails here with a NullPointerException from toLowerCase.
    return super.getProperty(key.toLowerCase(Locale.ENGLISH));
  }
  
  
  public boolean getBooleanValue(String key, boolean defaultValue)
  {
    String s = getProperty(key);
    
    if ((s == null) || (s.length() == 0))
    {
      return defaultValue;
    }
    
    // The default decides which strings flip it: with true, only "false" (any case) or "0" gives
    // false; with false, only "true" or "1" gives true, so "yes" returns the default either way.
    if (defaultValue == true)
    {
      return !((s.equalsIgnoreCase("false")) || (s.equals("0")));
    }

    return ((s.equalsIgnoreCase("true")) || (s.equals("1")));
  }


  public int getIntValue(String key, int defaultValue)
  {
    String s = getProperty(key);
    
    if ((s == null) || (s.length() == 0))
    {
      return defaultValue;
    }
    
    // A non-numeric value such as "ten" throws NumberFormatException rather than falling back to
    // the default.
    return Integer.parseInt(s);
  }
  
  
  @Override
  public Object put(Object key, Object value)
  {
    if (key instanceof String)
    {
      key = ((String)key).toLowerCase(Locale.ENGLISH);
    }
    
    if (value instanceof String)
    {
      value = ((String)value).trim();
      
      if (((String)value).length() == 0)
      {
        // On the first empty value, a skipemptystringvalues property, when present, overrides the
        // flag; it is looked up once and not again for later puts.
        if (! myCheckedSkipEmptyStringValues)
        {
          mySkipEmptyStringValues = getBooleanValue(theSkipEmptyStringValues, mySkipEmptyStringValues);
          myCheckedSkipEmptyStringValues = true;
        }
        
        if (mySkipEmptyStringValues)
        {
          // Removing here makes an empty value erase an earlier one instead of leaving it, and the
          // caller gets null rather than the old value.
          super.remove(key);
          
          return null;
        }
      }
    }
    
    return super.put(key, value);
  }


  @Override
  public Object remove(Object key)
  {
    return super.remove(((key instanceof String) ? ((String)key).toLowerCase(Locale.ENGLISH) : key));
  }
  
  
  public void setDefaults(PropertiesIgnoreCase defaults)
  {
    this.defaults = defaults;
  }


  public void setSkipEmptyStringValues(boolean skipEmptyStringValues)
  {
    mySkipEmptyStringValues = skipEmptyStringValues;
  }
  
  
  public PropertiesIgnoreCase startsWith(String prefix)
  {
    return startsWith(this, prefix);
  }
  
  
  public static PropertiesIgnoreCase instanceOf(Properties props)
  {
    return startsWith(props, null);
  }
  
  
  @SuppressWarnings("unchecked")
  public static PropertiesIgnoreCase startsWith(Properties props, String prefix)
  {
    PropertiesIgnoreCase result = new PropertiesIgnoreCase();
    int prefixLength = 0;
    
    if ((prefix != null) && (prefix.length() != 0))
    {
      prefixLength = prefix.length();
      prefix = prefix.toLowerCase(Locale.ENGLISH);
    }
    
    boolean isLowerCase = (props instanceof PropertiesIgnoreCase);
    Set<String> keySet = props.stringPropertyNames();
    
    for (Iterator<String> it = keySet.iterator(); it.hasNext();)
    {
      String key = it.next();
      String lowerCaseKey = (isLowerCase) ? key : key.toLowerCase(Locale.ENGLISH);
      
      if ((prefixLength == 0) || (lowerCaseKey.startsWith(prefix)))
      {
        String v = props.getProperty(key);
        
        // The prefix is cut from the lower-cased key, so prefix "db." and key "DB.Host" give
        // "host"; put then trims the value.
        result.put(lowerCaseKey.substring(prefixLength), v);
      }
    }
    
    return result;
  }
}
