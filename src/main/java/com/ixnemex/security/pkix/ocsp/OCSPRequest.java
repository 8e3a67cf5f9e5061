/*
 * Models an OCSP request: a TBSRequest holding the version, requestor name, single requests and
 * extensions, plus an optional signature block carrying the algorithm, signature bits and
 * certificates. Most accessors delegate straight to the TBSRequest. Signing and verifying both run
 * over the DER bytes of the TBSRequest at the moment of the call, so every change to the request
 * body must happen before sign. getSigner finds the signer's certificate by matching the requestor
 * name against the certificates attached to the signature.
 */
package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.store.CertStore;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.GeneralName;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509Signed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
Represents an OCSPRequest message.

<pre>
OCSPRequest ::= SEQUENCE {
	tbsRequest	TBSRequest,
	optionalSignature [0] EXPLICIT Signature
}

where

TBSRequest ::= SEQUENCE {
	version	[0] EXPLICIT	Version DEFAULT v1,
	requestorName[1] EXPLICIT	GeneralName OPTIONAL,
	requestList	RequestList,
	requestExtensions [2] EXPLICIT	Extensions OPTIONAL
}

RequestList ::= SEQUENCE OF SingleRequest

SingleRequest ::= SEQUENCE {
	reqCert		CertID,
	singleRequestExtensions	[0] EXPLICIT Extensions OPTIONAL
}

CertID ::= SEQUENCE {
	hashAlgorithm	AlgorithmIdentifier,
	issuerNameHash	OCTET STRING,	-- Hash of Issuer's DN
	issuerKeyHash	OCTET STRING,	-- Hash of Issuers public key
	serialNumber	INTEGER }

Signature ::= SEQUENCE {
	signatureAlgorithm	AlgorithmIdentifier,
	signature	BIT STRING,
	certs		[0] EXPLICIT SEQUENCE OF Certificate }

Version ::= INTEGER  {  v1(0) }
</pre>
*/

public class OCSPRequest extends AsnObject {

    /**
     * Created empty by the default constructor and replaced by a freshly decoded one in
     * decodeInner.
     */
    TBSRequest myTbs;
    /**
     * Null means the request is unsigned; adding certificates, choosing an algorithm or signing
     * creates it lazily.
     */
    protected Signature mySignature;
    /**
     * Keeps the java.security.Signature engine from the most recent sign or verify call.
     */
    protected java.security.Signature mySigner;

    static {
        // Constructing OCSP forces its static initializer, registering the OCSP OIDs before any
        // request is decoded.
        new OCSP();
    }

    public OCSPRequest() {
        super(Asn.theTagSequence);
        myTbs = new TBSRequest();
    }

    public OCSPRequest(DerDecode decoder) throws AsnException {
        this();
        decode(decoder);
    }
    /**
     * Both addCert overloads ignore null and create the signature block if needed, so certificates
     * can be attached before sign is called.
     */
    public void addCert(X509Certificate[] c) {
        if(c != null) {
            if(mySignature == null) {
                mySignature = new Signature();
            }
            mySignature.addCert(c);
        }
    }
    public void addCert(X509Certificate c) {
        if(c != null) {
            if(mySignature == null) {
                mySignature = new Signature();
            }
            mySignature.addCert(c);
        }
    }
    public void addExtension(Extension e)
                 throws CertificateException {
        myTbs.addExtension(e);
    }
    public void addRequest(SingleRequest r) {
        myTbs.addRequest(r);
    }
    /**
     * The signature is read only when its explicit tag follows the TBSRequest. A signed request
     * without a requestorName is rejected, so decoded signed requests always carry the name that
     * getSigner reads.
     */
    public void decodeInner(DerDecode d) throws AsnException {
        myTbs = new TBSRequest(d);
        if(d.isTag(0x50000000)) {   // Optional.
            mySignature = new Signature();
            mySignature.decodeExplicit(d, 0x50000000);
            if(myTbs.getRequestorName() == null) {
                throw new AsnException("signature requires requestorName");
            }
        }
    }
    /**
     * The TBSRequest is written before the optional signature, matching the field order of the
     * SEQUENCE.
     */
    public int encodeInner(DerEncode e) throws AsnException {
        int l = 0;
        if(myTbs == null) {
            throw new AsnException("No to-be-signed!");
        }
        l += myTbs.encode(e);
        if(mySignature != null) {
            l += mySignature.encodeExplicit(e, 0x50000000);
        }
        return l;
    }
    public Enumeration extensions() {
        return myTbs.extensions();
    }
    public X509CertificateImpl[] getCertificateChain() {
        return (mySignature != null) ? mySignature.getCerts() : null;
    }
    protected CertStore getChainStore()  {
       X509Certificate[] chain = getCertificateChain();
       return getChainStore(chain);
    }
    /**
     * Builds an in-memory store from the chain, keyed by each certificate's issuer DN string. A
     * null chain makes chain.length throw before the try, while any failure while loading or
     * adding entries returns null instead of a store.
     */
    static CertStore getChainStore(X509Certificate[] chain)  {
       int len = chain.length;
       CertStore chainStore = new CertStore();
        try {
           chainStore.load(null,null);
              for(int i = 0; i < len; i++)  {
              chainStore.setCertificateEntry(
                 chain[i].getIssuerDN().toString(),
                 chain[i]);
              }
        } catch(Exception e)  {
              return null;
        }
       return chainStore;
    }
    public byte[] getNonce() {
        return myTbs.getNonce();
    }
    public GeneralName getRequestorName() {
        return myTbs.getRequestorName();
    }
    public SingleRequest[] getRequests() {
        return myTbs.getRequests();
    }
    /**
     * Returns null for an unsigned request, for a requestor that is not a directory name, or when
     * no certificate in the chain matches the name. The requestor name must be set whenever a
     * signature exists, because it is read outside the try block.
     */
    public X509Certificate getSigner()  {
        if(mySignature == null) {
            return null;
        }
        // Only a directoryName (4) requestor can be matched against the chain.
        if(getRequestorName().getType() != GeneralName.theDirectoryName) {
            return null;
        }
        Name reqName = (Name) getRequestorName().getValueObject();
        try {
            // Look up the requestor's certificate in a store built from the chain.
            Enumeration<X509Certificate> e = getChainStore().getCertificates(reqName);
            return (e.hasMoreElements()) ? e.nextElement() : null;
        } catch(NullPointerException x) {
            return null;
        }
    }
    public int getVersion() {
        return myTbs.getVersion();
    }
    public boolean hasSignature() {
        return mySignature != null;
    }
    /**
     * Signs the current DER encoding of the TBSRequest, so anything changed afterwards is not
     * covered by the signature.
     */
    public void sign(PrivateKey key)
        throws InvalidKeyException, NoSuchAlgorithmException,
               NoSuchProviderException, SignatureException, AsnException {
        sign(key, myTbs.toByteArray());
    }

