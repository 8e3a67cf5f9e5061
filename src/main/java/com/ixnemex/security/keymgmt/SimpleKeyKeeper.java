/*
 * Holds a certificate and a private key given through the constructor or the setters, and returns
 * them unchanged. It is passive: isActiveKeyKeeper returns false, and setConfig and release do
 * nothing. dispose drops both references.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.util.config.tree.ConfigNode;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SimpleKeyKeeper implements KeyKeeper {

    private X509Certificate myCertificate;

    private PrivateKey myKey;

    public SimpleKeyKeeper()
    {
    }

    public SimpleKeyKeeper(X509Certificate certificate, PrivateKey privateKey)
    {
        setCertificate(certificate);
        setKey(privateKey);
    }

    @Override
    public void dispose()
    {
        myKey = null;
        myCertificate = null;
    }

    @Override
    public X509Certificate getCertificate()
    {
        return myCertificate;
    }

    @Override
    public X509Certificate[] getCertificateChain() {
    	// Builds a new one-element array on each call, and that element is null when no
    	// certificate is set.
    	X509Certificate cert[] = { myCertificate };
    	return cert;
    }
    
    @Override
    public PrivateKey getKey()
    {
        return myKey;
    }

    @Override
    public boolean isActiveKeyKeeper()
    {
        return false;
    }
    
    @Override
    public void release() throws KeyKeeperException
    {
    }

    @Override
    public void setCertificate(X509Certificate newCertificate)
    {
        myCertificate = newCertificate;
    }

    @Override
    public void setConfig(ConfigNode configNode) throws KeyKeeperException
    {
    }

    @Override
    public void setKey(PrivateKey newKey)
    {
        myKey = newKey;
    }

    @Override
    public String toString()
    {
        String s = "KeyKeeper : cert = [" + (myCertificate == null ? "null" : "" + myCertificate.getSubjectDN().getName()) + "]";
        return s;
    }
}
