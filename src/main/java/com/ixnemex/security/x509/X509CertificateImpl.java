package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * X.509 certificate that parses and builds its own DER form. Setters mark it changed, and the TBS
 * is re-encoded lazily on the next encode, sign or getEncoded.
 */
public class X509CertificateImpl extends X509Certificate
                                 implements AsnArrayElem, Serializable
{
    /**
     * These are the encoded version values, one less than the version number that toString prints
     * (theVersionV3 is 2, shown as V3).
     */
    public static final int theVersionV1 = 0;
    public static final int theVersionV2 = 1;
    public static final int theVersionV3 = 2;

    private AsnEnumInteger  myVersion;
    private AsnInteger      mySerialNumber;
    private AlgorithmId     myAlgId;
    private Name            myIssuer;
    private Validity        myValid;
    private Name            mySubject;

    private PublicKeyInfo   myPublicKey;
    private AsnBitString    myIssuerUI;
    private AsnBitString    mySubjectUI;
    private X509ExtensionImpl   myExtensions;
    private boolean         myIsChanged;
    private transient List<Extension> myTbsExtensions;
    protected X509Signed    mySigned;
    protected byte []       myEncoded;

    /**
     *   Class constructor.
     */
    public X509CertificateImpl()
    {
    }
    public X509CertificateImpl(byte[] certData) throws CertificateException
    {
        try {
            decode(certData);
        }
        catch(AsnException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }
    public X509CertificateImpl(InputStream input) throws CertificateException
    {
        try {
            decode(new DerDecode(input));
        }
        catch(AsnException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    public void checkValidity() throws CertificateExpiredException,
                                       CertificateNotYetValidException
    {
        checkValidity(new Date());
    }
    public void checkValidity(Date date) throws CertificateExpiredException,
                                                CertificateNotYetValidException
    {
        // Both bounds are inclusive: a date equal to notBefore or notAfter passes. A validity must
        // be present, or a NullPointerException results.
        long time = date.getTime();

        if(time < myValid.getFrom().getTime().getTime())
            throw new CertificateNotYetValidException();

        if(time > myValid.getTo().getTime().getTime())
            throw new CertificateExpiredException();
    }
    /**
     *   Decodes a certificate.
     *   @param data binary data to decode.
     *   @throws AsnException Decoding error occurred.
     */
    public void decode(byte []data) throws AsnException
    {
        // The input array itself is kept as the cached encoding. getEncoded returns it until a
        // setter marks the certificate changed.
        myEncoded = data;

        DerDecode decoder = new DerDecode(data);
        mySigned = new X509Signed(decoder);
        decoder.endOfObject();

        decoder.setInput(mySigned.getTbs());
        // The TBS content is opened with the same tag that encodeTbsCertificate uses to wrap it,
        // and closed after all fields are read.
        decoder.getConstructed(0x10000010);
        decodeInner(decoder);
        decoder.endOfConstructed();
    }
    /**
     *   Decodes a certificate.
     *   @param decoder decoder to use for decoding.
     *   @throws AsnException Decoding error occurred.
     */
    public void decode(DerDecode decoder) throws AsnException
    {
        // Goes through the raw bytes so the cached encoding is set the same way as in the
        // byte-array form.
        decode(decoder.getEncoded());
    }
    protected void decodeInner(DerDecode decoder) throws AsnException
    {
        // Each optional field is reset before its tag check, so decoding again into this object
        // leaves no stale value. The field order must match encodeInner.
        myVersion = null;
        // A missing version tag means version 1, and getVersion then reports 0.
        if(decoder.isTag(0x50000000)) {
            myVersion = new AsnEnumInteger();
            myVersion.decodeExplicit(decoder, 0x50000000);
        }
        mySerialNumber = new AsnInteger(decoder);

        myAlgId = new AlgorithmId(decoder);
        myIssuer = new Name(decoder);

        myValid = new Validity(decoder);
        mySubject = new Name(decoder);
        myPublicKey = new PublicKeyInfo(decoder);

        myIssuerUI = null;
        if(decoder.isTag(0x40000001)) {
            myIssuerUI = new AsnBitString();
            myIssuerUI.decodeEx(decoder, 0x40000001);
        }
        mySubjectUI = null;
        if(decoder.isTag(0x40000002)) {
            mySubjectUI = new AsnBitString();
            mySubjectUI.decodeEx(decoder, 0x40000002);
        }
        myExtensions = null;
        if(decoder.isTag(0x50000003)) {
            myExtensions = new X509ExtensionImpl();
            myExtensions.decodeExplicit(decoder, 0x50000003);
        }
        myTbsExtensions = (null != myExtensions) ? new ArrayList<Extension>(myExtensions) : null;
    }
    /**
     *   Encodes an ASN.1 object.
     *   @param output DerEncode object to store the DER output.
     *   @return Total length of the encoded object.
     *   @throws AsnException Encoding error occurred.
     */
    public int encode(DerEncode output) throws AsnException
    {
        encodeTbsCertificate();
        return mySigned.encode(output);
    }
    /**
     *   Encodes an ASN.1 object.
     *   @param outp OutputStream object to store the DER output.
     *   @throws CertificateException Encoding error occurred.
     */
    public int encode(OutputStream outp) throws CertificateException
    {
        try {
            DerEncode output = new DerEncode(outp);
            return encode(output);
        }
        catch(AsnException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    protected int encodeInner(DerEncode output) throws AsnException
    {
        // Non-empty extensions force version 3 only when no version was set. An explicitly set
        // version is kept.
        if(null == myVersion && null != myExtensions && myExtensions.size() != 0)
            myVersion = new AsnEnumInteger(theVersionV3);
        
        
        // Default algorithm for encodes that happen without sign. sign chooses an algorithm before
        // it encodes.
        if(null == myAlgId) myAlgId = AlgorithmId.theSha1WithRsaEncryption;

        int l = 0;
        // Version value 0 is left out of the encoding, so decoding the result gives a null version
        // again.
        if(null != myVersion && myVersion.getInt() != theVersionV1)
            l += myVersion.encodeExplicit(output, 0x50000000);

        l += mySerialNumber.encode(output);
        l += myAlgId.encode(output);
        l += myIssuer.encode(output);

        l += myValid.encode(output);
        l += mySubject.encode(output);
        l += myPublicKey.encode(output);

        if(null != myIssuerUI) l += myIssuerUI.encodeEx(output, 0x40000001);
        if(null != mySubjectUI) l += mySubjectUI.encodeEx(output, 0x40000002);

        // An empty extension set is omitted, which matches the condition that upgrades the
        // version.
        if(null != myExtensions && myExtensions.size() != 0)
                    l += myExtensions.encodeExplicit(output, 0x50000003);
        return l;
    }

    protected void encodeTbsCertificate() throws AsnException
    {
        // The cached full encoding is dropped on every call, even when the TBS is left as it is.
        myEncoded = null;
        // An unchanged certificate keeps the TBS bytes it was decoded from.
        if(!isChanged()) return;

        ByteArrayOutputStream outp = new ByteArrayOutputStream();
        DerEncode encoder = new DerEncode(outp);

        encodeInner(encoder);

        if(null == mySigned) mySigned = new X509Signed();
        mySigned.setAlgorithm(myAlgId);
        mySigned.setTbs(new AsnAny(0x10000010, outp.toByteArray()));
        // The flag is cleared only after a successful encode. If the encode throws, the flag stays
        // set and the next call tries again.
        myIsChanged = false;
        myTbsExtensions = (null != myExtensions) ? new ArrayList<Extension>(myExtensions) : null;
    }
    /**
     *   Extensions added, removed or replaced through the set handed out by getExtensions since
     *   the TBS was last decoded or encoded also count as a change.
     */
    private boolean isChanged()
    {
        if(!myIsChanged && null != myExtensions)
            myIsChanged = (null == myTbsExtensions) ? !myExtensions.isEmpty() : !myTbsExtensions.equals(myExtensions);
        return myIsChanged;
    }
    /**
     *   Gets the algorithm identifier.
     *   @return The algorithm identifier (as an AlgorithmId object).
     */
    public AlgorithmId getAlgorithmId() { return myAlgId; }
    /**
     *   Gets the serial number.
     *   @return The serial number (as an AsnInteger object).
     */
    public AsnInteger getAsnSerialNumber() { return mySerialNumber; }
    /**
     *   Gets basic constraints information.
     *   @return Basic constraints information or -1 if not available.
     */
    public int getBasicConstraints()
    {
        // Returns -1 both when there are no extensions and when there is no basic constraints
        // extension.
        if(null == myExtensions) return -1;

        BasicConstraints bc = myExtensions.getBasicConstraints();
        if(null != bc) return bc.getPathLength();

        return -1;
    }
    public Set<String> getCriticalExtensionOIDs()
    {
        if(null == myExtensions) return null;
        return myExtensions.getCriticalExtensionOIDs();
    }
    /**
     *   Gets the ASN.1 encoded certificate.
     *   @return Certificate in ASN.1 encoding.
     *   @throws CertificateEncodingException Unable to encode the certificate.
     */
    public byte [] getEncoded() throws CertificateEncodingException
    {
        // A setter call since the last encode invalidates the bytes cached by decode.
        if(isChanged()) myEncoded = null;
        // Returns the cached array itself, not a copy.
        if(null != myEncoded) return myEncoded;

        try {
            encodeTbsCertificate();
            return mySigned.toByteArray();
        } catch(AsnException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }
    /**
     *   Gets extended key usage extension.
     *   @return List of extended key usage OIDs or null if not present.
     */
    public List<String> getExtendedKeyUsage()
    {
        if(null == myExtensions) return null;

        ExtKeyUsage xku = myExtensions.getExtendedKeyUsage();
        if(null != xku) {
            int size = xku.size();
            List<String> list = new ArrayList<String>(size);
            for(int i=0; i<size; i++) {
                list.add(xku.elementAt(i).getString());
            }
            return list;
        }
        return null;
    }
    /**
     *   Gets the X509 extensions, creating an empty set if none are defined.
     *   @return X509 extensions (an X509ExtensionImpl object).
     */
    public X509ExtensionImpl getExtensions()
    {
        // The empty set created here is kept and is encoded only once it holds entries. Extensions
        // added, removed or replaced through the returned object are seen at the next encode.
        if(myExtensions == null) {
            myExtensions = new X509ExtensionImpl();
        }
        return myExtensions;
    }
    /**
     *   Gets an extension value by OID.
     *   @param oid Extension identifier.
     *   @return Encoded extension value or
     *   null if not defined.
     */
    public byte[] getExtensionValue(String oid)
    {
        if(null == myExtensions) return null;
        return myExtensions.getExtensionValue(oid);
    }
    public byte[] getExtensionInnerValue(String oid)
    {
        if(null == myExtensions) return null;
        return myExtensions.getExtensionInnerValue(oid);
    }
    public Principal getIssuerDN() { return myIssuer; }
    /**
     *   Gets the unique ID of the issuer (version 2).
     *   @return Unique Id of the issuer as a byte array
     *   or null if not available (no unique ID in the certificate).
     */
    public byte [] getIssuerUI()
    {
        if(null != myIssuerUI) return myIssuerUI.getValue();
        return null;
    }
    /**
     *   Gets the unique ID of the issuer (version 2).
     *   @return Unique Id of the issuer as an array of bits
     *   or null if not available (no unique ID in the certificate).
     */
    public boolean [] getIssuerUniqueID()
    {
        if(null != myIssuerUI) return myIssuerUI.getBitValues();
        return null;
    }
    /**
     *   Gets the key usage mask.
     *   @return Key usage mask as an array of bits or
     *   null if no key usage information is present in the certificate.
     */
    public boolean []getKeyUsage()
    {
        if(null == myExtensions) return null;
        KeyUsage ku = myExtensions.getKeyUsage();
        if(null == ku) return null;
        return ku.getBitValues();
    }
    /**
     *   Gets the set of OIDs for non-critical extensions.
     *   @return Set of OIDs or null if extensions not defined.
     */
    public Set<String> getNonCriticalExtensionOIDs()
    {
        if(null == myExtensions) return null;
        return myExtensions.getNonCriticalExtensionOIDs();
    }
    public Date getNotAfter()
    {
        if(null == myValid) return null;
        return myValid.getTo().getTime();
    }
    public Date getNotBefore()
    {
        if(null == myValid) return null;
        return myValid.getFrom().getTime();
    }
    public PublicKey getPublicKey()
    {
        if(null == myPublicKey) return null;
        return myPublicKey.getKeyInstance();
    }
    public PublicKeyInfo getPublicKeyInfo()
    {
        return myPublicKey;
    }
    /**
     *   Gets the serial number of the certificate.
     *   @return Serial number.
     */
    public BigInteger getSerialNumber()
    {
        if(null == mySerialNumber) return null;
        return mySerialNumber.getInt();
    }
    public String getSigAlgName()
    {
        if(null == myAlgId) return null;
        return myAlgId.getOid().getName();
    }
    public String getSigAlgOID()
    {
        if(null == myAlgId) return null;
        return myAlgId.getOid().getString();
    }
    /**
     *   Gets signature algorithm parameters.
     *   @return Signature algorithm parameters as DER-encoded bytes
     *   or null if no parameters exist or there was an error obtaining them.
     */
    public byte [] getSigAlgParams()
    {
        if(myAlgId != null) {
            AsnObject param = myAlgId.getParameter();
            if(param != null) {
                // An encoding error is reported the same way as absent parameters.
                try {
                    return param.toByteArray();
                }
                catch(AsnException e) {
                    return null;
                }
            }
        }
        return null;
    }
    /**
     *   Gets the signature.
     *   @return Signature as a byte array.
     */
    public byte [] getSignature()
    {
        if(null == mySigned) return null;
        return mySigned.getSignature();
    }
    public Principal getSubjectDN() { return mySubject; }
    /**
     *   Gets the unique ID of the subject(version 2).
     *   @return Unique Id of the subject as a byte array
     *   or null if not available (no unique ID in the certificate).
     */
    public byte [] getSubjectUI()
    {
        if(null != mySubjectUI) return mySubjectUI.getValue();
        return null;
    }
    /**
     *   Gets the unique ID of the subject (version 2).
     *   @return Unique Id of the subject as an array of bits
     *   or null if not available (no unique ID in the certificate).
     */
    public boolean [] getSubjectUniqueID()
    {
        if(null != mySubjectUI) return mySubjectUI.getBitValues();
        return null;
    }
    /**
     *   Gets the ASN.1 encoded TBSCertificate part of the certificate.
     *   @return TBSCertificate as a byte array.
     *   @throws CertificateEncodingException Encoding error.
     */
    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        try {
            encodeTbsCertificate();
            return mySigned.getTbs().getEncoded();
        }
        catch(AsnException e) {
            throw new CertificateEncodingException(e.getMessage(), e);
        }
    }
    /**
     *   Gets the validity of the certificate.
     *   @return Validity period.
     */
    public Validity getValidity() { return myValid; }
    /**
     *   Gets the certificate version.
      *  @return Version. 0 - version1, 1 - version 2, 2 - version 3.
     */
    public int getVersion()
    {
        // An absent version reads as 0, meaning version 1.
        if(null == myVersion) return 0;
        return myVersion.getInt();
    }
    public boolean hasUnsupportedCriticalExtension()
    {
        if(null != myExtensions)
            return myExtensions.hasUnsupportedCriticalExtension();
        return false;
    }
    /**
     * The serialized form is just the DER encoding written by writeObject. All fields are rebuilt
     * by decoding it.
     */
    private void readObject(ObjectInputStream in) throws IOException
    {
        try {
            decode(new DerDecode(in));
        }
        catch(AsnException e) {
            throw new IOException("ASN.1 " + e.getMessage(), e);
        }
    }
    public void setAlgorithmId(AlgorithmId id) 
    { 
        myAlgId = id; 
        myIsChanged = true; 
    }
    public void setExtensions(Extension [] l) 
    { 
        myExtensions = new X509ExtensionImpl(l); 
        myIsChanged = true; 
    }
    public void setExtensions(X509ExtensionImpl l)
    { 
        myExtensions = l; 
        myIsChanged = true; 
    }
    public void setIssuer(Name issuer)
    {
        myIssuer = issuer;
        myIsChanged = true; 
    }
    public void setIssuerUI(byte [] issuerUI)
    {
        myIssuerUI = new AsnBitString(issuerUI);
        myIsChanged = true;

    }
    public void setPublicKeyInfo(PublicKeyInfo publicKey) 
    { 
        myPublicKey = publicKey; 
        myIsChanged = true; 
    }
    public void setSerialNumber(AsnInteger serialNumber) 
    { 
        mySerialNumber = serialNumber; 
        myIsChanged = true; 
    }
    /**
     * Does not mark the certificate changed, since the signature lies outside the TBS.
     */
    public void setSignature(byte[] signature)
    {
        if(null == mySigned) mySigned = new X509Signed();

        mySigned.setSignature(signature);
        myEncoded = null;
    }
    public void setSubject(Name l) 
    { 
        this.mySubject = l; 
        myIsChanged = true; 
    }
    public void setSubjectUI(byte [] subjectUI)
    {
        mySubjectUI = new AsnBitString(subjectUI);
        myIsChanged = true;
    }
    public void setValidity(Validity validity) 
    { 
        myValid = validity; 
        myIsChanged = true;
    }
    public void setVersion(AsnEnumInteger version) 
    { 
        myVersion = version; 
        myIsChanged = true; 
    }
    /**
     *   Signs the certificate.
     *   @param key Private key used for signing.
     *   @throws AsnException ASN.1 encoding error.
     *   @throws NoSuchAlgorithmException Signature algorithm not found.
     *   @throws NoSuchProviderException Signature provider not found.
     *   @throws InvalidKeyException Invalid key type or key parameters.
     *   @throws SignatureException Signature engine error.
     */
    public void sign(PrivateKey key) throws
        AsnException,
        NoSuchAlgorithmException, NoSuchProviderException,
        InvalidKeyException, SignatureException
    {
        sign(key, null);
    }
    public void sign(PrivateKey key, String sigProvider) throws
        AsnException,
        NoSuchAlgorithmException, NoSuchProviderException,
        InvalidKeyException, SignatureException
    {
        // The algorithm is chosen in this order: the current one, then one already on mySigned,
        // then one derived from the key and the subject public key info.
        if(myAlgId == null) {
            if(mySigned == null) mySigned = new X509Signed();
            myAlgId = mySigned.getAlgorithm();
            if(myAlgId == null)
                myAlgId = X509Signed.getSignAlgorithmId(key, myPublicKey);
        }
        // The TBS is encoded after the algorithm is chosen, so the signed bytes carry that
        // algorithm.
        encodeTbsCertificate();

        mySigned.sign(key, sigProvider);
    }
    public String toString()
    {
        StringBuilder sb = new StringBuilder(1000);

        if(null != myVersion) {
            sb.append("Version: V");
            // The version is printed 1-based: a stored 2 prints V3.
            sb.append(getVersion() + 1);
            sb.append('\n');
        }

        sb.append("SerialNumber: ");
        BigInteger snr = getSerialNumber();
        if(snr != null) {
            sb.append("0x").append(snr.toString(16));
            // The decimal form is added only for small serial numbers, for example 0xff (255).
            if(snr.bitLength() < 32)
                sb.append(" (").append(snr).append(")");
        }
        sb.append("\nAlgorithmId: ");
        sb.append(myAlgId);
        sb.append("\nIssuer: ");
        sb.append(myIssuer);
        sb.append("\nSubject: ");
        sb.append(mySubject);
        sb.append("\nValid: ");
        sb.append(myValid);
        sb.append("\nPublicKey: ");
        sb.append(myPublicKey);

        if(null != myIssuerUI) {
            sb.append("\nIssuerUI: ");
            sb.append(myIssuerUI);
        }
        if(null != mySubjectUI) {
            sb.append("\nSubjectUI: ");
            sb.append(mySubjectUI);
        }

        if(null != myExtensions) {
            sb.append(myExtensions.toString());
        }
        sb.append("\n");

        return new String(sb);
    }
    /**
     *   Verifies the certificate signature.
     *   @param key The key used for verification.
     *   @throws CertificateException Encoding error.
     *   @throws NoSuchAlgorithmException Signature algorithm not found.
     *   @throws NoSuchProviderException Signature provider not found.
     *   @throws InvalidKeyException Invalid key type or key parameters.
     *   @throws SignatureException Signature engine error.
     */
    public void verify(PublicKey key) throws CertificateException,
                NoSuchAlgorithmException, NoSuchProviderException,
                               InvalidKeyException, SignatureException
    {
        mySigned.verify(key, null);
    }
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
                NoSuchAlgorithmException, NoSuchProviderException,
                               InvalidKeyException, SignatureException
    {
        mySigned.verify(key, sigProvider);
    }
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        try {
            out.write(getEncoded());
        }
        catch(CertificateEncodingException e) {
            throw new IOException("ASN.1 " + e.getMessage());
        }
    }

    /**
     * Returns the inner extension value for any X509Certificate. For other implementations, the
     * standard result is unwrapped one level so that both paths return the same form.
     */
    public static byte[] getExtensionValue(X509Certificate cert, String oid)
    {
        if(cert instanceof X509CertificateImpl)
            return ((X509CertificateImpl)cert).getExtensionInnerValue(oid);

        byte[] value = cert.getExtensionValue(oid);
        if(value != null) {
            try {
                DerDecode decoder = new DerDecode(value);
                return decoder.getValue(4);
            }
            catch(AsnException e) {
                // An undecodable value is reported as absent.
                return null;
            }
        }
        return null;
    }
}
