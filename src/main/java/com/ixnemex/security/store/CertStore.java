package com.ixnemex.security.store;

import com.ixnemex.file.filter.SuffixFilter;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.AuthorityKeyIdentifier;
import com.ixnemex.security.x509.BasicConstraints;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.GeneralNames;
import com.ixnemex.security.x509.KeyUsage;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509CrlImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;
import com.ixnemex.util.conv.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CertStore is a class for managing X.509 certificates and CRLs.
 * They may be loaded from a variety of stream formats, including
 * <ul>
 * <li> pkcs#7 files; </li>
 * <li> jar and zip files; </li>
 * <li> certificate database files; </li>
 * <li> Single ASN.1 DER-encoded X.509 certificate files; </li>
 * <li> base64 and PEM encoded certificates.</li>
 * </ul>
 */
public class CertStore
{
    
    /**
     * Stores all certificates for a particular alias.
     * <p> See {@link #getCertificate getCertificate}.
     */
    protected final Hashtable<String, CertStoreEntry> myAliasEntryTable = new Hashtable<String, CertStoreEntry>();
 
    /**
     * Maps a subject Name to the linked list of certificate entries
     * having that subject.
     */
    protected final Hashtable<Object, CertStoreEntry> myNameEntryCertTable = new Hashtable<Object, CertStoreEntry>();
 
    /**
     * Maps an issuer Name to the linked list of CRL entries
     * issued by that name.
     */
    protected final Hashtable<Object, CertStoreEntry> myNameEntryCrlTable = new Hashtable<Object, CertStoreEntry>();
 
    /**
     * Maps each certificate to its entry.
     */
    protected final Hashtable<X509Certificate, CertStoreEntry> myCertEntryTable =
        new Hashtable<X509Certificate, CertStoreEntry>();

    /**
     * Maps each CRL to its entry.
     */
    protected final Hashtable<X509CRL, CertStoreEntry> myCrlEntryTable =
        new Hashtable<X509CRL, CertStoreEntry>();

/**
 * load0 switches on these entry type codes. An entry of theUnknownType is probed as a certificate,
 * then as a CRL.
 */
protected static final int theUnknownType = 0;
/**
 * Marks an entry whose size is taken from the DER encoding in the stream.
 */
protected static final int theUnknownLength = -1;
protected static final int theCertType = 32;
protected static final int theCrlType = 33;
protected static final int theUntrustedCertType = 41;
protected static final int theSignatureType = 99;

/**
 * Set by load0; isSigned reports only that it is present.
 */
protected CertStoreEntry mySignature;

/**
 * Both counters are reset by load0 and store0, so they describe only the latest load or store.
 */
protected int myFailedEntries;
protected int myUnknownTypeEntries;

/**
 * Wraps another certificate.
 */
static class CertWrappper extends Certificate
{
   /**
    * Wraps a certificate so table lookups use Certificate's encoding-based equality.
    */
   protected Certificate cert;
   public CertWrappper(Certificate c) {
      super("X.509");
      cert = c;
   }

   @Override public byte[] getEncoded() throws CertificateEncodingException {
      return cert.getEncoded();
   }

   @Override public PublicKey getPublicKey() {
      return cert.getPublicKey();
   }

   @Override public String toString() {
      return cert.toString();
   }

   @Override public void verify(PublicKey key) throws CertificateException,
               NoSuchAlgorithmException, InvalidKeyException,
               NoSuchProviderException, SignatureException {
      cert.verify(key);
   }

