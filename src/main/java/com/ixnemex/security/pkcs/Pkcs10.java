/*
 * Holds a PKCS#10 certification request and converts it to and from DER. Decoding reads the outer
 * signed structure into mySigned, then parses the to-be-signed bytes it carries into version,
 * subject, public key and optional attributes. The setters mark myIsChanged, and encodeTbsPkcs10
 * rebuilds the to-be-signed bytes only when that flag is set. An unmodified decoded request is
 * therefore written back with its original bytes. Signing picks an algorithm if none is set,
 * refreshes those bytes and signs them; verify checks the signature against the request's own
 * public key.
 */
package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Base64;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attribute;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.X509ExtensionImpl;
import com.ixnemex.security.x509.X509Signed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import se.jalrelin.security.cv.pkcs10.CvcPkcs10Util;

/** This class is used to handle a PKCS#10 Certification Request
 A Certification Request consists of:
 CertificationRequestInfo ::= SEQUENCE
 Version
 Subject:Name,
 PublicKeyInfo,
 CONTEXT[0] CONSTRUCTED{ Attributes}
 signatureAlgorithm AlgorithmIdentifier
 signature BIT STRING
 */
public class Pkcs10 extends AsnObject {
    protected AsnEnumInteger myVersion; // v1
    protected Name mySubject;
    protected PublicKeyInfo myPublicKey;
    protected Attributes myAttributes;   // Includes myExtensions
    /**
     * Cache for getExtensions; setAttributes clears it so the new attributes are parsed on the
     * next call.
     */
    protected X509ExtensionImpl myExtensions;

    /**
     * Every setter sets this and encodeTbsPkcs10 clears it; decoding leaves it unset, so decoded
     * to-be-signed bytes are kept.
     */
    protected boolean myIsChanged;
    /**
     * Signed wrapper holding the to-be-signed bytes, signature algorithm and signature; encode
     * writes from this object, not from the fields.
     */
    protected X509Signed mySigned;
    /**
     * Fallback OID that getExtensions consults when there is no Pkcs9.theExtensionRequest
     * attribute.
     */
    protected static final AsnObjectIdentifier theMicrosoftCertificateExtensons = new AsnObjectIdentifier(
            "1.3.6.1.4.1.311.2.1.14", "CertificateExtensons");

    public Pkcs10() {
        super(Asn.theTagSequence);
    }

    /**
     * Only this constructor calls endOfObject on its decoder after decoding.
     */
    public Pkcs10(byte[] ba) throws AsnException {
        super(Asn.theTagSequence);
        DerDecode der = new DerDecode(ba);
        decode(der);
        der.endOfObject();
    }

    public Pkcs10(DerDecode der) throws AsnException {
        super(Asn.theTagSequence);
        decode(der);
    }

    public Pkcs10(InputStream is) throws AsnException {
        super(Asn.theTagSequence);
        DerDecode der = new DerDecode(is);
        decode(der);
    }

    @Override
    public void decode(DerDecode der) throws AsnException {
        // The to-be-signed part is parsed again with a fresh decoder, so the fields come from
        // exactly the bytes the signature covers.
        mySigned = new X509Signed(der);

        der = new DerDecode();
        der.setInput(mySigned.getTbs());
        der.getConstructed(Asn.theTagSequence);

        decodeInner(der);
        der.endOfConstructed();
    }

    /** Read the ASN.1 object. */
    @Override
    public void decodeInner(DerDecode der) throws AsnException {
        myVersion = new AsnEnumInteger(der);
        mySubject = new Name(der);
        myPublicKey = new PublicKeyInfo(der);

        // Attributes are optional on input and are read only when the next tag matches the
        // attributes tag; otherwise myAttributes is left untouched.
        if (der.isTag(1342177280)) {
            myAttributes = new Attributes();
            myAttributes.decodeEx(der, 1342177280);
        }
    }

    /** Write PKCS#10 object to output DER encoder. */
    @Override
    public int encode(DerEncode der) throws AsnException {
        // Refresh first so pending setter changes reach the wrapper; with nothing changed, the
        // stored bytes are written unchanged.
        encodeTbsPkcs10();

        return mySigned.encode(der);
    }

    /** Write PKCS#10 object to output DER encoder. */
    @Override
    public int encodeInner(DerEncode der) throws AsnException {
        // Missing version defaults to 0 and missing attributes to an empty set, so the attributes
        // block is always written. Subject and public key have no null check and must be set
        // first.
        if (null == myVersion)
            myVersion = new AsnEnumInteger(0);
        if (null == myAttributes)
            myAttributes = new Attributes();

        int l = myVersion.encode(der);
        l += mySubject.encode(der);
        l += myPublicKey.encode(der);
        l += myAttributes.encodeEx(der, 1342177280);

        return l;
    }

    /**
     * Encodes the fields into a buffer, stores the result as the wrapper's to-be-signed SEQUENCE
     * (creating the wrapper if needed), then clears the flag. Repeated calls do nothing until a
     * setter runs again.
     */
    protected void encodeTbsPkcs10() throws AsnException {
        if (! myIsChanged)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DerEncode der = new DerEncode(baos);
        encodeInner(der);

        if (null == mySigned)
            mySigned = new X509Signed();

        mySigned.setTbs(new AsnAny(Asn.theTagSequence, baos.toByteArray()));

        myIsChanged = false;
    }

    /** Get the signature algorithm. */
    public AlgorithmId getAlgorithmId() {
        return (null != mySigned) ? mySigned.getAlgorithm() : null;
    }

    /** Get an attribute. */
    public Attribute getAttribute(AsnObjectIdentifier oid) {
        return myAttributes != null ? myAttributes.findAttribute(oid) :null;
    }

