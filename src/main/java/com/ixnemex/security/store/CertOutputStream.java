/*
 * Base for writers of certificate store formats: a caller opens each entry with putNextEntry and
 * then writes that entry's bytes through the filter stream.
 */
package com.ixnemex.security.store;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class CertOutputStream extends FilterOutputStream
{

    public CertOutputStream(OutputStream out)
    {
	   super(out);
    }

    public abstract void putNextEntry(CertStoreEntry entry)
	   throws IOException;
}
