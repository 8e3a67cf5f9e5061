package com.ixnemex.security.store;

import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.x509.KeyUsage;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * An entry in a cert store. This is an entry in the
 * list that holds all of the certs, CRLs, and other "things" that the cert
 * store holds. An implementation
 * of this class allows only one object (cert, CRL, ...) to be associated
 * with it. You can access that object with {@link #getObject} and set it
 * with {@link #setObject}. To help manage the list of entries, this class
 * has a simple interface to circular singly linked lists. You set your cert
 * entry's "next" object via {@link #addToList addToList} and can iterate
 * over the list by calling {@link #getNext}.
 * <p>
 * Entry types: 32 is a trusted cert, 41 an untrusted cert, 33 a CRL.
 */
public class CertStoreEntry
{
	protected int myType;
	protected int myLength;
	protected byte[] myData;
	protected CertStoreEntry myNext;
	protected boolean myHaveAlias;
	protected String myAlias;
	protected Object myObj;
	protected Certificate[] mySigners;

	public CertStoreEntry ()
	{
	}

	public CertStoreEntry (int type, byte[] data)
	{
		myType = type;
		myData = data;
		myLength = null != data ? data.length : 0;
	}

	/**
	 * Used when reading a record header: the data bytes are not read yet, so myData stays null.
	 */
	public CertStoreEntry (int type, int length)
	{
		myType = type;
		myLength = length;
	}

	public CertStoreEntry (X509Certificate cert) throws CertificateException
	{
		myType = CertStore.theCertType;
		myObj = cert;
		myData = cert.getEncoded ();
		myLength = myData.length ;
	}

	public CertStoreEntry (X509CRL crl) throws CRLException
	{
		myType = CertStore.theCrlType;
		myObj = crl;
		myData = crl.getEncoded ();
		myLength = myData.length ;
	}

	/**
	 * Splices this entry in after last, the tail of a circular list, so the caller should then
	 * treat this entry as the new tail. A null last starts a one-entry ring pointing at itself.
	 */
	public void addToList (CertStoreEntry last)
	{
		if ( null == last )
			myNext = this;
		else
		{
			myNext = last.myNext;
			last.myNext = this;
		}
	}

	/**
	 * A computed alias is cached but leaves haveAlias false, so the output stream writes no alias
	 * record for it. A null result is recomputed on every call.
	 */
	public String getAlias ()
	{
		if ( null == myAlias )
			myAlias = makeAlias ();
		return myAlias;
	}

	public byte[] getData ()
	{
		return myData;
	}

	public int getLength ()
	{
		return myLength;
	}

	public CertStoreEntry getNext ()
	{
		return myNext;
	}

	public Object getObject ()
	{
		return myObj;
	}

	public Certificate[] getSigners ()
	{
		return mySigners;
	}

	public int getType ()
	{
		return myType;
	}

	public boolean haveAlias ()
	{
		return myHaveAlias;
	}

	public boolean isCert ()
	{
		return ((myType == CertStore.theCertType)
			|| (myType == CertStore.theUntrustedCertType));
	}

	public boolean isCrl ()
	{
		return myType == CertStore.theCrlType;
	}

	public boolean isTrusted ()
	{
		return myType == CertStore.theCertType;
	}

	/**
	 * Only cert entries that hold an object get an alias, and myObj is then cast to
	 * X509Certificate. The alias is the subject name followed by key usage flags and the subject
	 * key identifier, or by the serial number when there are no extensions.
	 */
	protected String makeAlias ()
	{
		if ( (null != myObj)
			&& ((CertStore.theCertType == myType)
			|| (CertStore.theUntrustedCertType == myType)) )
		{
			StringBuffer alias = new StringBuffer (100);
			X509Certificate cert = (X509Certificate) myObj;
			alias.append (cert.getSubjectDN ().getName ());
			X509ExtensionImpl ext = null;
			if ( (cert instanceof X509CertificateImpl)
				&& (null != (ext = ((X509CertificateImpl) cert).getExtensions ())) )
			{
				KeyUsage ku = ext.getKeyUsage ();
				if ( null != ku )
				{
					// key usage bits: 1 nonRepudiation, 5 keyCertSign, 6 cRLSign
					if ( ku.getBit (1) )
						alias.append (" NonRepudiation");
					if ( ku.getBit (5) )
						alias.append (" Cert");
					if ( ku.getBit (6) )
						alias.append (" CRL");
				}
				AsnOctetString ski = ext.getSubjectKeyIdentifier ();
				if ( null != ski )
					alias.append (" " + ski.toString ());
			}
			else
				alias.append (" " + cert.getSerialNumber ());
			return alias.toString ();
		}	
		else 
			return null;
	}

	/**
	 * Unlinks this entry and returns the new tail. That is null when this was the only entry, the
	 * predecessor when this was the tail, and last unchanged when one full lap does not find this
	 * entry. last must not be null.
	 */
	public CertStoreEntry removeFromList (CertStoreEntry last)
	{
		if ( (this == last) && (this == myNext ) )
			return null;
		CertStoreEntry entry = last;
		while ( this != entry.myNext )
		{
			entry = entry.myNext;
			if ( entry == last )
				return last;
		}
		entry.myNext = myNext;
		if ( this == last )
			last = entry;
		return last;
	}

	public void setAlias (String alias)
	{
		myAlias = alias;
		myHaveAlias = null != alias;
	}

	public void setData(byte[] data)
	{
		myData = data;
		myLength = (null != data ? data.length : 0);
	}

	public void setLength (int length)
	{
		myLength = length;
	}

	public void setObject (Object obj)
	{
		myObj = obj;
	}

	public void setSigners (Certificate[] signers)
	{
		mySigners = signers;
	}

	public void setType (int type)
	{
		myType = type;
	}

	/**
	 * Only a trusted cert becomes untrusted. CRLs and other types keep their type.
	 */
	public void setUntrusted ()
	{
		if (myType == CertStore.theCertType)
			myType = CertStore.theUntrustedCertType;
	}

	@Override
	public String toString ()
	{
		return(getType() + ", " + getAlias());
	}

}