   @Override public void verify(PublicKey key, String sigProvider) throws CertificateException,
               NoSuchAlgorithmException, InvalidKeyException,
               NoSuchProviderException, SignatureException {
      cert.verify(key, sigProvider);
   }
}

private void addCertificate(CertStoreEntry entry) {
   X509Certificate cert = (X509Certificate)entry.getObject();
   
   // If a cert alias already exists, delete the old entry
   CertStoreEntry old = myAliasEntryTable.get(entry.getAlias());
   if (null != old) {
      // deleteEntry also removes every CRL issued by the old certificate's subject, so replacing
      // an alias drops those CRLs. The delete comes before the puts so the new entry is not
      // removed with it.
      try { deleteEntry(entry.getAlias()); } catch (KeyStoreException kse) {}
   }
   myAliasEntryTable.put(entry.getAlias(), entry);
   myCertEntryTable.put(cert, entry);
   addToTable(myNameEntryCertTable, cert.getSubjectDN(), entry);
}

/**
 * Add a X509Certificate to the store.
 * @param cert the X509Certificate
 * @param trusted true signifies this certificate is a trusted CA
 */
public void addCertificate(X509Certificate cert, boolean trusted) {
      try {
         X509CertificateImpl impl = getCertImpl(cert);
         CertStoreEntry entry = new CertStoreEntry(impl);
         if (!trusted) {
            // When trusted is true, the entry keeps the type set by its constructor. Parse
            // failures are ignored.
            entry.setType(theUntrustedCertType);
         }
         addCertificate(entry);
      } catch (CertificateException cpe) {
      }
   }

private void addCrl(CertStoreEntry entry) {
   X509CRL crl = (X509CRL)entry.getObject();
   myCrlEntryTable.put(crl, entry);
   addToTable(myNameEntryCrlTable, crl.getIssuerDN(), entry);
}

/**
 * Adds a X509Crl to the store.
 * CRLs do not have aliases.
 * @param crl the X509Crl
 */
public void addCrl(X509CRL crl)  {
      try {
         // CRL decode failures are ignored and nothing is added.
         CertStoreEntry entry = new CertStoreEntry(crl);
         addCrl(entry);
      } catch (CRLException cpe) {
      }
   }

/**
 * The new entry becomes the one held under the key and is linked to the previous list for that
 * key.
 */
private void addToTable(Hashtable<Object, CertStoreEntry> table, Object key, CertStoreEntry entry) {
   CertStoreEntry old = table.put(key, entry);
   entry.addToList(old);
}

/**
 * Returns an enumeration of the alias of this keystore.
 *
 * @return the alias of this keystore
 */
public Enumeration<String> aliases() {
   return myAliasEntryTable.keys();
}

/**
 * Returns an enumeration of the Certificates in this keystore.
 *
 * @return the Certificates in this keystore
 */
public Enumeration<X509Certificate> certificates() {
   return myCertEntryTable.keys();
}

public boolean contains(X509Certificate cert) {
   if (!(cert instanceof X509CertificateImpl)) {
      // Certificate.equals and hashCode work on the encoded bytes, so the wrapper lets a
      // certificate of another implementation be looked up by its encoding.
      return myCertEntryTable.containsKey(new CertWrappper(cert));
   } else {
      return myCertEntryTable.containsKey(cert);
   }
}

public boolean contains(X509CRL crl) {
   return myCrlEntryTable.containsKey(crl);
}

/**
 * Checks if the given alias exists in this keystore.
 *
 * @param alias the alias name
 *
 * @return true if this contains the alias, false otherwise
 */
public boolean containsAlias(String alias) {
   return myAliasEntryTable.containsKey(alias);
}

/**
 * Returns an enumeration of the CRLs in this keystore.
 *
 * @return the CRLs in this keystore
 */
public Enumeration<X509CRL> crls()  {
   return myCrlEntryTable.keys();
}

/**
 * Deletes all CRLs issued by the subject of the given certificate.
 */
public void deleteCrls(X509Certificate cert) {
   CertStoreEntry list = myNameEntryCrlTable.get(cert.getSubjectDN());
   if (null == list) return;
   CertStoreEntry entry = list.getNext();
   while (null != entry) {
      myCrlEntryTable.remove(entry.getObject());
      // This walk is circular, as in getIssuer. Every CRL under the name leaves both tables.
      entry = entry == list ? null : entry.myNext;
   }
   myNameEntryCrlTable.remove(cert.getSubjectDN());
}
 

/**
 * Deletes the entry identified by the given alias from this keystore.
 *
 * @param alias the alias name
 *
 * @exception KeyStoreException if the entry cannot be removed
 */
public void deleteEntry(String alias)
   throws KeyStoreException
{
   X509Certificate cert = getCertificate(alias);
   if (null == cert) throw new KeyStoreException("Not found: "+alias);
   deleteCrls(cert);
   // delete primary certificate
   myAliasEntryTable.remove(alias);
   myCertEntryTable.remove(cert);
   // delete from the list of certificates with the same subject
   CertStoreEntry list = myNameEntryCertTable.get(cert.getSubjectDN());

   CertStoreEntry entry = list.getNext();
   while (null != entry) {
      if (cert.equals(entry.getObject())) {
         CertStoreEntry newList = entry.removeFromList(list);
         if (null == newList) {
            // Emptying the list drops the name key. If the held entry itself was removed, the key
            // is pointed at the remaining list.
            myNameEntryCertTable.remove(cert.getSubjectDN());
         } else if (list == entry) {
            myNameEntryCertTable.put(cert.getSubjectDN(), newList);
         }
         break;
      }
      entry = entry == list ? null : entry.myNext;
   }
}

/**
 * Returns the certificate associated with the given alias.
 *
 * @param alias the alias name
 *
 * @return the certificate
 */
public X509Certificate getCertificate(String alias) {
   CertStoreEntry entry = myAliasEntryTable.get(alias);
   if (null != entry)
      return (X509Certificate)entry.getObject();
   return null;
}

/**
 * Returns the alias for a certificate in the store.
 *
 * @return the alias.
 */
public String getCertificateAlias(Certificate cert) {
   CertStoreEntry entry;
   if (cert instanceof X509CertificateImpl) {
      entry = myCertEntryTable.get(cert);
   } else {
      entry = myCertEntryTable.get(new CertWrappper(cert));
   }
   if (null != entry)
      return entry.getAlias();
   return null;
}

/**
 * Returns the certificate chain.
 *
 * @param alias the alias name
 *
 * @return the certificate chain (ordered with the user's certificate first
 * followed by zero or more certificate authorities).
 */
public Certificate[] getCertificateChain(String alias) {
   ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
   X509Certificate cert = getCertificate(alias);
   while (cert != null) {
      list.add(cert);
      // Except for a self-signed certificate, this will not match
      if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
         break;
      }
      cert = getIssuerCertificate(cert);
   }
   X509Certificate[] chain = null;
   if (list.size() != 0) {
      chain = new X509Certificate[list.size()];
      list.toArray(chain);
   }
   return chain;
}

