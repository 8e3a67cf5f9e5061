/*
 * A certificate selector that carries a host name to read and set.
 */
package com.ixnemex.security.interfaces;

public interface SslCertificateSelector extends CertificateSelector {
	
	public String getHost();
	
	public void setHost(String aHost);
}
