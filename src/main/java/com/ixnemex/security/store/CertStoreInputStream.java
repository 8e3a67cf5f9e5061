/*
 * Reads a CertStore file. The constructor consumes the 8-byte file header and checks its last four
 * bytes against the magic. Each getNextEntry call then reads 12-byte record headers, folding alias
 * records into the next real entry.
 */
package com.ixnemex.security.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * An {@link InputStream} to read from a CertStore file 
 */

public class CertStoreInputStream
        extends CertInputStream
{

	protected byte[] myDataHeader;
	protected final static int theMagicOffset = 4;
	protected final static int theSizeFileHeader = theMagicOffset + 4;
	protected final static byte[] theMagic = new byte[]
			{
					'C', 'E', 'R', 'T'
			};
	protected final static int theTypeOffset = 0;
	protected final static int theTagOffset = theTypeOffset + 4;
	protected final static int theDataSizeOffset = theTagOffset + 4;
	/**
	 * Record header: type byte at offset 0, tag at 4, little-endian size at 8 to 11.
	 */
	protected final static int theSizeDataHeader = theDataSizeOffset + 4;
	protected final static int theAliasType = 0x2a;

	public CertStoreInputStream(InputStream in)
			throws IOException
	{
		super(in);
		byte[] fileHeader = new byte[theSizeFileHeader];
		readFully(fileHeader);
		if (!isHeaderOk(fileHeader))
			throw new CertStoreException();
		myDataHeader = new byte[theSizeDataHeader];

	}

	public static boolean isHeaderOk(byte[] header)
	{
		if (header.length < (theMagicOffset + theMagic.length))
			return false;
		for (int i = 0; i < theMagic.length; i++)
			if (theMagic[i] != header[theMagicOffset + i])
				return false;
		return true;
	}

	public CertStoreEntry getNextEntry()
			throws IOException
	{
		String alias = null;
		for (; ; )
		{
			readFully(myDataHeader);
			int type = (0xFF & myDataHeader[theTypeOffset]);
			int length = 0;
			// the data size is stored little-endian
			for (int i = 4; --i >= 0; )
				length = 256 * length + (0xFF & myDataHeader[theDataSizeOffset + i]);
			// Bytes 10 00 00 00 give 16; a top byte of 0x80 or more overflows into a negative int
			// and is rejected.
			if (length < 0)
				throw new CertStoreException("Bad entry length");
			if (theAliasType != type)
			{
				// Only the header is consumed, so the caller must read exactly length data bytes
				// before calling again.
				CertStoreEntry entry = new CertStoreEntry(type, length);
				if (null != alias)
					entry.setAlias(alias);
				return entry;
			}
			else
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				// A 20000-byte alias is read as 8192, 8192, then 3616 bytes; length 0 gives an
				// empty alias.
				byte[] chunk = new byte[Math.min(length, 8192)];
				for (int remaining = length; remaining > 0; )
				{
					int n = Math.min(remaining, chunk.length);
					if (n != chunk.length)
						chunk = new byte[n];
					readFully(chunk);
					data.write(chunk, 0, n);
					remaining -= n;
				}
				alias = new String(data.toByteArray());
			}
		}
	}
}