/**
 * Returns an enumeration of the Certificates issued to the given subject DN.
 *
 * @return the Certificates in this keystore
 */
public Enumeration<X509Certificate> getCertificates(Principal name)  {
   CertStoreEntry entry = myNameEntryCertTable.get(name);
   // Returns null, not an empty enumeration, when no certificate has this subject.
   if (null != entry)
      return new CertStoreEnumerator<X509Certificate>(entry);
   return null;
}

/**
 * Not implemented; always returns null.
 *
 * @param alias the alias name
 *
 * @return null
 */
public Date getCreationDate(String alias) {
   System.err.println("## CertStore.getCreationDate Not implemented");
   return null;
}

/**
 * Returns an enumeration of the CRLs issued by the subject of the given certificate.
 *
 * @param cert an issuing ca certificate for example
 * @return the CRLs in this keystore
 */
public Enumeration<X509CRL> getCrls(X509Certificate cert)  {
   CertStoreEntry entry = myNameEntryCrlTable.get(cert.getSubjectDN());
   // Returns null, not an empty enumeration, when no CRL has this issuer.
   if (null != entry)
      return new CertStoreEnumerator<X509CRL>(entry);
   return null;
}

/**
 * Returns the certificate of the issuer with the given name that is allowed
 * the required key usage and matches the authority key identifier, if any.
 *
 * @param issuerPrincipal the issuer name
 * @param aki the authority key identifier, may be null
 * @param requiredUsage the key usage bit the issuer must allow
 *
 * @return the certificate of the issuer
 */
