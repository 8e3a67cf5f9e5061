/*
 * Represents an attribute certificate as an AttributeCertificateInfo body wrapped in an X509Signed
 * envelope that carries the algorithm, the to-be-signed (TBS) bytes and the signature. Decoding
 * parses the envelope first and then decodes the body from the envelope's TBS bytes. Encoding, TBS
 * retrieval and signing each re-encode the body into the envelope before they use it. Verification
 * works on whatever TBS the envelope already holds. The signature algorithm identifier is stored
 * in the body's myAlgId and copied to the envelope on each re-encode.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

public class X509AttributeCertificate extends Certificate
                                    implements AsnArrayElem
{
    /**
     * Envelope holding the TBS, the algorithm and the signature; it is null until decoding,
     * encoding, signing or setSignature creates it.
     */
    protected X509Signed    mySigned;
    protected byte []       myEncoded;
    protected AttributeCertificateInfo myAttributeCertificateInfo;

    private static final String theType = "X.509 AC";

    public AttributeCertificateInfo getAttributeCertificateInfo() { return myAttributeCertificateInfo; }

    /**
     *   Class constructor.
     */
    public X509AttributeCertificate()
    {
        super(theType);
        myAttributeCertificateInfo = new AttributeCertificateInfo();
    }
    /**
     *   Class constructor.
     *   @param value DER encoded value to decode.
     *   @throws AsnException Decoding error occurred.
     */
    public X509AttributeCertificate(byte []value) throws AsnException
    {
        super(theType);
        decode(new DerDecode(value));
    }
    public X509AttributeCertificate(AttributeCertificateInfo attributeCertificateInfo)
    {
        super(theType);
        // The given object is kept by reference, so later changes to it are picked up at the next
        // encode.
        myAttributeCertificateInfo = attributeCertificateInfo;
    }

    /**
     *   Decodes a certificate.
     *   @param decoder decoder to use for decoding.
     *   @throws AsnException Decoding error occurred.
     */
    public void decode(DerDecode decoder) throws AsnException
    {
        mySigned = new X509Signed(decoder);
        decoder.endOfObject();

        // The decoder is re-pointed at the envelope's TBS so that the body is parsed from those
        // bytes rather than from the outer input.
        decoder.setInput(mySigned.getTbs());
        decodeInner(decoder);
    }
    public void decodeInner(DerDecode decoder) throws AsnException
    {
        // A fresh body replaces any earlier one, so no fields carry over from a previous decode.
        myAttributeCertificateInfo = new AttributeCertificateInfo();
        myAttributeCertificateInfo.decode(decoder);
    }
    public int encode(DerEncode output) throws AsnException
    {
        // Rebuilds the TBS and algorithm from the body's current state; a signature set earlier is
        // not recomputed here.
        encodeTbsAC();
        return mySigned.encode(output);
    }
    protected void encodeTbsAC() throws AsnException
    {
        myEncoded = null;
        ByteArrayOutputStream outp = new ByteArrayOutputStream();
        DerEncode encoder = new DerEncode(outp);

        myAttributeCertificateInfo.encode(encoder);

        // Created on demand so that a body built through a constructor can be encoded without any
        // prior decoding.
        if (null == mySigned) mySigned = new X509Signed();
        // Copies the body's algorithm so that the envelope and the TBS name the same algorithm.
        mySigned.setAlgorithm(myAttributeCertificateInfo.myAlgId);
        mySigned.setTbs(new AsnAny(new DerDecode(outp.toByteArray())));
    }
    public void setAlgorithmId(AlgorithmId id)
    { 
        myAttributeCertificateInfo.myAlgId = id; 
    }
    public byte [] getTBSCert() throws AsnException
    {
        encodeTbsAC();
        return mySigned.getTbs().getEncoded();
    }
    public byte [] getEncoded() throws CertificateEncodingException
    {
        try {
            encodeTbsAC();
            return mySigned.toByteArray();
        } catch(AsnException e) {
            // The AsnException is wrapped, with its cause, in the exception type the Certificate
            // API declares.
            throw new CertificateEncodingException(e.getMessage(), e);
        }
    }
    public PublicKey getPublicKey()
    {
        return null;
    }
    public void setSignature(byte[] signature)
    {
        if(null == mySigned) mySigned = new X509Signed();

        mySigned.setSignature(signature);
    }
    public AlgorithmId getAlgorithmId()
    {
       return myAttributeCertificateInfo.myAlgId; 
    }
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
        // An algorithm already in the body wins; failing that, one left in the envelope by
        // decoding is taken; only when both are absent does X509Signed.getSignAlgorithmId choose
        // one from the key.
        if(myAttributeCertificateInfo.myAlgId == null) {
            if(mySigned == null) mySigned = new X509Signed();
            myAttributeCertificateInfo.myAlgId = mySigned.getAlgorithm();
            if(myAttributeCertificateInfo.myAlgId == null)
                myAttributeCertificateInfo.myAlgId = X509Signed.getSignAlgorithmId(key);
        }
        // The re-encode runs after the algorithm is settled, so the signed TBS carries the
        // algorithm the envelope records.
        encodeTbsAC();
        mySigned.sign(key, sigProvider);
    }
    public String toString()
    {
        return myAttributeCertificateInfo.toString();
    }
    public String toInfoString()
    {
        return myAttributeCertificateInfo.toInfoString();
    }
    public void verify(PublicKey key) throws
        CertificateException, NoSuchAlgorithmException,
        NoSuchProviderException, InvalidKeyException, SignatureException
    {
        // Nothing is re-encoded here, so the signature is checked against the TBS last decoded or
        // encoded, not against later edits to the body.
        mySigned.verify(key, null);
    }
    public void verify(PublicKey key, String sigProvider) throws
        CertificateException, NoSuchAlgorithmException,
        NoSuchProviderException, InvalidKeyException, SignatureException
    {
        mySigned.verify(key, sigProvider);
    }
}
