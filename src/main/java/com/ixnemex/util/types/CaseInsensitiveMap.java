package com.ixnemex.util.types;

import com.ixnemex.text.format.CaseInsensitive;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to pull off the case-insensitive map trick; the keys are always stored lower-case so
 * using this class
 * incurs the penalty of one lower-case operation on the key in the methods
 * put, get, remove and containsKey. The effect is that the map is not case preserving.
 * 
 * @param <K>
 * @param <V>
 */

public class CaseInsensitiveMap<K, V> implements Map<K, V>
{
  /**
   * String keys are lower-cased with English rules, so results do not depend on the default
   * locale.
   */
  protected Locale myLocale = Locale.ENGLISH;
  protected Map<K, V> myMap;


  public CaseInsensitiveMap(Map<K, V> map)
  {
    setMap(map, false);
  }


  public CaseInsensitiveMap(Map<K, V> map, boolean isLowerCase)
  {
    setMap(map, isLowerCase);
  }


  /**
   * The given map is wrapped, not copied. Unless it is empty, already lower-case or marked
   * CaseInsensitive, it is cleared and refilled in place, and keys that differ only by case
   * collapse to one entry.
   */
  protected void setMap(Map<K, V> map, boolean isLowerCase)
  {
    if (map.isEmpty() || isLowerCase || (map instanceof CaseInsensitive))
    {
      myMap = map;
    }
    else
    {
      // Re-insert existing entries so their keys get lower-cased

      Map<K, V> tempMap = new HashMap<K, V>();

      tempMap.putAll(map);
      map.clear();
      myMap = map;
      putAll(tempMap);
    }
  }


  public void clear()
  {
    myMap.clear();
  }


  public boolean containsKey(Object key)
  {
    return myMap.containsKey(lowercase(key));
  }


  public boolean containsValue(Object value)
  {
    return myMap.containsValue(value);
  }


  /**
   * The views expose the stored lower-case keys, not the spellings callers passed in.
   */
  public Set<Entry<K, V>> entrySet()
  {
    return myMap.entrySet();
  }


  @Override
  public boolean equals(Object o)
  {
    // Equality is the backing map's, so it compares the lower-cased keys.
    return myMap.equals(o);
  }


  public V get(Object key)
  {
    return myMap.get(lowercase(key));
  }


  @Override
  public int hashCode()
  {
    return myMap.hashCode();
  }


  public boolean isEmpty()
  {
    return myMap.isEmpty();
  }


  public Set<K> keySet()
  {
    return myMap.keySet();
  }


  private Object lowercase(Object key)
  {
    // Non-String keys pass through unchanged.
    return (key instanceof String) ? ((String)key).toLowerCase(myLocale) : key;
  }


  @SuppressWarnings("rawtypes")
  public static <K, V> Map<K, V> newHashMap()
  {
    return new CaseInsensitiveMap(new HashMap<K, V>());
  }


  public V put(K key, V value)
  {
    return myMap.put((K)lowercase(key), value);
  }


  /**
   * Goes through put so that every incoming key is lower-cased. A later key that collides by case
   * overwrites the earlier one.
   */
  public void putAll(Map<? extends K, ? extends V> t)
  {
    for (Iterator<? extends K> i = t.keySet().iterator(); i.hasNext();)
    {
      K key = i.next();

      put(key, t.get(key));
    }
  }


  public V remove(Object key)
  {
    return myMap.remove((lowercase(key)));
  }


  public int size()
  {
    return myMap.size();
  }


  @Override
  public String toString()
  {
    return myMap.toString();
  }


  public Collection<V> values()
  {
    return myMap.values();
  }
}
