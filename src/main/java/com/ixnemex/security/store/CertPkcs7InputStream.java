/*
 * Reads certificates and CRLs from a PKCS#7 signed message. The constructor parses the whole
 * message up front and keeps its certificate and CRL sets. getNextEntry then returns each
 * certificate in order, then each CRL, tracked by two counters, and returns null when both are
 * used up. Parsing failures become CertStoreException, and conversion failures while entries are
 * returned become IOException.
 */
package com.ixnemex.security.store;

import com.ixnemex.security.pkcs7.Certificates;
import com.ixnemex.security.pkcs7.Crls;
import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.pkcs7.SignedMessage;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.BerDecode;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class CertPkcs7InputStream extends CertInputStream
{
    protected Certificates myCerts;
    protected Crls myCrls;
    protected int myCertCount;
    protected int myCrlCount;

    public CertPkcs7InputStream(InputStream in)
	   throws CertStoreException
    {
	   super(in);
	   try{
		  BerDecode decoder = new BerDecode(in);
		  // SEQUENCE tag
		  if(!decoder.isTag(Asn.theTagSequence)){
			throw new CertStoreException();
		  }

		  SignedMessage message = new SignedMessage(decoder);
		  SignedData data = (SignedData)message.getContent();
		  myCerts = data.getCertificates();
		  myCrls = data.getCrls();
	   }catch(AsnException e){
		  throw new CertStoreException();
	   }
    }

    public static boolean isHeaderOk(byte[] header)
    {
	   // Only the first byte is checked, against 0x30, the DER tag byte for a SEQUENCE.
	   if((header.length < 1) || (header[0] != 0x30)){
		  return false;
	   }
	   return true;
    }

    public CertStoreEntry getNextEntry()
	   throws IOException
    {
	   try{
		  // A null set is treated as empty; certificates are all returned before the first CRL.
		  if((null != myCerts) && (myCertCount < myCerts.size())){
			 X509Certificate cert = (X509Certificate)myCerts.elementAt(myCertCount++);
			 return new CertStoreEntry(cert);
		  }
		  if((null != myCrls) && (myCrlCount < myCrls.size())){
			 X509CRL crl = (X509CRL)myCrls.elementAt(myCrlCount++);
			 return new CertStoreEntry(crl);
		  }
	   }catch(CertificateException e) {
		  throw new IOException(e.toString());
	   }catch(CRLException e) {
		  throw new IOException(e.toString());
	   }
	   // Reached once every certificate and CRL has been returned.
	   return null;
    }

    /**
     * Always reports end of stream, so the content is available only as the parsed entries from
     * getNextEntry.
     */
    public int read(byte b[], int off, int len)
	   throws IOException
    {
	   return -1;
    }
}
