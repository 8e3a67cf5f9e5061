/*
 * Finds the X.509 issuer of a certificate or CRL among a KeyStore's certificates or a given
 * collection, and walks those links to build a chain. A candidate is accepted only when all four
 * checks pass. Its subject must match the requested issuer name, and it must carry CA basic
 * constraints. Any key usage must have the needed bit. If the subject or CRL has an authority key
 * identifier, the candidate's subject key identifier must equal it. The first passing candidate in
 * iteration order wins, and for certificates optional signature verification then runs on that one
 * result.
 */
package se.jalrelin.security.util;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.AuthorityKeyIdentifier;
import com.ixnemex.security.x509.SubjectKeyIdentifier;
import com.ixnemex.security.x509.X509ExtensionImpl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CertificateChainUtil {
	/**
	 * Indexes the key usage boolean array: in X.509 KeyUsage order bit 6 is cRLSign and bit 5
	 * keyCertSign.
	 */
	private final static int CRLSIGN = 6;
	
	private final static String SUBJECTKEYIDENTIFIER = "2.5.29.14";
	private final static String AUTHORITYKEYIDENTIFIER = "2.5.29.35";
	
	private final static int KEYCERTSIGN = 5;

	private static Logger log = Logger.getLogger(CertificateChainUtil.class.getName());

	/**
	 * A store error or an alias without a certificate gives null, which the search loops skip.
	 */
	private static X509Certificate getCertificate(KeyStore store, String alias) {
		try {
			return (X509Certificate)store.getCertificate(alias);
		} catch (KeyStoreException e) {
			return null;
		}
	}
	
	/**
	 * A KeyStoreException, such as from a store not yet loaded, becomes an unchecked
	 * RuntimeException.
	 */
	private static List<String> getAliases(KeyStore store) {
		try {
			return Collections.list(store.aliases());
		} catch (KeyStoreException e1) {
			throw new RuntimeException(e1);
		}
	}

	private static List<X509Certificate> getCertificates(KeyStore store, List<String> aliases) {
		return aliases.stream().map(a -> getCertificate(store, a)).collect(Collectors.toList());
	}
	
	public static X509Certificate findIssuer(KeyStore store, X509Certificate subjectCert, boolean verify) {
		List<X509Certificate> certs = getCertificates(store, getAliases(store));
		X509Certificate c = findIssuer(subjectCert, certs);
		return verify(subjectCert, c, verify);
	}

	/**
	 * A null issuer stays null. A signature mismatch propagates as RuntimeException. Any other
	 * failure, such as a wrong key type or missing algorithm, yields null as if no issuer existed.
	 */
	private static X509Certificate verify(X509Certificate subject, X509Certificate issuer, boolean verify) {
		try {
			if (issuer == null) return null;
			if (verify) subject.verify(issuer.getPublicKey());
			return issuer;
		} catch (SignatureException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * c is reset to null on every rejection, so after the loop it holds either the candidate
	 * accepted by a break or null.
	 */
	private static X509Certificate findIssuer(X509Certificate subjectCert, Collection<X509Certificate> certs) {
		X509Certificate c = null;
		for (X509Certificate cert : certs) {
			c = cert;
			if (c == null) continue;

			if (!c.getSubjectX500Principal().equals(subjectCert.getIssuerX500Principal())) {
				c = null;
				continue;
			}
			
			// getBasicConstraints returns -1 for a non-CA certificate, so end-entity certificates
			// are never chosen.
			if (c.getBasicConstraints() == -1) {
				log.log(Level.FINER, "Rejecting {0}, basic CA constraint not present", new Object[]{c});
				c = null;
				continue;
			}

			// if key usage exists, then it has to have keycertsign set
			if (c.getKeyUsage() != null && (c.getKeyUsage().length < KEYCERTSIGN || !c.getKeyUsage()[KEYCERTSIGN])) {
				log.log(Level.FINER, "Rejecting {0}, key usage present, but keycertsign not set", new Object[]{c});
				c = null;
				continue;
			}

			// if AKI is present in requesting certificate, then make sure it aligns with SKI in candidate
			try {
				// Without an AKI in the subject, the first candidate passing the name, CA and key
				// usage checks is taken. With an AKI, a candidate lacking or mismatching the SKI
				// is rejected and the search continues.
				byte[] akiEncoded = X509ExtensionImpl.getExtensionValue(subjectCert, AUTHORITYKEYIDENTIFIER);
				if (akiEncoded != null) {
					AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(akiEncoded);
					
					byte[] skiEncoded = X509ExtensionImpl.getExtensionValue(c, SUBJECTKEYIDENTIFIER);
					if (skiEncoded == null) {
						log.log(Level.FINER, "Rejecting {0}, aki does not chain", new Object[]{c});
						c = null;
						continue;
					}
					SubjectKeyIdentifier ski = new SubjectKeyIdentifier(new DerDecode(skiEncoded));
					
					if (Arrays.equals(aki.getKeyIdentifier().getValue(), ski.getValue())) {
						break;
					}
				} else {
					break;
				}
			} catch (AsnException e) {
				c = null;
				continue;
			}
			
			// Reached only after an AKI/SKI mismatch.
			c = null;
		}
		return c;
	}

	public static X509Certificate findIssuer(Collection<X509Certificate> certs, X509Certificate subjectCert, boolean verify) {
		X509Certificate c = findIssuer(subjectCert, certs);
		return verify(subjectCert, c, verify);
	}
	
	public static Collection<X509Certificate> getCertificates(KeyStore store) throws KeyStoreException {
		return getCertificates(store, Collections.list(store.aliases()));
	}
	
	/**
	 * Same search as for certificates, but it matches the CRL's issuer name and AKI and requires
	 * cRLSign instead of keyCertSign.
	 */
	private static X509Certificate findIssuer(X509CRL crl, Collection<X509Certificate> certs) {
		X509Certificate c = null;
		for (X509Certificate cert : certs) {
			c = cert;
			if (c == null) continue;

			if (!c.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
				c = null;
				continue;
			}
			
			if (c.getBasicConstraints() == -1) {
				c = null;
				continue;
			}

			// if key usage exists, then it has to have crlsign set
			if (c.getKeyUsage() != null && !c.getKeyUsage()[CRLSIGN]) {
				c = null;
				continue;
			}

			// if AKI is present in requesting CRL, then make sure it aligns with SKI in candidate
			try {
				byte[] akiEncoded = X509ExtensionImpl.getExtensionValue(crl, AUTHORITYKEYIDENTIFIER);
				if (akiEncoded != null) {
					AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(akiEncoded);
					
					byte[] skiEncoded = X509ExtensionImpl.getExtensionValue(c, SUBJECTKEYIDENTIFIER);
					if (skiEncoded == null) {
						c = null;
						continue;
					}
					SubjectKeyIdentifier ski = new SubjectKeyIdentifier(new DerDecode(skiEncoded));
					
					if (Arrays.equals(aki.getKeyIdentifier().getValue(), ski.getValue())) {
						break;
					} else {
						c = null;
						continue;
					}
				} else {
					break;
				}
			} catch (AsnException e) {
				c = null;
			}
			
			if (c != null) break;
		}
		return c;
	}
	
	/**
	 * Example: leaf L is issued by I, which is issued by a self-issued root R, and the chain grows
	 * L, I, R. The search for R's issuer then returns the same R object, and the identity check
	 * stops the loop. Each step verifies signatures, so a bad signature throws and a missing
	 * issuer ends the chain.
	 */
	public static X509Certificate[] getChainFor(X509Certificate leaf, Collection<X509Certificate> store) {
		List<X509Certificate> result = new LinkedList<X509Certificate>();
		result.add(leaf);
		X509Certificate issuer = leaf;
		while ((issuer = findIssuer(store, leaf, true)) != null) {
			if (issuer == leaf) break;
			result.add(issuer);
			leaf = issuer;
		}
		return result.toArray(new X509Certificate[result.size()]);
	}
	
	public static X509Certificate[] getChainFor(X509Certificate leaf, X509Certificate[] store) {
		return getChainFor(leaf, Arrays.asList(store));
	}

	/**
	 * Uses the keystore's certificates; no signature check is made on the CRL.
	 */
	public static X509Certificate findIssuer(KeyStore store, X509CRL crl) {
		return findIssuer(crl, getCertificates(store, getAliases(store)));
	}
}
