/*
 * Looks up bean-style methods by reflection. A match is a public method named by a prefix (set,
 * get, is or add) plus the key with its first letter upper-cased. Setters and adders must return
 * void and take one argument, while getters and is-methods must return a value and take none. The
 * caseInSensitive flag, set beforehand, makes the comparison ignore case after the key's first
 * letter. maybeSetOn ties these together to call a setter when one exists.
 */
package com.ixnemex.util.types;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BeanUtil2
{
  Logger log = Logger.getLogger(getClass().getName());

  private boolean caseInSensitive;


  public BeanUtil2()
  {
  }


  public void setCaseInSensitive(boolean b)
  {
    caseInSensitive = b;
  }


  public boolean isCaseInSensitive()
  {
    return caseInSensitive;
  }


  public Method getSetter(Object o, String key)
  {
    return getXer(o, key, "set");
  }


  public Method getGetter(Object o, String key)
  {
    return getXer(key, "get", o.getClass(), false, 0);
  }
  
  
  public Method getIser(Object o, String key)
  {
    return getXer(key, "is", o.getClass(), false, 0);
  }


  public Method getAdder(Object o, String key)
  {
    return getXer(o, key, "add");
  }


  private Method getXer(Object o, String key, String x)
  {
    Class<?> c = o.getClass();

    return getXer(key, x, c, true, 1);
  }


  public Method getXer(String key, String x, Class<?> c, boolean isVoid, int nArgs)
  {
    List<Method> result = new LinkedList<Method>();

    Method[] methods = c.getMethods();

    for (Method method : methods)
    {
      if (isVoid && (!(method.getReturnType().equals(Void.TYPE))))
      {
        continue;
      }
      
      if ((!isVoid) && (method.getReturnType().equals(Void.TYPE)))
      {
        continue;
      }
      
      if (!Modifier.isPublic(method.getModifiers()))
      {
        continue;
      }

      if (method.getParameterTypes().length != nArgs)
      {
        continue;
      }

      String name = method.getName();
      String keyc = key;

      if (isCaseInSensitive())
      {
        // Normalize to set, get, is or add + lower+case key

        if ((key.length() > 1) && (name.length() > x.length()))
        {
          // Keeps the prefix and the next letter and lower-cases the rest: with x "set", setFooBar
          // becomes setFoobar, which matches key "FOOBAR" once it is lower-cased and its first
          // letter raised.
          name = name.substring(0, x.length() + 1) + name.substring(x.length() + 1).toLowerCase();
        }

        keyc = keyc.toLowerCase();
      }

      // Match prefix + key with its first letter upper-cased

      if (name.equals(x + keyc.substring(0, 1).toUpperCase() + keyc.substring(1)))
      {
        result.add(method);
      }
    }

    if (result.size() == 0)
    {
      return null;
    }

    if (result.size() > 1)
    {
      log.log(Level.FINER, "{0} has more than one public void {1} for {2} with {3} arguments", new Object[] { c, x, key, nArgs });

      for (Method method : result)
      {
        log.log(Level.FINEST, "{0}", method);
      }
    }

    // With several matches the first in getMethods order wins, and the platform does not specify
    // that order.
    return result.get(0);
  }


  public void maybeSetOn(Object target, String property, Object value)
  throws IllegalAccessException,
  InvocationTargetException
  {
    Method setter = getSetter(target, property);

    // With no matching setter the value is silently ignored; exceptions thrown by the setter
    // itself propagate as InvocationTargetException.
    if (setter != null)
    {
      setter.invoke(target, value);
    }
  }
}
