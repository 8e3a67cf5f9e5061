/*
 * Builds a Provider through its constructor-based superclass and installs it JVM-wide. It goes at
 * the 1-based preference slot from a "position" child node if one is present, otherwise at the end
 * of the list.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.factory.ConstructorBasedFactory;

import java.security.Provider;
import java.security.Security;

public class ProviderFactory
  extends ConstructorBasedFactory<Provider>
{
  public ProviderFactory()
  {
    super(Provider.class);
  }

  public Provider newInstance(ConfigNode node)
    throws ConfigurationException
  {
    Provider p = super.newInstance(node);
    if (node.get("position") != null)
      Security.insertProviderAt(p, node.get("position").getInt());
    else
      Security.addProvider(p);
    return p;
  }
}
