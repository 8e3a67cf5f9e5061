/*
 * Opens a PKCS#11 key store through the iD2 provider, registering that provider JVM-wide on first
 * use. The node's string names the token library, optionally prefixed with "pkcs11:". Without an
 * alias type it goes to load as the password argument; with one it goes into
 * Pkcs11LoadStoreParameters. Each failure becomes a ConfigurationException about a missing or
 * unloadable provider.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.store.Pkcs11LoadStoreParameters;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

public class Pkcs11KeyStoreFactory
  implements Factory
{
  private Pkcs11LoadStoreParameters.AliasType aliasType;

  public Pkcs11KeyStoreFactory()
  {
  }

  public Pkcs11KeyStoreFactory(Pkcs11LoadStoreParameters.AliasType aliasType)
  {
    this.aliasType = aliasType;
  }

  public Object newInstance(ConfigNode node) throws ConfigurationException {
    String store = node.getString();
    try
    {
      if (!ID2.hasAddedId2Provider()) {
        Security.addProvider(new ID2());
      }
      KeyStore result = KeyStore.getInstance("PKCS11", "iD2");

      // The 7 characters removed are exactly "pkcs11:", so "pkcs11:token.so" becomes "token.so".
      if (store.startsWith("pkcs11:"))
        store = store.substring(7);
      if (this.aliasType == null) {
        // With no alias type, the library string travels in the password slot of load, with no
        // input stream.
        result.load(null, store.toCharArray());
      } else {
        Pkcs11LoadStoreParameters params = new Pkcs11LoadStoreParameters();
        params.setLibraryName(store);
        params.setAliasType(this.aliasType);
        result.load(params);
      }
      return result;
    } catch (NoSuchAlgorithmException e) {
      throw new ConfigurationException("No PKCS#11 JCE provider registered", e);
    } catch (CertificateException e) {
      throw new ConfigurationException("Unable to load PKCS#11 JCE provider", e);
    } catch (IOException e) {
      throw new ConfigurationException("Unable to load PKCS#11 JCE provider", e);
    } catch (KeyStoreException e) {
      throw new ConfigurationException("Unable to load PKCS#11 JCE provider", e);
    } catch (NoSuchProviderException e) {
      throw new ConfigurationException("No PKCS#11 JCE provider registered", e);
    }
  }
}
