/*
 * Defines access to a certificate source: listing its certificates, naming a default one, telling
 * whether a PIN is needed, logging in with an int result, and logging out.
 */
package com.ixnemex.security.interfaces;

import java.security.cert.X509Certificate;

public interface CertificateProvider {
	
	public static final int theOk = 0;
	public static final int theCertificateMissing = 1;
	public static final int theBadPin = 2;
	public static final int theCryptographicalFailure = 3;
	
	public int login(X509Certificate aCertificate, String aPin);
	
	public void logout();
	
	public X509Certificate[] listCertificates();
	
	public X509Certificate getDefaultCertificate();
	
	public boolean isPinRequired(X509Certificate aCertificate);
}
