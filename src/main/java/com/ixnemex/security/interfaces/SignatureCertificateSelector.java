/*
 * A certificate selector that also accepts the data string to sign.
 */
package com.ixnemex.security.interfaces;

public interface SignatureCertificateSelector extends CertificateSelector {
	
	public void setDataToSign(String aData);
}
