/*
 * Callback that receives a File and a line number through fileLineChanged.
 */
package com.ixnemex.io;

import java.io.File;

public interface FileLineListener {

    public void fileLineChanged(File file, int lineNo);
}
