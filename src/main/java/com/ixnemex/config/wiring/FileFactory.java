/*
 * Turns a node's string into a File; absolute paths are kept as given, and relative ones are
 * resolved under baseDirectory, e.g. base /opt with "conf/a.xml" gives /opt/conf/a.xml.
 */
package com.ixnemex.config.wiring;

import com.ixnemex.config.ConfigNode;

import java.io.File;

public class FileFactory implements Factory {
    
    File baseDirectory;
    
    public FileFactory(File baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
    
    @Override
    public Object newInstance(ConfigNode n) throws IllegalArgumentException {
        File f = new File(n.getString());
        if (! f.isAbsolute()) {
            f = new File(baseDirectory, f.getPath());
        }
        return f;
    }
}
