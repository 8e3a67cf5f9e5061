package com.ixnemex.security.store;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An {@link InputStream} to read a keystore from a ZipFile
 */

public class CertZipInputStream extends CertInputStream
{

	protected ZipInputStream myZip;
	protected ZipEntry myZipEntry;
	protected ZipEntry myFirst;
	//PKZIP Local File Header Signature
	private final static byte[] LOCSIG = new byte[]{0x50, 0x4b, 0x03, 0x04};

	public CertZipInputStream(InputStream in)
			throws IOException
	{
		super(in);
		myZip = new ZipInputStream(in);
		// entry data is read through this stream, so it must come out of the archive
		this.in = myZip;
		// The first entry is read here so an empty archive fails at once. getNextEntry then hands
		// it out first.
		myFirst = myZip.getNextEntry();
		if (myFirst == null)
			throw new CertStoreException("is empty");
	}

	public static boolean isHeaderOk(byte[] header)
	{
		if (header.length < LOCSIG.length)
			return false;
		for (int i = 0; i < LOCSIG.length; i++)
			if (LOCSIG[i] != header[i])
				return false;
		return true;
	}

	public CertStoreEntry getNextEntry()
			throws IOException
	{
		myZipEntry = (myFirst != null) ? myFirst : myZip.getNextEntry();
		myFirst = null;
		// null marks the end of the archive.
		if (myZipEntry == null)
			return null;
		// getSize is -1 when the size is not known yet, and the cast truncates sizes over 2^31 -
		// 1.
		int length = (int) myZipEntry.getSize();
		CertStoreEntry entry = new CertStoreEntry(0, length);
		entry.setAlias(myZipEntry.getName());
		return entry;
	}

}
