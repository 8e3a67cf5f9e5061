package com.ixnemex.security.keymgmt;

import com.ixnemex.crypto.pkcs11.Pkcs11;

/**
 * Holds one shared {@link Pkcs11} object together with its slot count, so
 * that there is no need for one {@link Pkcs11} object per slot.
 */
public class Pkcs11Info {

	/**
	 * All slots share this one object.
	 */
	protected Pkcs11 myPkcs11;
	protected int mySlotLength;
	protected boolean myCertificateCapable;
	
	/**
	 * Leaves the certificate flag false. The two-argument constructor sets it true.
	 */
	public Pkcs11Info() {
		 
	}
	public Pkcs11Info(Pkcs11 aPkcs11, int aSlotLength) {
		 setPkcs11(aPkcs11);
		 setSlotLength(aSlotLength);
		 setCertificateCapable(true);
	}
	
	public Pkcs11 getPkcs11() {
		return myPkcs11;
	}
	public int getSlotLength() {
		return mySlotLength;
	}
	public boolean isCertificateCapable() {
		return myCertificateCapable;
	}
	public void setCertificateCapable(boolean newCertificateCapable) {
		myCertificateCapable = newCertificateCapable;
	}
	
	public void setPkcs11(Pkcs11 newPkcs11) {
		myPkcs11 = newPkcs11;
	}
	public void setSlotLength(int newSlotLength) {
		mySlotLength = newSlotLength;
	}
}
