package com.ixnemex.security.keymgmt;

import com.ixnemex.util.config.tree.ConfigNode;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Extends the other package's KeyKeeper. The setters throw KeyKeeperException, but the getters do
 * not.
 */
public interface KeyKeeper extends com.dorbevia.security.keymgmt.KeyKeeper {

	/**
	 * Dispose KeyKeeper resources.
	 */
	public void dispose();

	/**
	 * Get the private key.
	 *
	 * @return return the private key
	 */
	@Override
	public PrivateKey getKey();

	/**
	 * Tells whether this is an active key keeper.
	 *
	 * @return true if it's an active key keeper otherwise not
	 */
	public boolean isActiveKeyKeeper();

	/**
	 * Release the key keeper resources.
	 *
	 * @throws KeyKeeperException release action failed
	 */
	public void release() throws KeyKeeperException;

	/**
	 * Set the key certificate.
	 *
	 * @param aCertificate certificate to set
	 * @throws KeyKeeperException setting the certificate failed
	 */
	public void setCertificate(X509Certificate aCertificate) throws KeyKeeperException;

	/**
	 * Sets the key configuration.
	 *
	 * @param aConfig configuration
	 * @throws KeyKeeperException setting configuration failed
	 */
	public void setConfig(ConfigNode aConfig) throws KeyKeeperException;

	/**
	 * Sets the private key.
	 *
	 * @param aKey private key to be set
	 * @throws KeyKeeperException setting private key failed
	 */
	public void setKey(PrivateKey aKey) throws KeyKeeperException;

	/**
	 * Get the key certificate.
	 *
	 * @return return the certificate
	 */
	@Override
	public X509Certificate getCertificate();

	/**
	 * Overrides the parent's chain accessor without adding checked exceptions.
	 */
	@Override
	public X509Certificate[] getCertificateChain();
}
