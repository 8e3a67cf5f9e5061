/*
 * Builds a key store from a command-line string of the form path or path:password. The password is
 * split off, and the path's extension picks the route. A path without an extension goes to
 * CertDirectoryKeyStoreFactory. Otherwise a config node is built, with the path as its string and
 * the password as a "pin" child, and ExtensionBasedKeyStoreFactory builds the store from it.
 */
package com.ixnemex.getopts;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.SimpleConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.file.FileUtils;
import com.ixnemex.security.CertDirectoryKeyStoreFactory;
import com.ixnemex.security.ExtensionBasedKeyStoreFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NewKeyStoreFactory implements Factory {

    Map<String, Factory> factories = new HashMap<String, Factory>();

    File baseDirectory;

    public NewKeyStoreFactory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    @Override
    public Object newInstance(String s) throws IllegalArgumentException {
        String type = null;
        // The search starts at index 2 so a drive-letter colon is skipped. A type prefix is split
        // off only when the colon comes before both '/' and the platform separator. indexOf
        // returns -1 when either one is absent, and then no prefix is taken.
        int colon = s.indexOf(':', 2);
        if (colon != -1 && colon < s.indexOf('/') && colon < s.indexOf(File.separator)) {
            type = s.substring(0, colon);
            s = s.substring(colon + 1);
        }
        if (type == null || type.isEmpty()) {
            int lastColon = s.lastIndexOf(':');
            // A colon near the start (such as a drive letter like c:\) is not
            // taken as the separator of a password suffix.
            if (lastColon < 2)
                lastColon = -1;
            int lastSlash = Math.max(s.lastIndexOf('/'), s.lastIndexOf(File.separator));
            String pass = null;
            String store = s;
            // Example: for "keys/store.p12:secret" the last colon is at 14 and the last slash at
            // 4, so pass is "secret" and store is "keys/store.p12". A colon that comes before the
            // last slash stays in the path.
            if (lastColon > lastSlash) {
                pass = s.substring(lastColon + 1);
                store = s.substring(0, lastColon);
                s = store;
            }
            String baseName = FileUtils.baseName(new File(store));
            // Stripping at '/' a second time also handles forward slashes where the platform
            // separator is different.
            baseName = FileUtils.baseName(baseName, '/');
            String extension = FileUtils.extension(baseName);
            if (extension == null) {
                return new CertDirectoryKeyStoreFactory(baseDirectory).newInstance(store);
            } else {
                Factory factory = factories.get(extension);
                if (factory == null) {
                    try {
                        com.ixnemex.config.wiring.Factory f = new ExtensionBasedKeyStoreFactory(baseDirectory);
                        ConfigNode n = new SimpleConfigNode();
                        n.setString(store);
                        if (pass != null) {
                            n.put(new SimpleConfigNode("pin", pass));
                        }
                        return f.newInstance(n);
                    } catch (ConfigurationException e) {
                        // Only the cause is wrapped, so the ConfigurationException's own message
                        // is not carried along.
                        throw new IllegalArgumentException(e.getCause());
                    }
                }
            }
        }
        return null;
    }

}
