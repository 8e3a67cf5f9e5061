/*
 * Runs a selection step against a CertificateProvider and returns a boolean result.
 */
package com.ixnemex.security.interfaces;

public interface CertificateSelector {
	
	public boolean perform(CertificateProvider aProvider);
}
