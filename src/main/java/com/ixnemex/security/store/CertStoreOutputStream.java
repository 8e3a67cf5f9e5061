/*
 * Writes a CertStore file in the layout CertStoreInputStream reads: an 8-byte file header, then
 * one 12-byte header per record. An alias record goes before any entry whose alias was set, and a
 * type-0 record is written on close. Entry data is not written here; the caller writes getLength()
 * bytes after each putNextEntry.
 */
package com.ixnemex.security.store;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * An {@link OutputStream} to write a CertStore file onto
 */

public class CertStoreOutputStream extends CertOutputStream
{
    protected byte[] myDataHeader;

    public CertStoreOutputStream (OutputStream out) throws IOException
    {
        super (out);
        myDataHeader = new byte [CertStoreInputStream.theSizeDataHeader];
        // Four zero bytes from the fresh buffer, then the magic, fill the 8-byte file header.
        write (myDataHeader, 0, CertStoreInputStream.theMagicOffset);
        write (CertStoreInputStream.theMagic);
    }

    public void close () throws IOException
    {
        putNextEntry (0, 0, null);
        super.close ();
    }

    protected void putNextEntry (int type, int length, byte[] data)
        throws IOException
    {
        // A length of 300 is written as 2C 01 00 00 at offsets 8 to 11; the header bytes between
        // the fields stay zero.
        myDataHeader [CertStoreInputStream.theTypeOffset] = (byte) type;
        myDataHeader [CertStoreInputStream.theTagOffset] =
            (byte) ((0 != type) ? 1 : 0);
        // the data size is written little-endian
        for (int i = 0, l = length;
            i < 4;
            myDataHeader [CertStoreInputStream.theDataSizeOffset
                + i++] = (byte) (l & 0xff), l >>= 8)
        { }
        write (myDataHeader);
        if ( null != data )
            write (data);
    }

    public void putNextEntry (CertStoreEntry entry) throws IOException 
    {
        if ( entry.haveAlias () )
        {
            byte[] alias = entry.getAlias ().getBytes ();
            putNextEntry (
                CertStoreInputStream.theAliasType,
                alias.length,
                alias);
        }
        // Only an alias given through setAlias is written, and it must come before the header so
        // the reader can attach it to this entry.
        putNextEntry (entry.getType (), entry.getLength (), null);
    }
}
