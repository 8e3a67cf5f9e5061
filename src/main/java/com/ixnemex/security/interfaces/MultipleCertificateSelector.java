/*
 * A CertificateSelector subtype that redeclares perform with the same signature.
 */
package com.ixnemex.security.interfaces;

public interface MultipleCertificateSelector extends CertificateSelector {
	
	public boolean perform(CertificateProvider aProvider);
}
