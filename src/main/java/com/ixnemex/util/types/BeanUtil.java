package com.ixnemex.util.types;

import java.lang.reflect.Method;

@Deprecated

public class BeanUtil
{
  /**
   * Strips get, set or is, so "getFooBar" and "isFooBar" both give "fooBar". Any other name throws
   * IllegalArgumentException.
   */
  public static String getProperty(Method m)
  {
    if (!m.getName().startsWith("set") &&
        !m.getName().startsWith("get"))
    {
      if (m.getName().startsWith("is"))
      {
        return decapitalize(m.getName().substring(2));
      }

      throw new IllegalArgumentException("Method name " + m.getName() + " does not start with get, set or is.");
    }

    return decapitalize(m.getName().substring(3));
  }


  /**
   * Only the first character is lower-cased. An empty string comes back empty.
   */
  public static String decapitalize(String s)
  {
    if (s.length() < 2)
    {
      return s.toLowerCase();
    }

    return s.substring(0, 1).toLowerCase() + s.substring(1);
  }
}
