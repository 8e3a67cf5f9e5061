package com.ixnemex.security.store;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeBoolean;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.AttributeString;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.security.keymgmt.Pkcs11Util;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.util.conv.HexConv;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates Pkcs11KeyEntry instances for the certificates, public keys and secret keys
 * found on a PKCS#11 token.
 *
 */
public class Pkcs11KeyFactory
{
    // CKA_CLASS = CKO_CERTIFICATE, CKA_TOKEN = true
    private static final Attribute[] theCertificateTemplate = new Attribute[] {
        new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE), 
        new AttributeBoolean(Attribute.CKA_TOKEN, true)
        };

    // CKA_CLASS = CKO_PUBLIC_KEY, CKA_TOKEN = true
    private static final Attribute[] thePublicKeyTemplate = new Attribute[] {
        new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_PUBLIC_KEY), 
        new AttributeBoolean(Attribute.CKA_TOKEN, true)
        };        

    // CKA_CLASS = CKO_SECRET_KEY, CKA_TOKEN = true
    private static final Attribute[] theSecretKeyTemplate = new Attribute[] {
        new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_SECRET_KEY), 
        new AttributeBoolean(Attribute.CKA_TOKEN, true)
        };     

    private final Logger logger = Logger.getLogger(getClass().getName());

    private String createAlias(String label, X509Certificate cert, Pkcs11LoadStoreParameters p11Params)
    {
        // LABEL_ONLY returns the label as it is, even when null; callers drop entries with a null
        // or empty alias.
        if (p11Params != null &&
            p11Params.getAliasType() == Pkcs11LoadStoreParameters.AliasType.LABEL_ONLY)
        {
            return label;
        }
        
        // The casts need getSubjectDN and getIssuerDN to return Name instances, as
        // X509CertificateImpl does.
        String name = ((Name) cert.getSubjectDN()).toSimpleString();
        StringBuilder alias = new StringBuilder(100);
        if (null != label && !name.contains(label))
        {
                // The name.contains check skips labels that are part of the subject DN.
            alias.append(label);
            alias.append(", ");
        }
        alias.append(name);

        // The issuer is added only when it differs from the subject. A self-signed certificate
        // gives "label, subject serial" and any other gives "label, subject (issuer) serial".
        if (!cert.getIssuerDN().equals(cert.getSubjectDN()))
        {
            alias.append(" (");
            alias.append(((Name) cert.getIssuerDN()).toSimpleString());
            alias.append(')');
        }
        
            // Put in the certificate serial number to make sure this alias is different.
            // clients who don't want it can strip it off.
        alias.append(' ');
        // The serial is a BigInteger and is appended in decimal.
        alias.append(cert.getSerialNumber());
        
        return new String(alias);
    }
    
    /**
     * Creates a fake, unsigned certificate containing a public key, valid for one year,
     * with issuer and subject set to the label or, without a label, the hex id.
     * 
     * @param pki public key info, which is used to create the certificate
     * @param label may be null
     * @param id
     * @return the fake certificate
     */
    protected X509Certificate createCert(PublicKeyInfo pki, String label, byte[] id)
    {
        X509CertificateImpl cert = new X509CertificateImpl();
        // Version value 0 is the X.509 v1 encoding.
        cert.setVersion(new AsnEnumInteger(0));
        // Every fake certificate has serial 1, so their aliases differ only by the label or hex id
        // in the subject.
        cert.setSerialNumber(new AsnInteger(1L));
        cert.setAlgorithmId(AlgorithmId.theSha1WithRsaEncryption);
        // 365 * 24 * 60 * 60 = 31,536,000 fits in an int. The 1000L makes the final product a
        // long, 31,536,000,000 ms, which would overflow as an int.
        cert.setValidity(new Validity(new Date(), new Date(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L)));
        cert.setPublicKeyInfo(pki);
        
        try
        {
            // An empty label counts as missing, and the hex id is used instead.
            Name dn = new Name("cn=" +
                ((label != null && !label.isEmpty()) ? label : HexConv.toHexString(id))); //$NON-NLS-1$
            cert.setIssuer(dn);
            cert.setSubject(dn);
        }
        catch (Exception e)
        {
            // The label can't be parsed as a name, so the hex id is used instead.
            try
            {
                Name dn = new Name("cn=" + HexConv.toHexString(id)); //$NON-NLS-1$
                cert.setIssuer(dn);
                cert.setSubject(dn);
            }
            catch (Exception e2)
            {
                    // ignore the exception, issuer and subject stay unset.
            }
        }
        // An empty signature: the certificate only carries the public key and can't be verified.
        cert.setSignature(new byte[0]);
        return cert;
    }
    
    /**
     * @param keys
     * @param id
     * @return Determine if any KeyEntry in keys has myId equal to id.
     */
    protected boolean containsId(List<Pkcs11KeyEntry> keys, byte[] id)
    {                        
        // Linear scan that compares array contents, not identity.
        Iterator<Pkcs11KeyEntry> iterator = keys.iterator();
        while (iterator.hasNext())
        {
            Pkcs11KeyEntry key = iterator.next();
            if (Arrays.equals(key.myId, id))
            {
                return true;
            }
        }
        return false;
    }
    
        /**
         * Gets key entries for all certificates with a non-null CKA_VALUE attribute
         * and with an id attribute or an RSA public key.
         */
    public Pkcs11KeyEntry[] getCertificates(Session session)
    {
        try
        {
            return getKeys(session, null);
        }
        catch (Pkcs11Exception e)
        {
            return null;
        }
    }
    
    /**
     * Looks for certificates whose attributes pass acceptObject()
     * and that have CKA_ID or an RSA public key, and, as requested by p11Params,
     * for public keys and secret keys.
     * <p>
     * With a password protection parameter, the user is logged in first.
     *
     * @param p11Params Load store parameters used to specify what the Keys returned should include,
     *        who to authenticate with, and which objects to accept.
     *        If null, only certificates are returned and no login is done.
     * @param session
     * @return key entries. Never null.
     * @throws Pkcs11Exception if the login fails for another reason than the user being logged in already
     */
    public Pkcs11KeyEntry[] getKeys(Session session, Pkcs11LoadStoreParameters p11Params)
        throws Pkcs11Exception
    {
        List<Pkcs11KeyEntry> keys = new ArrayList<Pkcs11KeyEntry>();
        // Without parameters: certificates only, no login, and no public or secret keys.
        if (p11Params == null)
        {
            getCertificates(session, p11Params, keys);
        }
        else
        {
            Pkcs11KeyEntry firstKeyEntry;
            String password = null;
            KeyStore.ProtectionParameter pp = p11Params.getProtectionParameter();
            if (pp instanceof KeyStore.PasswordProtection)
            {
                // When the protection holds no password, null is passed on to loginUser and
                // nothing is cached later.
                char[] charPwd = ((KeyStore.PasswordProtection)pp).getPassword();
                if (charPwd != null)
                {
                    password = new String(charPwd);
                }
                try
                {
                    // The login comes before the searches, so their results reflect the logged in
                    // session.
                    session.loginUser(password);
                }
                catch (Pkcs11Exception e)
                {
                    // 256 is CKR_USER_ALREADY_LOGGED_IN
                    if (Pkcs11.CKR_USER_ALREADY_LOGGED_IN != e.getCode())
                    {
                        throw e;
                    }
                }
            }
            
            // Certificates must go in first. getPublicKeys skips ids that are already taken, so a
            // certificate wins over its own public key, and keys.get(0) is a certificate whenever
            // one exists.
            getCertificates(session, p11Params, keys);
            if (p11Params.isPublicKeyEntries())
            {
                getPublicKeys(session, p11Params, keys);
            }
            if (p11Params.isSecretKeyEntries())
            {
                getSecretKeys(session, p11Params, keys);
            }
            
            if (keys.size() != 0)
            {
                firstKeyEntry = keys.get(0);
                // All other entries delegate to this one, so the password cached here serves them
                // all. With no entries, nothing is cached.
                firstKeyEntry.setPassword(password);
            }        
        }
        
        return keys.toArray(new Pkcs11KeyEntry[keys.size()]);
    }    
    
    /**
     * Looks for certificates with CKA_ID or an RSA public key (its modulus is used as id)
     * and extracts the X509 certificate from CKA_VALUE.
     *
     * @param p11Params may be null, in which case all certificates extracted.
     */
    protected void getCertificates(Session session, Pkcs11LoadStoreParameters p11Params, List<Pkcs11KeyEntry> keys)
    {
        // Null both when the search fails and when it finds nothing.
        ObjectHandle[] objs = getObjectHandles(session, theCertificateTemplate);
        if (null == objs)
        {
            return;
        }
     
            // Reuse attribute instances: CKA_LABEL, CKA_ID, CKA_VALUE
        AttributeString aLabel = new AttributeString(Attribute.CKA_LABEL);
        // Reused across iterations; getAttributeValue refills them for each object.
        Attribute aId = new Attribute(Attribute.CKA_ID);
        Attribute aValue = new Attribute(Attribute.CKA_VALUE);
        Attribute[] values = new Attribute[] {aLabel, aId, aValue};
     
        for (int i = 0; i < objs.length; ++i)
        {
            // One try per object, so a failing or undecodable object is logged and skipped without
            // stopping the rest.
            try
            {
                    // May throw Pkcs11Exception
                if (p11Params != null &&
                    !p11Params.acceptObject(objs[i]))
                {
                    continue;
                }
                
                // Objects rejected by acceptObject never have their attributes read.
                objs[i].getAttributeValue(values);
                byte[] encodedCert = aValue.getValue();
                // Certificates without CKA_VALUE are skipped.
                if (null == encodedCert)
                {
                    continue;
                }
                String label = aLabel.getString();
                byte[] id = aId.getValue();
                
                    // Only use certificate if key id exists or can be taken
                    // from an RSA modulus.
                X509CertificateImpl cert = new X509CertificateImpl(encodedCert);
                int idAttrType;
                if (id != null)
                {
                    idAttrType = Attribute.CKA_ID;
                }
                else
                {
                    PublicKey key = cert.getPublicKey();
                    if (key instanceof RSAPublicKey)
                    {
                        RSAPublicKey rsaKey = (RSAPublicKey) key;
                        idAttrType = Attribute.CKA_MODULUS;
                        // The modulus becomes the CKA_MODULUS search value in later find calls, so
                        // its bytes have to equal what the token stores.
                        id = Pkcs11Util.toByteArray(rsaKey.getModulus());                    
                    }
                    else
                    {
                        logger.log(Level.FINE, "{0} ignores certificate without id, {1}",     //$NON-NLS-1$
                            new Object[]{getClass().getSimpleName(), cert.getSubjectDN()});
                        continue;
                    }
                }
                
                String alias = createAlias(label, cert, p11Params);
                if (alias == null || alias.isEmpty())
                {
                    logger.log(Level.FINE, "{0} ignores certificate without label, id: {1}", //$NON-NLS-1$
                        new Object[]{getClass().getSimpleName(), new HexConv(id)}); //$NON-NLS-1$ 
                    continue;
                }
                
                // The first entry added passes null and becomes its own first entry; every later
                // one points to keys.get(0).
                Pkcs11KeyEntry ke = new Pkcs11KeyEntry(
                    alias, idAttrType, id, cert, session, 
                    keys.size() != 0 ? keys.get(0) : null);
                keys.add(ke);
            }
            catch (Pkcs11Exception e)
            {
                logger.log(Level.FINE, "{0} ignores HSM error, fetching certificates: {1}", //$NON-NLS-1$
                    new Object[]{getClass().getSimpleName(), e.getMessage()});
            }
            catch (Exception e)
            {
                // Certificate decoding errors, so that other certificates can still be used.
                logger.log(Level.FINE, getClass().getSimpleName() + " ignores certificate error", e); //$NON-NLS-1$
            }
        }
    }

        protected ObjectHandle[] getObjectHandles(Session session, Attribute[] tmpl)
        {
            ObjectHandle[] objs = null;
            try
            {
                session.findObjectsInit(tmpl);
                objs = session.findObjects();
            }
            catch (Pkcs11Exception e)
            {
                logger.log(Level.FINE, "{0} ignored HSM error, listing object handles: {1}", //$NON-NLS-1$
                    new Object[]{getClass().getSimpleName(), e.getMessage()});
            }
            
            // Callers test only for null, so an empty result is mapped to null too.
            if (objs == null || objs.length == 0)            {
                return null;
            }  
            return objs;
        }

        /**
         * Looks for public keys whose id isn't used by an entry in keys yet,
         * and creates a fake certificate for each.
         */
    protected void getPublicKeys(Session session, Pkcs11LoadStoreParameters p11Params, List<Pkcs11KeyEntry> keys)
    {
        ObjectHandle[] objs = getObjectHandles(session, thePublicKeyTemplate);
        if (null == objs)
        {
            return;
        }
     
            // Reuse attribute instances: CKA_LABEL, CKA_ID, CKA_KEY_TYPE
        AttributeString aLabel = new AttributeString(Attribute.CKA_LABEL);
        Attribute aId = new Attribute(Attribute.CKA_ID);
        AttributeInteger aKeyType = new AttributeInteger(Attribute.CKA_KEY_TYPE);
        Attribute[] values = new Attribute[] {aLabel, aId, aKeyType};
     
        for (int i = 0; i < objs.length; ++i)
        {
            try
            {
                    // May throw Pkcs11Exception
                if (p11Params != null &&
                    !p11Params.acceptObject(objs[i]))
                {
                    continue;
                }
                
                objs[i].getAttributeValue(values);
                byte[] id = aId.getValue();
                
                int keyType = aKeyType.getInt();
                int idAttrType;
                if (id != null)
                {
                    idAttrType = Attribute.CKA_ID;
                }
                else if (keyType == Attribute.CKK_RSA)
                {
                    // Only RSA keys without CKA_ID fall back to the modulus, which is read in a
                    // separate call.
                    Attribute modulus = new Attribute(Attribute.CKA_MODULUS);
                    objs[i].getAttributeValue(new Attribute[]{modulus});
                    idAttrType = Attribute.CKA_MODULUS;
                    id = modulus.getValue();
                }
                else
                {
                    logger.log(Level.FINE, "{0} ignores public key without id, type: {1}", //$NON-NLS-1$
                        new Object[]{getClass().getSimpleName(), aKeyType});
                    continue;
                }
                                
                // This relies on getCertificates having run first, since only entries already in
                // keys are checked.
                if (containsId(keys, id))
                {
                        // We already have a certificate with this public key.
                    continue;
                }
                
                PublicKeyInfo pki = 
                    getPublicKeyValues(objs[i], keyType);
                // Unsupported key types and failed key reads give null, and the key is skipped.
                if (pki == null)
                {
                    continue;
                }
                
                String label = aLabel.getString();
                X509Certificate cert = createCert(pki, label, id);
                String alias = createAlias(label, cert, p11Params);
                if (alias == null || alias.isEmpty())
                {
                    logger.log(Level.FINE, "{0} ignores public key without label, id: {1}", //$NON-NLS-1$
                            new Object[]{getClass().getSimpleName(), new HexConv(id)}); //$NON-NLS-1$     
                    continue;
                }
                
                Pkcs11KeyEntry ke = new Pkcs11KeyEntry(
                    alias, idAttrType, id, cert, session,keys.size() != 0 ? keys.get(0) : null);
                keys.add(ke);
            }
            catch (Pkcs11Exception e)
            {
                logger.log(Level.FINE, "{0} ignored HSM error, fetching public keys: {1}", //$NON-NLS-1$
                    new Object[]{getClass().getSimpleName(), e.getMessage()});
            }
        }
    }

        protected PublicKeyInfo getPublicKeyValues(ObjectHandle obj, int keyType)
        {
            try
            {
                PublicKey key = null;
                switch (keyType)
                {
                    case Attribute.CKK_RSA:
                        key = Pkcs11Util.getPublicRsaKey(obj);
                        break;
                        
                    case Attribute.CKK_DSA:
                        key = Pkcs11Util.getPublicDsaKey(obj);
                        break;

                    case Attribute.CKK_EC:
                        key = Pkcs11Util.getPublicEcKey(obj);
                        break;

                    default:
                         // unsupported key type, ignore the public key.
                        return null;
                }
                return new PublicKeyInfo(key.getEncoded());
            }
            catch (Exception e)
            {
                // Any exception, including one from getEncoded, yields null.
                return null;
            }
        }        
        
        /**
        * Looks for secret keys with id or labels
        */
    protected void getSecretKeys(Session session, Pkcs11LoadStoreParameters p11Params, List<Pkcs11KeyEntry> keys)
    {
        ObjectHandle[] objs = getObjectHandles(session, theSecretKeyTemplate);
        if (null == objs)
        {
            return;
        }
     
            // Reuse attribute instances: CKA_LABEL, CKA_ID
        AttributeString aLabel = new AttributeString(Attribute.CKA_LABEL);
        Attribute aId = new Attribute(Attribute.CKA_ID);
        Attribute[] values = new Attribute[] {aLabel, aId};
     
        for (int i = 0; i < objs.length; ++i)
        {
            try
            {
                    // May throw Pkcs11Exception
                if (p11Params != null &&
                    !p11Params.acceptObject(objs[i]))
                {
                    continue;
                }
                
                objs[i].getAttributeValue(values);
                byte[] id = aId.getValue();
                String alias = aLabel.getString();
                    // if no label, then use hex value for id
                    
                if ((alias == null || alias.isEmpty()) && id != null)
                {
                    // The alias falls back to the hex id only when the label is null or empty.
                    alias = HexConv.toHexString(id);
                }

                if (alias == null || alias.isEmpty())
                {
                    logger.log(Level.FINE, "{0} ignores secret key without id or label", //$NON-NLS-1$
                        getClass().getSimpleName());
                    continue;
                }
                
                int idAttrType = Attribute.CKA_ID;
                if (id == null)
                {
                    // Without CKA_ID, the raw label bytes become the search value under CKA_LABEL.
                    idAttrType = 3; // CKA_LABEL
                    id = aLabel.getValue();
                }
                    
                // Secret keys have no certificate and aren't checked against ids already in keys.
                Pkcs11KeyEntry ke = new Pkcs11KeyEntry(
                    alias, idAttrType, id, null, session, keys.size() != 0 ? keys.get(0) : null);
                keys.add(ke);
            }
            catch (Pkcs11Exception e)
            {
                logger.log(Level.FINE, "{0} ignored HSM error, fetching secret keys: {1}", //$NON-NLS-1$
                    new Object[]{getClass().getSimpleName(), e.getMessage()});
            }
        }
    }
}
