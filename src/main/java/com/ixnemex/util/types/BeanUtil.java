package com.ixnemex.util.types;

import java.lang.reflect.Method;

@Deprecated

public class BeanUtil
{
  /**
   * Strips get, set, is or (before an uppercase letter) do, so "getFooBar", "isFooBar" and
   * "doFooBar" all give "fooBar". Any other name, such as a doer named like its option, is
   * returned as it is.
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

      if (m.getName().matches("do[A-Z].*"))
      {
        return decapitalize(m.getName().substring(2));
      }
      return m.getName();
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
