/*
 * Reads certificate and CRL entries out of a JAR stream, skips META-INF entries and classifies
 * each remaining entry by file suffix. The constructor reads the first entry so an empty archive
 * is rejected at once, and getNextEntry hands that entry out before it asks the JAR for more. Each
 * entry's bytes are read fully into memory. Its signers are attached only on the following call,
 * so a caller sees signer data on an entry after asking for the next one.
 */
package com.ixnemex.security.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class CertJarInputStream extends CertInputStream
{
    JarInputStream myJar;
    CertStoreEntry myPreviousCertStoreEntry;
    JarEntry myPreviousJarEntry;
    JarEntry myFirst;

    public CertJarInputStream(InputStream in)
	   throws IOException
    {
	   super(in);
	   myJar = new JarInputStream(in);
	   myFirst = myJar.getNextJarEntry();
	   if(myFirst == null){
		  throw new CertStoreException("is empty");
	   }

    }

    public void close()
	   throws IOException
    {
	   try{
		  myJar.close();
	   }finally{
		  super.close();
	   }
    }

    public CertStoreEntry getNextEntry()
	   throws IOException
    {
	   JarEntry je = (myFirst != null) ? myFirst : myJar.getNextJarEntry();
	   myFirst = null;
	   // signers of the previous entry are known only once it has been fully read
	   if((myPreviousCertStoreEntry != null) && (myPreviousJarEntry != null)){
		  // This runs before the end-of-archive check, so the last entry still gets its signers on
		  // the call that returns null.
		  Certificate[] signerCerts = myPreviousJarEntry.getCertificates();
		  myPreviousCertStoreEntry.setSigners(signerCerts);
		  // An entry of the untrusted certificate type is promoted to the plain certificate type
		  // when the JAR reports at least one signer for it.
		  if(myPreviousCertStoreEntry.getType() == CertStore.theUntrustedCertType){
			 if((null != signerCerts) && (signerCerts.length > 0)){
				myPreviousCertStoreEntry.setType(CertStore.theCertType);
			 }
		  }
	   }
	   while((je != null) && (je.getName().startsWith("META-INF/") ||
			  je.getName().startsWith("/META-INF/"))){
		  je = myJar.getNextJarEntry();
	   }
	   if(null == je){
		  return null;
	   }
	   String name = je.getName();
	   int type = CertStore.theUnknownType;
	   // The suffix tests ignore case; a name that matches none of them keeps theUnknownType.
	   if(name.toLowerCase().endsWith(".crt") || name.toLowerCase().endsWith(".cer")){
		  type = CertStore.theUntrustedCertType;
	   }
	   if(name.toLowerCase().endsWith(".crl")){
		  type = CertStore.theCrlType;
	   }
	   ByteArrayOutputStream ba = new ByteArrayOutputStream();
	   // Reading to the end of the entry is also what lets JarInputStream report its certificates
	   // on the next call.
	   for(int c; (c = myJar.read()) >= 0; ){
		  ba.write(c);
	   }
	   byte[] b = ba.toByteArray();
	   int length = b.length;

	   CertStoreEntry entry = new CertStoreEntry(type, length);
	   entry.setData(b);
	   myPreviousCertStoreEntry = entry;
	   myPreviousJarEntry = je;
	   return entry;
    }
}
