/*
 * Exposes a certificate and a private key for one session.
 */
package com.ixnemex.security.interfaces;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface KeySession {
	
	public X509Certificate getCertificate();
	
	public PrivateKey getKey();
}
