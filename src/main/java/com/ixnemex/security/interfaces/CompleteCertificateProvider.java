/*
 * Joins certificate listing and login with private key access.
 */
package com.ixnemex.security.interfaces;

public interface CompleteCertificateProvider extends CertificateProvider, KeyProvider {
	
}
