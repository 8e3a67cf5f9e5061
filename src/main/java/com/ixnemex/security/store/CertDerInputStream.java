/*
 * Accepts a stream only if it starts with a DER SEQUENCE, then resets it so readers see the data
 * from the start. getNextEntry then describes that content as one entry of type 0 and length -1.
 */
package com.ixnemex.security.store;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

import java.io.IOException;
import java.io.InputStream;

public class CertDerInputStream extends CertInputStream
{
    public CertDerInputStream(InputStream in) throws IOException
    {
        super(in);
        try
        {
            DerDecode decoder = new DerDecode(in);
            // SEQUENCE tag
            if(decoder.isTag(Asn.theTagSequence))
            {
                // The probe consumed bytes through the decoder, so the stream goes back to its
                // mark before the constructor returns.
                in.reset();
                return;
            }
        }
        catch (AsnException e)
        {
            //do nothing
        }
        // Reached both when the tag is not SEQUENCE and when decoding throws.
        throw new CertStoreException();
    }

    public static boolean isHeaderOk(byte[] header)
    {
        if((header.length < 1) || (header[0] != 0x30)){
            return false;
        }
        return true;
    }

    public CertStoreEntry getNextEntry()
            throws IOException
    {
        // Returns a new entry on every call and never returns null.
        return(new CertStoreEntry(0,-1));
    }

}
