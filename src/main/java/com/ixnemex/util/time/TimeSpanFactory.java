/*
 * Builds a TimeSpan from a configuration node's string, read as an ISO 8601 period such as PT1H.
 */
package com.ixnemex.util.time;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;

import java.text.ParseException;

public class TimeSpanFactory implements Factory
{
  @Override
  public Object newInstance(ConfigNode in) throws ConfigurationException
  {
    try
    {
      return new TimeSpan(in.getString());
    }
    catch (ParseException pe)
    {
      // Parse failures surface as configuration errors.
      throw new ConfigurationException(pe);
    }
  }
}