    /** Get the attributes. */
    public Attributes getAttributes() {
        // An empty attribute set is reported as null, just like absent attributes.
        return ((null != myAttributes) && (0 != myAttributes.size())) ? myAttributes : null;
    }

    /**
     * Tries the extension request attribute, then the fallback OID. A single value already typed
     * X509ExtensionImpl is returned without caching; any other non-null value is DER-decoded and
     * cached. Returns null when neither attribute exists.
     */
    public X509ExtensionImpl getExtensions() throws AsnException {
        if (myExtensions == null) {
            Attribute attr = getAttribute(Pkcs9.theExtensionRequest);
            if (attr == null)
                attr = getAttribute(theMicrosoftCertificateExtensons);
            if (attr != null) {
                AsnObject obj = attr.getSingleValue();
                if (obj instanceof X509ExtensionImpl) {
                    return (X509ExtensionImpl)obj;
                } else if (obj != null) {
                    myExtensions = new X509ExtensionImpl(new DerDecode(obj));
                }
            }
        }
        return myExtensions;
    }

    /** Get the PublicKey */
    public PublicKey getPublicKey() {
        if (null == myPublicKey)
            return null;

        // If getKeyInstance returns myPublicKey itself rather than a separate key, the info goes
        // through CvcPkcs10Util.verifyCvcEcPublicKey and that result is returned.
        PublicKey pubKey = myPublicKey.getKeyInstance();

        // check for cvc
        if (pubKey == myPublicKey) {
            pubKey = CvcPkcs10Util.verifyCvcEcPublicKey(myPublicKey);
        }

        return pubKey;
    }

    public PublicKeyInfo getPublicKeyInfo() {
        return myPublicKey;
    }

    public byte[] getSignedData() throws AsnException {
        return toByteArray();
    }

    /** Get signature */
    public byte[] getSignature() {
        return mySigned != null ? mySigned.getSignature() : null;
    }

    /** Get the subject of the PKCS10. */
    public Name getSubject() {
        return mySubject;
    }

    /**
     * Brings the to-be-signed bytes up to date first, so the result matches what sign would sign.
     */
    public byte[] getTBSCertificateRequest() throws AsnException {
        encodeTbsPkcs10();

        return mySigned.getTbs().getEncoded();
    }

    /** Get the version of the PKCS10 object. */
    public int getVersion() {
        return (null != myVersion) ? myVersion.getInt() : 0;
    }

    /** Set the signature algorithm. */
    public void setAlgorithmId(AlgorithmId algorithmId) {
        if (null == mySigned)
            mySigned = new X509Signed();

        mySigned.setAlgorithm(algorithmId);

        myIsChanged = true;
    }

    public void setAttributes(Attributes attributes) {
        myAttributes = attributes;
        // Cached extensions came from the old attributes, so they are dropped.
        myExtensions = null;

        myIsChanged = true;
    }

    /** Set the PublicKey. */
    public void setPublicKeyInfo(PublicKeyInfo pki) {
        myPublicKey = pki;

        myIsChanged = true;
    }

    /** Set signature. */
    public void setSignature(byte[] sb) {
        if (null == mySigned)
            mySigned = new X509Signed();

        mySigned.setSignature(sb);

        myIsChanged = true;
    }

    /** Set the Subject. */
    public void setSubject(Name subject) {
        mySubject = subject;

        myIsChanged = true;
    }

    public void sign(PrivateKey key) throws AsnException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException {
        sign(key, null);
    }  // sign

    /**
     * The algorithm is derived from the key and public key info only when unset. The to-be-signed
     * bytes are re-encoded before signing so the signature covers the current fields.
     */
    public void sign(PrivateKey key, String provider) throws AsnException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        if (mySigned == null) {
            mySigned = new X509Signed();
        }

        if (mySigned.getAlgorithm() == null) {
            mySigned.setAlgorithm(X509Signed.getSignAlgorithmId(key, myPublicKey));
        }

        encodeTbsPkcs10();
        mySigned.sign(key, provider);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(100);

        sb.append("Version: ");
        sb.append(getVersion());
        sb.append("\nSubject: ");
        sb.append(mySubject.toString());
        sb.append("\nPublicKey: ");
        sb.append(myPublicKey.toString());

        if (null != myAttributes) {
            sb.append("\nAttributes: ");
            sb.append(myAttributes.toString());
        }

        sb.append("\n");

        return new String(sb);
    }

    /**
     * Base64 of the whole request between BEGIN and END lines, 64 characters per CRLF-ended line.
     * For example, 150 characters give lines of 64, 64 and 22: at i = 128, i + 64 = 192 exceeds
     * 150, so the end is clamped to len.
     */
    public String toStringInPemFormat() throws AsnException {
        byte[] b = toByteArray();
        if (b == null)
            return null;
        String s = new String(Base64.encode(b));
        int len = s.length();
        StringBuffer sb = new StringBuffer(len + 100);

        sb.append("-----BEGIN NEW CERTIFICATE REQUEST-----\r\n");
        for (int i = 0; i < len; i += 64) {
            sb.append(s.substring(i, (i + 64) < len ? i + 64 : len));
            sb.append("\r\n");
        }
        sb.append("-----END NEW CERTIFICATE REQUEST-----\r\n");

        return new String(sb);
    }

    public void verify() throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException {
        // With no signed wrapper the method returns without checking; otherwise the key from
        // getPublicKey is used with a null provider.
        if (null == mySigned)
            return;

        mySigned.verify(getPublicKey(), null);
    }

    public void verify(String provider) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException {
        if (null == mySigned)
            return;

        mySigned.verify(getPublicKey(), provider);
    }

} // Pkcs10
