/*
 * Creates a MessageDigest named by the node's string value. It comes from the provider named in an
 * optional "provider" child node, or otherwise from the first provider offering it; lookup
 * failures become ConfigurationException.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class MessageDigestFactory
  implements Factory
{
  public Object newInstance(ConfigNode node)
    throws ConfigurationException
  {
    try
    {
      // A "provider" node whose string is null also falls back to the default lookup.
      String provider = node.get("provider") != null ? node.get("provider").getString() : null;

      if (provider == null)
        return MessageDigest.getInstance(node.getString());
      return MessageDigest.getInstance(node.getString(), provider);
    }
    catch (NoSuchAlgorithmException e) {
      throw new ConfigurationException(e);
    }
    catch (NoSuchProviderException e) {
      throw new ConfigurationException(e);
    }
  }
}
