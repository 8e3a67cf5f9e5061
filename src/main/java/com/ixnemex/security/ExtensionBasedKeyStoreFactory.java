/*
 * Loads a key store file whose type is taken from its file-name extension, with an optional "pin"
 * child node as the password. newInstance resolves the path, picks the KeyStore type, loads it
 * through loadStore and logs the contents via KeyStoreUtil; every checked failure becomes a
 * ConfigurationException whose message names the store or the type.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.file.FileUtils;
import com.ixnemex.security.store.Pkcs12KeyStore;
import com.ixnemex.util.clock.Clock;
import com.ixnemex.util.clock.RealTimeClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExtensionBasedKeyStoreFactory
  implements Factory
{
  File baseDirectory;
  Logger log = Logger.getLogger(getClass().getName());
  private Clock clock = new RealTimeClock();

  public ExtensionBasedKeyStoreFactory(ConfigNodeWirer wirer, File base) {
    this.baseDirectory = base;
  }

  public ExtensionBasedKeyStoreFactory(File base) {
    this.baseDirectory = base;
  }

  public ExtensionBasedKeyStoreFactory(ConfigNodeWirer wirer, File base, Clock clock) {
    this(wirer, base);
    this.clock = clock;
  }

  public Object newInstance(ConfigNode node) throws ConfigurationException {
    String s = node.getString();

    // The extension goes straight to KeyStore.getInstance, so "keys/server.jks" asks for type
    // "jks".
    String extension = FileUtils.extension(s);

    try
    {
      KeyStore result = KeyStore.getInstance(extension);

      File storeFile = getStoreFile(s);

      char[] pass = null;

      // The pin is optional; without it pass stays null and the store is loaded with a null
      // password.
      if ((node.get("pin") != null) && (node.get("pin").getString() != null)) {
        pass = node.get("pin").getString().toCharArray();
      }

      loadStore(result, storeFile, pass);

      this.log.log(Level.FINE, "Loaded key store of type {0} ({1}) from {2}", new Object[] { result.getType(), result.getProvider(), storeFile });
      KeyStoreUtil.logKeyStore(storeFile.getPath(), result, this.clock);
      return result;
    } catch (KeyStoreException e) {
      // Only KeyStore.getInstance throws KeyStoreException here, since KeyStoreUtil.logKeyStore
      // handles its own, so this case means no provider offers the type.
      throw new ConfigurationException("There is no KeyStore implementation registered for " + extension, e);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new ConfigurationException("Unable to load " + s, e);
    } catch (CertificateException e) {
      throw new ConfigurationException("Unable to decode " + s, e);
    } catch (FileNotFoundException e) {
      // Caught ahead of the IOException clause because it is a subclass, which gives a missing
      // file its own message.
      throw new ConfigurationException("Cannot find " + s, e);
    } catch (IOException e) {
      throw new ConfigurationException("Cannot read " + s, e);
    }
  }

  // PKCS#12 stores served by the iD2 provider are loaded through their own parameters; all others from a stream
  private void loadStore(KeyStore ks, File f, char[] pass) throws NoSuchAlgorithmException, CertificateException, IOException {
    if (!((!ks.getType().equalsIgnoreCase("PKCS12")) && (!ks.getType().equalsIgnoreCase("P12")) || (!ks.getProvider().getName().contains("iD2")))) {
      Pkcs12KeyStore.Parameters lsp = new Pkcs12KeyStore.Parameters(f, new KeyStore.PasswordProtection(pass));
      ks.load(lsp);
      if (pass == null) {
        lsp.setProtection(new KeyStore.PasswordProtection("1234".toCharArray()));
      }
    } else {
      // Try-with-resources closes the stream after load, whether loading succeeds or throws.
      try (FileInputStream in = new FileInputStream(f)) {
        ks.load(in, pass);
      }
    }
  }

  private File getStoreFile(String store) {
    if (new File(store).isAbsolute()) {
      return new File(store);
    }
    // Unlike in CertDirectoryKeyStoreFactory, the result is made absolute, so the logged path and
    // the Pkcs12 parameters get a full path even when baseDirectory is relative.
    return new File(this.baseDirectory, store).getAbsoluteFile();
  }
}
