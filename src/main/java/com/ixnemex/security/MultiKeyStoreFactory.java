/*
 * Creates a key store of type "KeyStore" from the "iD2Store" provider, loads it with an empty
 * KeyStoreKeyStore.Parameter, and then lets the wirer fill that parameter from the config node.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.security.store.KeyStoreKeyStore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public class MultiKeyStoreFactory
  implements Factory
{
  ConfigNodeWirer wirer;

  /**
   * Must be called before newInstance; otherwise wiring fails with NullPointerException after the
   * store is already loaded.
   */
  public void setWirer(ConfigNodeWirer wirer)
  {
    this.wirer = wirer;
  }

  public Object newInstance(ConfigNode node) throws ConfigurationException {
    try {
      KeyStore result = KeyStore.getInstance("KeyStore", "iD2Store");

      KeyStoreKeyStore.Parameter param = new KeyStoreKeyStore.Parameter();
      result.load(param);
      // Wiring comes after load, so the node's settings are applied to the same parameter object
      // the store was loaded with.
      this.wirer.wire(param, node);
      return result;
    } catch (KeyStoreException e) {
      throw new ConfigurationException(e);
    }
    catch (NoSuchProviderException e)
    {
      throw new ConfigurationException(e);
    }
    catch (NoSuchAlgorithmException e) {
      throw new ConfigurationException(e);
    } catch (CertificateException e) {
      throw new ConfigurationException(e);
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
  }
}