private X509CertificateImpl getIssuer(Principal issuerPrincipal, AuthorityKeyIdentifier aki, int requiredUsage)
{
   Name issuerName;
   if (issuerPrincipal instanceof Name) {
      issuerName = (Name)issuerPrincipal;
   } else {
      try {
         issuerName = new Name(issuerPrincipal.getName());
      } catch (AsnException ae) {
         return null;
      }
   }
   CertStoreEntry issuerList = myNameEntryCertTable.get(issuerName);
   if (null == issuerList) return null;
   AsnOctetString authKeyId = null;
   if (null != aki) {
      authKeyId = aki.getKeyIdentifier();
   }
   X509CertificateImpl answer = null;
   // Each name list is circular. A walk starts at the held entry's next and ends after reaching
   // the held entry itself, so every entry is visited once.
   CertStoreEntry entry = issuerList.myNext;
   while (null != entry) {
      X509CertificateImpl issuerCert = (X509CertificateImpl)entry.getObject();
      X509ExtensionImpl exts = issuerCert.getExtensions();
      if (null == exts) {
         // A certificate without extensions is only a fallback. It is taken when nothing qualified
         // earlier and no key id is sought, and any later qualifying certificate replaces it.
         if (null == answer && null == authKeyId) {
            answer = issuerCert;
         }
      } else {
      // check if cert ku allows signing certs or crl
         KeyUsage ku = exts.getKeyUsage();
         if (null == ku || ku.getBit(requiredUsage)) {
            BasicConstraints bc = exts.getBasicConstraints();
            // 6 is the cRLSign key usage bit
            if (null == bc || bc.isCa() || ku != null && requiredUsage  == 6) {
               if (null != authKeyId) {
                  AsnOctetString subjectKeyId = exts.getSubjectKeyIdentifier();
                  if (null != subjectKeyId) {
                     // An exact subject key id match ends the search at once. A candidate with a
                     // different subject key id is skipped, and one with none becomes the fallback
                     // answer.
                     if (authKeyId.equals(subjectKeyId)) {
                        return issuerCert;
                     }
                  // Otherwise, this probably isn't the parent cert.
                  } else {
                     answer = issuerCert;
                  }
               } else {
                  // With no key id to match, later qualifying entries overwrite earlier ones, so
                  // the last one in list order wins.
                  answer = issuerCert;
               }
            }
         }
      }
      entry = entry == issuerList ? null : entry.myNext;
   }
   return answer;
}

public X509Certificate getIssuerCertificate(X509Certificate cert)
{
   AuthorityKeyIdentifier aki = null;
   if (cert instanceof X509CertificateImpl) {
      X509ExtensionImpl exts = ((X509CertificateImpl)cert).getExtensions();
      aki = null == exts ? null : exts.getAuthorityKeyIdentifier();
   } else {
      byte[] encoded = cert.getExtensionValue(X509.theAuthorityKeyIdentifier.getString());
      aki = getAki(encoded);
   }
   // Only for a self-signed root cert.
   if (aki == null && cert.getIssuerDN().equals(cert.getSubjectDN())) {
      aki = getSelfSignedChain(cert);
   }
   // 5 is the keyCertSign key usage bit
   X509CertificateImpl issuer = getIssuer(cert.getIssuerDN(), aki, 5);
   // This is a reference comparison; a certificate found as its own issuer yields null rather than
   // itself.
   if (issuer == cert) issuer = null;
   return issuer;
}

public X509Certificate getIssuerCertificate(X509CRL crl)
{
   AuthorityKeyIdentifier aki = null;
   if (crl instanceof X509CrlImpl) {
      X509ExtensionImpl exts = ((X509CrlImpl)crl).getExtensions();
      aki = null == exts ? null : exts.getAuthorityKeyIdentifier();
   } else {
      byte[] encoded = crl.getExtensionValue(X509.theAuthorityKeyIdentifier.getString());
      aki = getAki(encoded);
   }
   // 6 is the cRLSign key usage bit
   return getIssuer(crl.getIssuerDN(), aki, 6);
}

/**
 * Returns the aliases of the certificates that may have issued the given certificate.
 */