    public void sign(PrivateKey key, String provider)
        throws InvalidKeyException, NoSuchAlgorithmException,
               NoSuchProviderException, SignatureException, AsnException {
        sign(key, myTbs.toByteArray(), provider);
    }

    public boolean verify(PublicKey key)
        throws InvalidKeyException, SignatureException,
               NoSuchProviderException, NoSuchAlgorithmException,
               AsnException {
        return verify(key, myTbs.toByteArray());
    }
    public Enumeration requests() {
        return myTbs.requests();
    }
    public void setNonce(byte[] n) {
        myTbs.setNonce(n);
    }
    public void setRequestorName(GeneralName g) {
        myTbs.setRequestorName(g);
    }
    public void setSignatureAlgorithm(AlgorithmId algId) {
        if(mySignature == null) {
            mySignature = new Signature();
        }
        mySignature.setSignatureAlgorithm(algId);
    }
    public void setVersion(int v) {
        myTbs.setVersion(v);
    }

    protected void sign(PrivateKey key, byte[] tbs)
        throws AsnException, NoSuchAlgorithmException,
               NoSuchProviderException, InvalidKeyException,
               SignatureException {
        sign(key, tbs, null);
    }

    /**
     * A null key returns without signing or creating a signature block. If no algorithm was set,
     * one is derived from the key and stored so the encoded signature names it; the provider
     * string is passed through to X509Signed.getSignInstance.
     */
    protected void sign(PrivateKey key, byte[] tbs, String provider)
        throws AsnException, NoSuchAlgorithmException,
               NoSuchProviderException, InvalidKeyException,
               SignatureException {
        if(key == null) {
            return;
        }
        if(mySignature == null) {
            mySignature = new Signature();
        }
        AlgorithmId algId = mySignature.getSignatureAlgorithm();
        if(algId == null) {
            algId = X509Signed.getSignAlgorithmId(key);
            mySignature.setSignatureAlgorithm(algId);
        }
        mySigner = X509Signed.getSignInstance(algId, key, provider);
        mySigner.initSign(key);
        mySigner.update(tbs);
        byte[] signed = mySigner.sign();
        mySignature.setSignature(new AsnBitString(signed));
    }

    protected boolean verify(PublicKey k, byte[] tbs)
        throws AsnException, InvalidKeyException, SignatureException,
               NoSuchProviderException, NoSuchAlgorithmException {
        return verify(k, tbs, null);
    }

    /**
     * Returns false rather than throwing when there is no signature or no key. The algorithm is
     * taken from the signature block, and the check runs over the given TBS bytes, which the
     * public verify supplies by re-encoding the current TBSRequest.
     */
    protected boolean verify(PublicKey key, byte[] tbs, String provider)
        throws AsnException, InvalidKeyException, SignatureException,
               NoSuchProviderException, NoSuchAlgorithmException {
        if(mySignature == null) {
            return false;
        }
        if(key == null) {
            return false;
        }
        AlgorithmId algId = mySignature.getSignatureAlgorithm();
        mySigner = X509Signed.getVerifyInstance(algId, key, provider);
        mySigner.initVerify(key);
        mySigner.update(tbs);
        return mySigner.verify(mySignature.getSignatureAsBytes());
    }

    @Override
    public String toString() {
    StringBuilder sb = new StringBuilder();
        if(myTbs != null) {
            sb.append("tbsRequest: ").append(myTbs);
        }
        if(mySignature != null) {
            sb.append(mySignature);
        }
        return sb.toString();
    }

}
