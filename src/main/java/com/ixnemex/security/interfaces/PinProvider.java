/*
 * Supplies a PIN per certificate and attempt, and takes bad-PIN notices by host.
 */
package com.ixnemex.security.interfaces;

import java.security.cert.X509Certificate;

public interface PinProvider {
	
	public String getPin(X509Certificate aCertificate, int aTrial);
	
	public void badPin(String aHostname);
}
