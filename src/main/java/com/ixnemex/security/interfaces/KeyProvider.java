/*
 * Supplies a certificate and private key, plus a Vector of key sessions.
 */
package com.ixnemex.security.interfaces;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

public interface KeyProvider {

	public X509Certificate getCertificate();
	
	public PrivateKey getKey();
	
	public Vector<KeySession> getAllSessions();
}