public Vector<String> getIssuers(X509Certificate cert) {
	Vector<String> result;
	result = new Vector<String>();

	X509CertificateImpl impl;
	try {
		impl = getCertImpl(cert);
	} catch (CertificateException ce) {
		return result;
	}
	
	X509ExtensionImpl xt = impl.getExtensions();
	// if the AKI for the cert is the same as the SKI of the
	// cert, it is a signing CA
	AuthorityKeyIdentifier aki = xt == null ? null : xt.getAuthorityKeyIdentifier();
	if (aki == null) {
		// Without an AKI, every certificate whose subject is the issuer name
		// is a candidate. A self-signed certificate has no other issuer.
		if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
			CertStoreEntry issuerList = myNameEntryCertTable.get(impl.getIssuerDN());
			if (null != issuerList) {
				CertStoreEntry entry = issuerList.myNext;
				while (null != entry) {
					result.addElement(entry.getAlias());
					entry = entry == issuerList ? null : entry.myNext;
				}
			}
		}
	} else {
		AsnOctetString akiKeyId = aki.getKeyIdentifier();
		if (akiKeyId == null) {
			// match on the issuer name and serial number of the issuing cert
			GeneralNames akiGN = aki.getCertIssuer();
			Name akiDN = null;
			for (int i = 0; i < akiGN.size(); i++) {
				GeneralName gn = akiGN.elementAt(i);
				// 4 is the directoryName type
				if (gn.getType() == 4) {
					akiDN = (Name) gn.getValueObject();
					break;
				}
			}
			BigInteger akiCSnr = aki.getCertSerialNumber().getInt();
			if (akiDN != null && akiCSnr != null) {
				Enumeration<X509Certificate> certs = getCertificates(impl.getIssuerDN());
				while (certs != null && certs.hasMoreElements()) {
					X509CertificateImpl c = (X509CertificateImpl) certs
							.nextElement();

					Name dn = (Name) c.getIssuerDN();
					BigInteger CertSerNr = c.getSerialNumber();
					// The authority identifier names the issuer of the issuing certificate, so the
					// candidate's issuer name and serial are compared, not its subject.
					if (akiDN.equals(dn) && akiCSnr.equals(CertSerNr)) {
						result.addElement(getCertificateAlias(c));
					}
				}
			}
		} else {
			// if the AKI for the cert is the same as the SKI of the
			// cert, it is a signing CA
			// therefore it does not sign itself
			AsnOctetString cSki = xt.getSubjectKeyIdentifier();
			// A certificate whose authority key id equals its own subject key id is self-issued,
			// so it has no other issuer and the result is empty.
			if (akiKeyId.equals(cSki)) {
				result = new Vector<String>();
			} else {
				Enumeration<X509Certificate> certs = getCertificates(impl.getIssuerDN());
				while (certs != null && certs.hasMoreElements()) {
					X509CertificateImpl c = (X509CertificateImpl) certs
							.nextElement();

					X509ExtensionImpl cxt = c.getExtensions();
					if (cxt != null) {
						AsnOctetString ski = cxt
								.getSubjectKeyIdentifier();
						if (akiKeyId.equals(ski)) {
							result.addElement(getCertificateAlias(c));
						}
					}
				}
			}
		}
	}
	return result;
}

/**
   @throws CertificateExpiredException
   @throws CertificateNotYetValidException
   @throws SignatureException
*/
public X509Certificate getIssuerVerifyCertificate(X509Certificate cert)
   throws CertificateExpiredException, CertificateNotYetValidException, SignatureException
{
   // Validity is checked against the current time before any issuer lookup. Without an issuer in
   // the store the result is null and no signature is checked.
   cert.checkValidity();
   X509Certificate issuerCert = getIssuerCertificate(cert);
   if (null == issuerCert) return null;
   try {
      cert.verify(issuerCert.getPublicKey());
   } catch (Exception e) {
      // Any verification failure surfaces as a SignatureException carrying only the message.
      throw new SignatureException(e.getMessage());
   }
   return issuerCert;
}

/**
 * Returns true if the entry identified by the given alias contains a
 * certificate.
 *
 * @param alias the alias name
 *
 * @return true if the entry identified by the given alias contains a
 * certificate, false otherwise
 */
public boolean isCertificateEntry(String alias)
{
   return null != getCertificate(alias);
}

/**
 * Always false; this store holds no private keys.
 *
 * @param alias the alias name
 *
 * @return false
 */
public boolean isKeyEntry(String alias)
{
   return false;
}

/**
 * True if a signature exists.  Does not tell if it is valid.
 */
public boolean isSigned() {
   return (mySignature != null);
}

public boolean isTrusted(String alias) {
   CertStoreEntry entry = myAliasEntryTable.get(alias);
   // Only theCertType counts as trusted; untrusted and unknown-type entries report false.
   return (null != entry && entry.getType() == theCertType);
}

