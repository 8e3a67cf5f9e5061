/*
 * Keeps a keystore certificate current by renewing it over PKCS#10 before it expires, and hands
 * out the certificate and key that match a configured pattern. setConfig must run first: it reads
 * the pattern, PIN, renewal URL and update margin, and it creates the representative that every
 * notification goes through. The first call to run, which release also reaches, only starts a
 * background thread on this same object. That thread calls run again and stays in the scheduling
 * loop. The loop works out when renewal is due from the current certificate and sleeps until then.
 * It then calls renewCertificate, which builds a request from the existing key pair, sends it and
 * stores the returned certificate under the same keystore alias.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.security.pattern.CertificatePattern;
import com.ixnemex.security.pattern.CertificatePatternFactory;
import com.ixnemex.security.pkcs.Pkcs10;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.service.ServiceRunnable;
import com.ixnemex.service.ServiceThread;
import com.ixnemex.util.config.tree.ConfigNode;
import com.ixnemex.util.time.AnchoredTimeSpan;
import com.ixnemex.util.time.TimeSpan;

import java.net.URL;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

public class Pkcs10RenewalKeyKeeper extends ServiceRunnable implements KeyKeeper {
	/**
	 * Stays null until run first starts the renewal thread. Once it is set, a call to run executes
	 * the scheduling loop instead of starting another thread. dispose interrupts the thread and
	 * clears this field.
	 */
	protected Thread myThread;

	protected ConfigNode myConfig;

	protected CertificatePattern myCertificatePattern;

	protected URL myUrl;

	protected X509Certificate myCertificate;

	protected Key myKey;

	protected String myAlias;

	protected TimeSpan myUpdateMargin;

	protected Pkcs10RenewalRepresentative myRep;

	public static final String thePin = "pin";

	public static final String theCertificatePattern = "dn";

	public static final String thePkcs10 = "renewing";

	public static final String thePkcs10Url = "url";

	public static final String thePkcs10UpdateMargin = "updatemargin";

	public static final String thePkcs10Algorithm = "algorithm";

	public Pkcs10RenewalKeyKeeper() {
	}

	@Override
	public void dispose() {
		if (myThread != null) {
			myThread.interrupt();
			myThread = null;
		}
	}

	@Override
	public X509Certificate getCertificate() {
		try {
			// Each call looks the certificate up again through KeyMaster. A lookup failure is
			// reported through myRep and yields null.
			return KeyMaster.getInstance().getCertificate(myCertificatePattern);
		} catch (KeyMasterException kme) {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theNoCertFoundFailure, new Object[] { kme.getMessage() });
		}
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain() {
		return null;
	}

	@Override
	public PrivateKey getKey() {
		PrivateKey key = null;
		try {
			// The configured pin string is passed as it is and may be null. A KeyMasterException
			// gives a null key and sends no notification.
			key = KeyMaster.getInstance().getKey(myCertificatePattern, myConfig.get(thePin));
		} catch (KeyMasterException kme) {
			key = null;
		}
		return key;
	}

	protected void getKeyAndCert() {
		try {
			// Scans the keystore aliases and takes the first one whose certificate matches the
			// pattern. The alias is kept so that renewCertificate can write the new certificate
			// back to the same entry. Any exception, such as a non-X.509 certificate failing the
			// cast, ends the scan silently. If nothing matches, the three fields keep their
			// earlier values.
			for (Enumeration<String> e = KeyMaster.getInstance().getKeyStore().aliases(); e.hasMoreElements();) {

				String alias = e.nextElement();
				Certificate aCertificate = KeyMaster.getInstance().getKeyStore().getCertificate(alias);
				if (myCertificatePattern.match((X509Certificate) aCertificate)) {
					myKey = KeyMaster.getInstance().getKeyStore().getKey(alias,
							myConfig.get(thePin) == null ? null : myConfig.get(thePin).toCharArray());
					myCertificate = (X509Certificate) aCertificate;
					myAlias = alias;
					return;
				}

			}
		} catch (Exception kme) {
		}
	}

	@Override
	public boolean isActiveKeyKeeper() {
		return true;
	}

	@Override
	public void release() throws KeyKeeperException {
		// Goes through run, so on the first call this only starts the renewal thread and returns.
		run();
	}

	protected boolean renewCertificate() {
		myRep.fireNotification(Pkcs10RenewalRepresentative.theBeginRenewalProcess, null);
		Pkcs10 pkcs10 = new Pkcs10();
		// Reloads key, certificate and alias from the keystore before each request.
		getKeyAndCert();
		if (myKey == null || myCertificate == null) {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theRequestFailure,
					new Object[] { "Could not get old key and cert" });
			return false;
		}
		PublicKeyInfo publicKeyInfo = null;
		// The library's own certificate class supplies its public key info directly. Keys from
		// other implementations are decoded from their DER encoding.
		if (myCertificate instanceof X509CertificateImpl) {
			publicKeyInfo = ((X509CertificateImpl) myCertificate).getPublicKeyInfo();
		} else {
			try {
				publicKeyInfo = new PublicKeyInfo(new DerDecode(myCertificate.getPublicKey().getEncoded()));
			} catch (AsnException ae) {
				myRep.fireNotification(Pkcs10RenewalRepresentative.theRequestFailure,
						new Object[] { ae.getMessage() });
				return false;
			}
		}
		X509Certificate newCert;
		try {
			// The request reuses the old public key and subject and is signed with the old private
			// key. verify checks that signature before anything is sent. A subject DN that is not
			// a Name fails the cast and is reported as a request failure.
			pkcs10.setPublicKeyInfo(publicKeyInfo);
			pkcs10.setSubject((Name) myCertificate.getSubjectDN());
			pkcs10.sign((PrivateKey) myKey);
			pkcs10.verify();
		} catch (Exception e) {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theRequestFailure, new Object[] { e.getMessage() });
			return false;
		}
		try {
			newCert = new Pkcs10RenewalConnection(myUrl).renewCertificate(pkcs10);
		} catch (Pkcs10RenewalException e) {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theCommunicationFailure,
					new Object[] { myUrl, e.getMessage() });
			return false;
		}
		if (newCert == null) {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theResponseFailure, new Object[] { myUrl });
			return false;
		}
		try {
			// The new certificate becomes the one-element chain of the same alias. It keeps the
			// old private key and the configured pin, which is null when none is set.
			char[] pin = myConfig.get(thePin) == null ? null : myConfig.get(thePin).toCharArray();
			KeyMaster.getInstance().getKeyStore().setKeyEntry(myAlias, myKey, pin, new Certificate[] { newCert });
		} catch (Exception e) {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theCertReplacementFailure,
					new Object[] { e.getMessage() });
			return false;
		}
		myRep.fireNotification(Pkcs10RenewalRepresentative.theSuccess, null);
		return true;
	}

	@Override
	public void run() {
		// Only a caller that finds no thread creates and starts one. The new thread runs this
		// method again and, because myThread is now set, goes on to the loop below.
		if (myThread == null) {
			myThread = new ServiceThread(KeyMaster.getInstance().getRenewalThreadGroup(), this);
			X509Certificate cert = getCertificate();
			myThread.setName("PKCS#10 renewal for \""
					+ (cert == null ? "(unknown)" : cert.getSubjectDN().getName()) + "\"");
			myThread.start();
			return;
		}
		TimeSpan myMaximumRetryTimeSpan = new TimeSpan(0, 0, 0, 0, 0, 2, 0);
		// An interrupt, such as the one dispose sends, leaves the loop through the catch below and
		// ends the thread quietly.
		try {
			myRep.fireNotification(Pkcs10RenewalRepresentative.theThreadStarted, null);
			int attempts = 0;
			renewal: while (true) {
				// A running state of 2 parks the thread in goToSleep, and a state of 0 ends the
				// loop.
				if (myRunningState == 2) {
					goToSleep();
				}
				if (myRunningState == 0) {
					break;
				}
				Date now = new Date();
				X509Certificate current = getCertificate();
				// Without a current certificate, renewal is treated as due now and follows the retry rules.
				Date expirationDate = current == null ? now : current.getNotAfter();
				AnchoredTimeSpan apan = new AnchoredTimeSpan(now, expirationDate);
				TimeSpan timeSpan = apan.getLength();
				// The due time is notAfter minus the margin. A certificate expiring 30 days from
				// now with a 7-day margin is due 23 days from now.
				timeSpan.subtract(myUpdateMargin);
				AnchoredTimeSpan renewalTimeSpan = new AnchoredTimeSpan(now, timeSpan);
				Date then = renewalTimeSpan.getEnd();
				// A due time that has already passed is used at once for the first three failed
				// attempts, so those retries follow each other immediately. From the third failure
				// on, the next try waits for the fixed retry span after now.
				if ((then.before(now)) && (attempts >= 3)) {
					AnchoredTimeSpan renewalTimeSpan2 = new AnchoredTimeSpan(now, myMaximumRetryTimeSpan);
					then = renewalTimeSpan2.getEnd();
				}
				myRep.fireNotification(Pkcs10RenewalRepresentative.theNextRenewalDate, new Object[] { then.toString() });
				long thenInMillis = then.getTime();
				do {
					long millis;
					// Sleeps in steps of at most 3000 ms, so a change of running state is seen
					// within about three seconds even when renewal is weeks away.
					if ((millis = thenInMillis - new Date().getTime()) <= 0L) {
						// Failures are counted for the retry rule above, and a success resets the
						// count to zero.
						if (!(renewCertificate())) {
							++attempts;
						} else {
							attempts = 0;
						}
						// recompute the next renewal date from the current certificate
						continue renewal;
					}
					Thread.sleep(Math.min(millis, 3000L));
					if (myRunningState == 2) {
						goToSleep();
					}
				} while (myRunningState != 0);
				break;
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void setCertificate(X509Certificate cert) {
	}

	@Override
	public void setConfig(ConfigNode aConfigNode) throws KeyKeeperException {
		// Only the first configuration takes effect; later calls return without changing anything.
		if (myConfig != null) {
			return;
		}

		myConfig = aConfigNode;
		try {
			// Missing mandatory items, a malformed URL or margin, or any other exception here
			// becomes a KeyKeeperException that carries the cause's message.
			myCertificatePattern = CertificatePatternFactory.getCertificatePattern(myConfig
					.get(theCertificatePattern));
			ConfigNode pkcs10Config = myConfig.getMandatoryNode(thePkcs10);
			myUrl = new URL(pkcs10Config.getMandatoryItem(thePkcs10Url));
			myUpdateMargin = new TimeSpan(pkcs10Config.getMandatoryItem(thePkcs10UpdateMargin));
			String subject = "(unknown)";
			// If the lookup fails, getCertificate uses myRep while it is still null. That
			// exception, like any other, leaves the subject as (unknown).
			try {
				subject = getCertificate().getSubjectDN().getName();
			} catch (Exception ignore) {
			}
			myRep = new Pkcs10RenewalRepresentative(subject);
		} catch (Exception e) {
			throw new KeyKeeperException("Bad configuration setting: " + e.getMessage());
		}
	}

	@Override
	public void setKey(PrivateKey key) {
	}

	@Override
	public String toString() {
		X509Certificate cert = null;
		try {
			cert = getCertificate();
		} catch (Exception ignore) {
		}
		String s = "PKCS#10 Renewal KeyKeeper : cert = ["
				+ (cert == null ? "null" : ("" + cert.getSubjectDN().getName())) + "]";
		return s;
	}
}
