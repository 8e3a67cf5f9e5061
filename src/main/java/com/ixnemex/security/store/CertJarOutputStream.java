/*
 * Writes store entries into a JAR whose manifest carries a store version attribute. putNextEntry
 * closes the previous JAR entry (except on the first call) and opens a new one. The new entry is
 * named after the hex SHA-1 digest of its data, with a suffix chosen by entry type. The entry's
 * bytes must then be written through write before the next putNextEntry or close.
 */
package com.ixnemex.security.store;

import com.ixnemex.security.util.HexConv;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class CertJarOutputStream extends CertOutputStream
{
    protected JarOutputStream myJar;
    protected boolean myFirstEntry;

    public CertJarOutputStream(OutputStream out)
	   throws IOException
    {
	   super(out);
	   myFirstEntry = true;
	   Manifest manifest = new Manifest();
	   manifest.getMainAttributes().putValue("Jar-CertStore-Version", "1.0");
	   manifest.getMainAttributes().putValue("Created-By", "Examplesoft CertJarOutputStream 1.0");
	   myJar = new JarOutputStream(out, manifest);
    }

    public void close()
	   throws IOException
    {
	   // finish completes the archive contents before the JAR and the underlying stream are
	   // closed.
	   myJar.finish();
	   myJar.flush();
	   myJar.close();
	   super.close();
    }

    public void putNextEntry(CertStoreEntry entry)
	   throws IOException
    {
	   if(myFirstEntry){
		  myFirstEntry = false;
	   }else{
		  myJar.closeEntry();
	   }
	   // The name comes from entry.getData(), so that data must be set even though the bytes
	   // themselves are written afterwards.
	   byte[] data = entry.getData();
	   String fileName = null;
	   try {
	       fileName = HexConv.toHexString(MessageDigest.getInstance("SHA-1").digest(data));
	   } catch (NoSuchAlgorithmException e) {
	       // If SHA-1 is unavailable, the name falls back to the hash code text padded to an even
	       // length; for example, "12345" becomes "012345".
	       fileName = String.valueOf(data.hashCode());
	       if (fileName.length()%2 == 1) {
	           fileName = "0"+fileName;
	       }
	   }	
	   // Both certificate types get .crt, CRLs get .crl, and anything else gets .unknown.
	   switch(entry.getType()){
		  case CertStore.theCertType:
		  case CertStore.theUntrustedCertType:
			 fileName += ".crt";
			 break;
		 case CertStore.theCrlType:
			 fileName += ".crl";
			 break;
		 default:
			 fileName += ".unknown";
	   }
	   myJar.putNextEntry(new ZipEntry(fileName));
    }

    public void write(byte b[], int off, int len)
	   throws IOException
    {
	   myJar.write(b,off,len);
    }

    public void write(int b)
	   throws IOException
    {
	   myJar.write(b);
    }
}