/**
 * For auto-detection, read the first few bytes from the stream
 * and compare the bytes against the appropriate magic header.
 * When a match is found, create and chain the input stream.
 * Otherwise the data is read as base64 or PEM.
 */
public void load(InputStream stream, char[] password)
   throws IOException
{
   // A null stream loads nothing.
   if (null == stream) return;
   // This eliminates doing a check.  The called method will set the error codes.
   if (stream instanceof CertInputStream) {
      // A CertInputStream is read directly, without header detection.
      load0((CertInputStream)stream, password);
      return;
   }

   BufferedInputStream bufferedIn = new BufferedInputStream(stream);
   // The mark covers the 100 header bytes, so each reset below rewinds to the start of the data
   // for the next format attempt.
   bufferedIn.mark(100);
   byte header[] = new byte[100];
   // A short read leaves the rest of the header zero; only end of stream before any byte is an
   // error.
   int len = bufferedIn.read(header, 0, header.length);
   if (len < 0) throw new java.io.EOFException();
      
   // Formats are tried in this order. The first whose header matches and that loads without
   // CertStoreException wins; a failed attempt falls through to the next check.
   if (CertStoreInputStream.isHeaderOk(header)) {
      bufferedIn.reset();
      try {
         load0(new CertStoreInputStream(bufferedIn), password);
         return;
      } catch (CertStoreException ce) {}
   }

   if (CertDBInputStream.isHeaderOk(header)) {
      bufferedIn.reset();
      try {
         load0(new CertDBInputStream(bufferedIn), password);
         return;
      } catch (CertStoreException ce) {}
   }

   if (CertPkcs7InputStream.isHeaderOk(header)) {
      bufferedIn.reset();
      try {
         load0(new CertPkcs7InputStream(bufferedIn), password);
         return;
      } catch (CertStoreException ce) {}
   }

   if (CertDerInputStream.isHeaderOk(header)) {
      bufferedIn.reset();
      try {
         load0(new CertDerInputStream(bufferedIn), password);
         return;
      } catch (CertStoreException ce) {}
   }

   // On a zip header the jar reader is tried first, and the same data is read as a plain zip only
   // if that fails.
   if (CertZipInputStream.isHeaderOk(header)) {
      bufferedIn.reset();
      try {
        load0(new CertJarInputStream(bufferedIn), password);
         return;
      } catch (CertStoreException ce) {}
   }

   if (CertZipInputStream.isHeaderOk(header)) {
      bufferedIn.reset();
      try {
         load0(new CertZipInputStream(bufferedIn), password);
         return;
      } catch (CertStoreException ce) {}
   }
      
   bufferedIn.reset();
   int p1 = 0;
   // Skip any leading whitespace and control characters.
   while (p1 < len && (header[p1] & 0xFF) <= ' ') {++p1;}
   // Base64 of a DER SEQUENCE, whose first byte is 0x30, begins with 'M'. The decoded bytes go
   // through load again so their format is detected.
   if (p1 < len && header[p1] == 'M') { // base64 encoded DER
      Base64InputStream base64In = new Base64InputStream(bufferedIn);
      load(base64In, password);  // For any type
   } else {
      loadPem(bufferedIn);
   }
}

