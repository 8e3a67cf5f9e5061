/*
 * Gives certificate types a shared model of subject, issuer, serial number and validity period,
 * and implements the validity check from the two date getters alone, so subclasses only supply the
 * dates.
 */
package com.ixnemex.security.interfaces;

import com.ixnemex.security.x509.Validity;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

public abstract class CommonCertificate extends Certificate {
	
	protected CommonCertificate(String aType) {
		super(aType);
	}
	
	public abstract Principal getSubjectDN();
	
	public abstract Principal getIssuerDN();
	
	public abstract Date getNotBefore();
	
	public abstract Date getNotAfter();
	
	public abstract Validity getValidity();
	
	public abstract BigInteger getSerialNumber();
	
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity(new Date());
	}
	
	/**
	 * Both bounds are inclusive, so a time equal to notBefore or notAfter passes, and a null bound
	 * skips the check without throwing. Example: with notBefore at 100 ms and notAfter at 200 ms,
	 * checking at 201 ms throws CertificateExpiredException.
	 */
	public void checkValidity(Date aDate) throws CertificateExpiredException, CertificateNotYetValidException {
		Date notAfter = getNotAfter();
		Date notBefore = getNotBefore();
		if(notAfter == null || notBefore == null) {
			return;
		}
		long date = aDate.getTime();
		if(date < notBefore.getTime()) {
			throw new CertificateNotYetValidException();
		}
		if(date > notAfter.getTime()) {
			throw new CertificateExpiredException();
		}
	}
}
