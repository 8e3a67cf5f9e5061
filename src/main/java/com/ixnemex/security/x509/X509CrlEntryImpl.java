/*
 * Adapts a CrlEntry to the standard X509CRLEntry API by delegating the serial number, revocation
 * date, encoding and text to the wrapped entry. Extension queries other than getExtensions and
 * hasExtensions read its myExtensions field directly and return null or false when that field is
 * null.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnException;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class X509CrlEntryImpl extends X509CRLEntry
{
    /**
     * Kept by reference, so every method reflects the current state of the shared CrlEntry.
     */
    protected CrlEntry myCrlEntry;

    /**
     *   Class constructor.
     */
    public X509CrlEntryImpl(CrlEntry crlEntry)
    {
        myCrlEntry = crlEntry;
    }
    public Set<String> getCriticalExtensionOIDs()
    {
        if(null == myCrlEntry.myExtensions) return null;
        return myCrlEntry.myExtensions.getCriticalExtensionOIDs();
    }
    public CrlEntry getCrlEntry() { return myCrlEntry; }
    public byte[] getEncoded() throws CRLException
    {
        try {
            return myCrlEntry.toByteArray();
        }
        catch(AsnException e) {
            // The ASN.1 failure is rethrown as the CRLException that the X509CRLEntry contract
            // declares.
            throw new CRLException(e.getMessage());
        }
    }
    public X509ExtensionImpl getExtensions()
    {
        return myCrlEntry.getExtensions();
    }
    public byte[] getExtensionValue(String oid)
    {
        if(null == myCrlEntry.myExtensions) return null;
        return myCrlEntry.myExtensions.getExtensionValue(oid);
    }
    public byte[] getExtensionInnerValue(String oid)
    {
        if(null == myCrlEntry.myExtensions) return null;
        return myCrlEntry.myExtensions.getExtensionInnerValue(oid);
    }
    public Set<String> getNonCriticalExtensionOIDs()
    {
        if(null == myCrlEntry.myExtensions) return null;
        return myCrlEntry.myExtensions.getNonCriticalExtensionOIDs();
    }
    public Date getRevocationDate()
    {
        return myCrlEntry.getRevocationDate();
    }
    public BigInteger getSerialNumber()
    {
        return myCrlEntry.getSerialNumber();
    }
    public boolean hasExtensions()
    {
        // Goes through CrlEntry.getExtensions rather than the field, so the answer depends on what
        // that method returns.
        return null != myCrlEntry.getExtensions();
    }
    public boolean hasUnsupportedCriticalExtension()
    {
        if(null == myCrlEntry.myExtensions) return false;
        return myCrlEntry.myExtensions.hasUnsupportedCriticalExtension();
    }
    public String toString()
    {
        return myCrlEntry.toString();
    }
}