protected void load0(CertInputStream in, char[] password) throws java.io.IOException {
   myFailedEntries = 0;
   myUnknownTypeEntries = 0;

   for (;;) {
      CertStoreEntry entry;
      byte[] data = null;
      try {
         // Loading ends quietly at the first null entry or at end of stream; entries already added
         // stay in the store.
         if (null == (entry = in.getNextEntry())) return;
         data = entry.getData();
         int length = entry.getLength();
         if (null == data) {
            // A known length may arrive over several read calls. A stream that ends early counts as
            // a failed entry and ends the load.
            if (length > 0) { 
               data = new byte[length];
               length = in.readNBytes(data, 0, length);
               if (data.length != length) {
                  ++myFailedEntries;
                  return;
               }
            } else if (theUnknownLength == length) { // unknown length
               try {
                  DerDecode decoder = new DerDecode(in);
                  length = decoder.length();
                  if (0 != length) data = decoder.getEncoded();
               } catch (AsnException ae) {
                  ++myFailedEntries;
                  return;
               }
            }
         }
      } catch (java.io.EOFException eof) {return;}
      if (null == data) return;
      entry.setData(data);

      // switch on the type
      // if the object does not exist, create it
      switch (entry.getType()) {
      case theSignatureType:
         // The signature is kept as is and not checked; a later signature entry replaces an
         // earlier one.
         mySignature = entry;
         break;

      // An untyped entry is tried as a certificate, then as a CRL. If neither parses, it only
      // counts as unknown.
      case theUnknownType:
         try {
            X509CertificateImpl cert = new X509CertificateImpl(data);
            entry.setObject(cert);
            entry.setType(theCertType);
            addCertificate(entry);
         } catch (CertificateException cpe) {
            try {
               X509CrlImpl crl = new X509CrlImpl(data);
               entry.setObject(crl);
               entry.setType(theCrlType);
               addCrl(entry);
            } catch (CRLException cpe2) {
               ++myUnknownTypeEntries;
            }
         }
         break;

      case theCertType:
      case theUntrustedCertType:
         try {
            // A parsed object supplied by the stream is reused; otherwise the certificate is built
            // from the raw bytes.
            if (null == entry.getObject()) {
               X509CertificateImpl cert = new X509CertificateImpl(data);
               entry.setObject(cert);
            }
            addCertificate(entry);
         } catch (CertificateException cpe) {
            ++myFailedEntries;
         }
         break;
         
      case theCrlType:
         try {
            if (null == entry.getObject()) {
               X509CrlImpl crl = new X509CrlImpl(data);
               entry.setObject(crl);
            }
            addCrl(entry);
         } catch (CRLException cpe) {
            ++myFailedEntries;
         }
         break;
      }
   }
}

/**
 * Loads a single file.
 */
public void loadFile(File file) throws java.io.IOException {
   try (FileInputStream in = new FileInputStream(file)) {
      load(in, null);
   }
}

/**
 * Loads a file or all files in a directory.
 * @param pathname A Pathname or directory name.
 * @param password The certificate store password; it is not used.
 */

public void loadFile(String pathname, final char[] password) throws java.io.IOException {
   if (pathname == null) return;
   File path = new File(pathname).getAbsoluteFile();
   if (path.isDirectory()) {
      // Only files with these suffixes are loaded. listFiles returns null on an I/O error, and
      // then nothing is loaded.
      File certs[] = path.listFiles(
         new SuffixFilter(new String[] {
            "cer", "crt", "pem"
         })
      );
      if (certs != null) {
         for (File file : certs) {
            loadFile(file);
         }
      }
   } else {
      loadFile(path);
   }
}

protected void loadPem(InputStream in) throws java.io.IOException {
   Base64InputStream base64In = new Base64InputStream(in);
   // Each CERTIFICATE block is added as untrusted; a block that fails to parse is skipped.
   while (base64In.nextEntry("CERTIFICATE") != null) {
      try {
         X509CertificateImpl cert = new X509CertificateImpl(base64In);
         addCertificate(cert, false);
      } catch (Exception e) {}
   }
}

/**
 * Adds the certificate under the given alias, replacing any existing
 * entry for that alias.
 */
public void setCertificateEntry(String alias, Certificate cert)
   throws KeyStoreException
{
   try {
      X509CertificateImpl impl = getCertImpl((X509Certificate)cert);
      CertStoreEntry entry = new CertStoreEntry(impl);
      // A null or empty alias keeps whatever alias the entry was created with.
      if (null != alias && 0 != alias.length()) {
         entry.setAlias(alias);
      }
      addCertificate(entry);
   } catch (CertificateException ce) {
      throw new KeyStoreException(ce.getMessage());
   }
}

public void setCrlEntry(X509CRL crl)
   throws KeyStoreException
{
   try {
      addCrl(new CertStoreEntry(crl));
   } catch (CRLException ce) {
      throw new KeyStoreException(ce.getMessage());
   }
}

/**
 * Modify the trusted type.
 */
public void setTrusted(String alias, boolean trusted) {
   CertStoreEntry entry = myAliasEntryTable.get(alias);
   if (null != entry) {
      entry.setType(trusted ? theCertType : theUntrustedCertType);
   }
}

