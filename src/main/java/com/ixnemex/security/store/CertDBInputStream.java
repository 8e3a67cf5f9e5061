/*
 * Reads a certificate database stream in which each entry is preceded by a 32-byte header. The
 * header's first four bytes give the data size big-endian, and the next four must be zero. The
 * constructor reads and checks the first header and marks it as already held, so the first
 * getNextEntry uses it instead of reading another.
 */
package com.ixnemex.security.store;

import java.io.IOException;
import java.io.InputStream;

public class CertDBInputStream extends CertInputStream
{
    protected boolean myHaveHeader;
    protected byte[] myDataHeader;
    protected static final int theDataSizeOffset = 0;
    protected static final int theZeroOffset = 4;
    protected static final int theSizeDataHeader = 32;

    public CertDBInputStream(InputStream in)
	   throws IOException
    {
	   super(in);
	   myDataHeader = new byte[theSizeDataHeader];
	   myHaveHeader = true;
	   readFully(myDataHeader);
	   if(!isHeaderOk(myDataHeader)){
		  throw new CertStoreException();
	   }
    }

    public static boolean isHeaderOk(byte[] header)
    {
	   // The zero field ends at byte 8, so any shorter header fails.
	   if(header.length < 4+theZeroOffset){
		  return false;
	   }
	   for(int i = 0; i < 4; i++){
		  if(0 != header[theZeroOffset+i]){
			 return false;
		  }
	   }
	   return true;
    }

    public CertStoreEntry getNextEntry()
	   throws IOException
    {
	   if(!myHaveHeader){
		  readFully(myDataHeader);
	   }
	   myHaveHeader = false;
	   int length = 0;
	   for(int i = 0; i < 4; i++){
		  // Assembles the size big-endian; for example, header bytes 00 00 01 02 give 258.
		  length = length*256+(myDataHeader[theDataSizeOffset+i] & 0xff);
	   }
	   return new CertStoreEntry(CertStore.theCertType,length);
    }
}
