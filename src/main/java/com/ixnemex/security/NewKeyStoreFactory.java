/*
 * Routes a key store spec to a factory. An explicit type, from a "type" child or a "type:" prefix,
 * picks the wirer's factory for that type. Otherwise a trailing ":pin" moves into a "pin" node and
 * the file extension picks the factory, with no extension meaning a certificate directory. The
 * node is rewritten in place, so later factories read the bare path and the pin.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.ShadowingConfigNode;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.file.FileUtils;

import java.io.File;
import java.security.KeyStore;

public class NewKeyStoreFactory
  implements Factory
{
  File baseDirectory;
  ConfigNodeWirer wirer;

  public void setWirer(ConfigNodeWirer wirer)
  {
    this.wirer = wirer;
  }

  public NewKeyStoreFactory(File base) {
    this.baseDirectory = base.getAbsoluteFile();
  }

  public Object newInstance(ConfigNode node) throws ConfigurationException
  {
    String type = null;

    if (node.get("type") != null) {
      type = node.get("type").getString().trim();
    }
    String s = node.getString();

    // A "type:" prefix selects the key store type explicitly
    if ((type == null) || (type.isEmpty())) {
      // Starting at index 2 ignores a drive colon such as "C:"; a prefix counts only when the
      // colon comes before the first '/' and the first separator, e.g. "PKCS12:/keys/a.p12".
      int colon = s.indexOf(':', 2);
      if ((colon != -1) && (colon < s.indexOf('/')) && (colon < s.indexOf(File.separator))) {
        type = s.substring(0, colon);
        node.getOrCreate("type").setString(type);
        node.setString(s.substring(colon + 1));
      }

    }

    if ((type != null) && (!type.isEmpty())) {
      if ((type != null) && (!type.isEmpty())) {
        Factory factory = this.wirer.getFactoryFor(KeyStore.class, type);

        ShadowingConfigNode scn = new ShadowingConfigNode(node);
        scn.addExclusion("type");
        return factory.newInstance(scn);
      }
      return null;
    }

    // A trailing ":pin" after the file name is split off into the "pin" node
    int lastColon = s.lastIndexOf(':');
    // "keys/store.p12:secret" has its last colon at 14, after the last slash at 4, so it splits
    // into store "keys/store.p12" and pin "secret".
    if (lastColon < 2) lastColon = -1;
    int lastSlash = Math.max(s.lastIndexOf('/'), s.lastIndexOf(File.separator));
    String store = s;
    if (lastColon > lastSlash) {
      String pass = s.substring(lastColon + 1);
      store = s.substring(0, lastColon);
      node.setString(store);
      node.getOrCreate("pin").setString(pass);
    }
    String baseName = FileUtils.baseName(new File(store));
    baseName = FileUtils.baseName(baseName, '/');
    String extension = FileUtils.extension(baseName);
    if (extension == null) {
      return new CertDirectoryKeyStoreFactory(this.baseDirectory).newInstance(node);
    }

    Factory factory = this.wirer.getFactoryFor(KeyStore.class, extension);
    // A factory of this same class is dropped, which avoids endless recursion.
    if ((factory != null) && factory.getClass().equals(getClass()))
      factory = null;
    if (factory == null) {
      factory = new ExtensionBasedKeyStoreFactory(this.wirer, this.baseDirectory);
    }
    return factory.newInstance(node);
  }
}