/**
 * Returns the number of certificates in this keystore.
 *
 * @return the number of certificates in this keystore
 */
public int size()
{
   return myCertEntryTable.size();
}

/**
 * Writes the store to the stream. If the stream is not a CertOutputStream,
 * a CertStoreOutputStream is used.
 */
public void store(OutputStream stream, char[] password)
   throws IOException, NoSuchAlgorithmException, CertificateException
{
   CertOutputStream out = stream instanceof CertOutputStream ? 
      (CertOutputStream)stream : new CertStoreOutputStream(stream);
   store0(out, password);
}

protected void store0(CertOutputStream out, char[] password)
   throws IOException
{
   myFailedEntries = 0;
   myUnknownTypeEntries = 0;
   // Certificates are written in alias-table order. CRLs follow from their own table because they
   // have no aliases.
   Enumeration<CertStoreEntry> aliases = myAliasEntryTable.elements();
   while (aliases.hasMoreElements()) {
      CertStoreEntry entry = aliases.nextElement();
      try {
         out.putNextEntry(entry);
         // An entry of length 0 gets a header with no data bytes.
         if (0 != entry.getLength()) out.write(entry.getData());
      } catch (CertStoreException cse) {
         ++myUnknownTypeEntries;
      }
   }
   // One entry is reused for every CRL. Each CRL overwrites its data and object before being
   // written.
   CertStoreEntry entry = new CertStoreEntry(theCrlType, 0);
   Enumeration<X509CRL> crls = myCrlEntryTable.keys();
   while (crls.hasMoreElements()) {
      X509CRL crl = crls.nextElement();
      try {
         byte[] data = crl.getEncoded();
         // reuse the entry for each CRL
         entry.setData(data);
         entry.setObject(crl);
         out.putNextEntry(entry);
         out.write(data);
      } catch (CRLException cpe) {
         ++myFailedEntries;
      } catch (CertStoreException cse) {
         ++myUnknownTypeEntries;
      }
   }
   // The signature goes last, after all certificates and CRLs.
   if (mySignature != null) {
      out.putNextEntry(mySignature);
      if (0 != mySignature.getLength()) out.write(mySignature.getData());
   }
   // out is closed here, so nothing can be written to it after store0 returns.
   out.close();
}

protected static AuthorityKeyIdentifier getAki(byte[] encoded) {
	AuthorityKeyIdentifier aki = null;
	if (encoded != null) {
	   try {
	      DerDecode decoder = new DerDecode(encoded);
	      // Extension values arrive wrapped in an OCTET STRING (tag 4), so the decoder steps into
	      // it first.
	      decoder.getConstructed(4);
	      aki = new AuthorityKeyIdentifier();
	      aki.decode(decoder);
	   } catch (AsnException ae) {

	   }
	}
	return aki;
}

protected static AuthorityKeyIdentifier getSelfSignedChain(X509Certificate cert) {
      AsnOctetString ski = null;
      if (cert instanceof X509CertificateImpl) {
         X509ExtensionImpl exts = ((X509CertificateImpl)cert).getExtensions();
         ski = null == exts ? null : exts.getSubjectKeyIdentifier();
      } else {
         byte[] encoded = cert.getExtensionValue(X509.theSubjectKeyIdentifier.getString());
         if (encoded != null) {
            try {
               DerDecode decoder = new DerDecode(encoded);
               // As in getAki, the decoder steps into the wrapping OCTET STRING before reading the
               // key id.
               decoder.getConstructed(4);
               ski = new AsnOctetString(decoder);
            } catch (AsnException ae) {
            }
         }
      }
      AuthorityKeyIdentifier aki = null;
      if (ski != null) {
         aki = new AuthorityKeyIdentifier();
         aki.setKeyIdentifier(ski);
      }
      return aki;
}

protected static X509CertificateImpl getCertImpl(X509Certificate cert) throws CertificateException {
   if (!(cert instanceof X509CertificateImpl)) {
      // Re-parsing the encoding gives the store its own implementation type, which the extension
      // lookups rely on.
      X509CertificateImpl impl = new X509CertificateImpl(cert.getEncoded());
      cert = impl;
   }
   return (X509CertificateImpl)cert;
}


}
