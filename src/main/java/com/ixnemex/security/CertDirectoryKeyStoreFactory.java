/*
 * Builds a "CertDirectory" key store from a path string, for both config-node wiring and the
 * getopts factory interface. The ConfigNode entry point delegates to the String one, which
 * resolves the path, loads the store through CertDirectoryKeyStore.Parameter and logs its contents
 * via KeyStoreUtil against the clock.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.security.store.CertDirectoryKeyStore;
import com.ixnemex.util.clock.Clock;
import com.ixnemex.util.clock.RealTimeClock;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class CertDirectoryKeyStoreFactory
  implements Factory, com.ixnemex.getopts.Factory
{
  File baseDirectory;
  private Clock clock = new RealTimeClock();

  public CertDirectoryKeyStoreFactory(File base)
  {
    this.baseDirectory = base;
  }

  public CertDirectoryKeyStoreFactory(File base, Clock clock)
  {
    this(base);
    this.clock = clock;
  }

  public Object newInstance(ConfigNode node) throws ConfigurationException {
    try {
      // The String variant wraps every checked failure in IllegalArgumentException with the
      // original as cause, so getCause recovers the real KeyStore or I/O error for the
      // ConfigurationException.
      return newInstance(node.getString());
    } catch (IllegalArgumentException e) {
      throw new ConfigurationException(e.getCause());
    }
  }

  /**
   * Absolute paths are used as given; relative ones are resolved against baseDirectory, e.g.
   * "certs" under base "/etc/app" gives "/etc/app/certs".
   */
  private File getStoreFile(String store) {
    if (new File(store).isAbsolute()) return new File(store);
    return new File(this.baseDirectory, store);
  }

  public Object newInstance(String s)
    throws IllegalArgumentException
  {
    try
    {
      KeyStore result = KeyStore.getInstance("CertDirectory");

      File storeFile = getStoreFile(s);

      result.load(new CertDirectoryKeyStore.Parameter(storeFile));
      KeyStoreUtil.logKeyStore(storeFile.getPath(), result, this.clock);
      return result;
    } catch (KeyStoreException e) {
      throw new IllegalArgumentException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    } catch (CertificateException e) {
      throw new IllegalArgumentException(e);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
