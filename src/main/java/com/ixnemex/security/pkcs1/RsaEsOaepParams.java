package com.ixnemex.security.pkcs1;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnDataParsing;
import com.ixnemex.security.util.AsnDataReader;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.util.TypeIdentifier;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.AlgorithmParameter;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * ASN.1 definition: <br>
 * 	RSAES-OAEP-params ::= SEQUENCE {<br>
 * &nbsp;&nbsp;hashAlgorithm	  [0]  DigestAlgorithmid DEFAULT sha1,<br>
 * &nbsp;&nbsp;maskGenAlgorithm   [1]  MaskGenerationAlgorithmid DEFAULT Mgf1WithSHA1, <br>
 * &nbsp;&nbsp;pSourceAlgorithm   [2]  PSourceAlgorithmid DEFAULT pSpecifiedEmpty }<br>
 */
public class RsaEsOaepParams extends AsnObject
								  implements AlgorithmParameter,
          											AsnDataParsing {

    protected AlgorithmId hashAlgorithm;
    protected AlgorithmId maskGenAlgorithm;
    protected AlgorithmId pSourceAlgorithm;

    /**
     * The pSpecified identifier, whose parameter syntax is EncodingParameters.
     */
    public final static AsnObjectIdentifier theIdpSpecified =
        new AsnObjectIdentifier("1.2.840.113549.1.1.9", "pSpecified",
                                new TypeIdentifier(
                                    EncodingParameters.class));
    /**
     * The pSpecified source with an empty value, which is the DEFAULT pSource. encodeInner omits
     * anything equal to it.
     */
    public final static AlgorithmId thepSpecifiedEmptyIdentifier =
        new AlgorithmId(theIdpSpecified, new EncodingParameters());
    private final static PSource thePSpecified =
        new PSource.PSpecified(new byte[0]);

    static {
        // Registers pSpecified so that Oid lookups resolve it and decode its parameters as
        // EncodingParameters.
        Oid.addOid(theIdpSpecified);
    }

    /**
     * create an empty ASN.1 RSAES-OAEP-params type.
     */
    public RsaEsOaepParams() {
        super(Asn.theTagSequence);
    }

    /**
     * create an ASN.1 RSAES-OAEP-params type from the parameters.
     *
     * @param hash     the identifier of the hash Algorithm
     * @param mgf      the identifier of the mask generator algorithm
     * @param pSrcAlgo the identifier of the PSource algorithm
     */
    public RsaEsOaepParams(AlgorithmId hash, AlgorithmId mgf,
                           AlgorithmId pSrcAlgo) {
        super(Asn.theTagSequence);
        setHashAlgorithm(hash);
        setMaskGenAlgorithm(mgf);
        setPSourceAlgorithm(pSrcAlgo);
    }

    /**
     * create RsaEsOaepParams from a DER encoded binary representation.
     */
    public RsaEsOaepParams(DerDecode decoder) throws AsnException {
        super(Asn.theTagSequence);
        decode(decoder);
    }

    /**
     * decode the ASN.1 RSAES-OAEP-params.
     *
     * @param decoder contains the ASN.1 encoding.
     *
     * @throws AsnException an ASN.1 Error occured decoding the data.
     */
    public void decodeInner(DerDecode decoder) throws AsnException {
        // All three fields are optional and explicitly tagged [0], [1] and [2], and they must
        // appear in that order. An absent field stays null, and its getter returns the default.
        if (decoder.isTag(1342177280)) {
            // this tests if we are the explicit parameter
            hashAlgorithm = new AlgorithmId();
            hashAlgorithm.decodeExplicit(decoder, 1342177280);
        }
        if (decoder.isTag(1342177281)) {
            maskGenAlgorithm = new AlgorithmId();
            maskGenAlgorithm.decodeExplicit(decoder, 1342177281);
        }
        if (decoder.isTag(1342177282)) {
            pSourceAlgorithm = new AlgorithmId();
            pSourceAlgorithm.decodeExplicit(decoder, 1342177282);
        }
    }

    /**
     * get the ASN.1 encoding.
     *
     * @param encoder to receive the encoded.
     *
     * @return the number of bytes in the encoding.
     *
     * @throws AsnException an ASN.1 Error occured encoding the data.
     */
    public int encodeInner(DerEncode encoder) throws AsnException {
        int s = 0;

        // the default hashAlgorithm is not encoded.
        if (hashAlgorithm != null && !hashAlgorithm.equals(
            AlgorithmId.theSha1)) {
            s += hashAlgorithm.encodeExplicit(encoder,
                                              1342177280);
        }
        // the default maskGenAlgorithm is not encoded.
        if (maskGenAlgorithm != null &&
            !maskGenAlgorithm.equals(
                AlgorithmId.theMgf1SHA1)) {
            s += maskGenAlgorithm.encodeExplicit(encoder,
                                                 1342177281);
        }
        // the default pSourceAlgorithm is not encoded.
        if (pSourceAlgorithm != null &&
            !pSourceAlgorithm.equals(thepSpecifiedEmptyIdentifier)) {
            s += pSourceAlgorithm.encodeExplicit(encoder,
                                                 1342177282);
        }
        return s;
    }

    /**
     * test for equivalence.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RsaEsOaepParams)) {
            return false;
        }
        RsaEsOaepParams oParams = (RsaEsOaepParams) o;
        // Comparison goes through the getters, so an unset field equals an explicitly set default.
        if (!getHashAlgorithm().equals(oParams.getHashAlgorithm())) {
            return false;
        }
        if (!getMaskGenAlgorithm().equals(oParams.getMaskGenAlgorithm())) {
            return false;
        }
        if (!getPSourceAlgorithm().equals(oParams.getPSourceAlgorithm())) {
            return false;
        }
        return true;
    }

    /**
     * return parameter as a neutral 'identity'.
     */
    public String getIdentity(AsnObjectIdentifier oid) {
        StringBuilder sIdentity = new StringBuilder();
        if (oid != null) {
            sIdentity.append(oid.getName());
            sIdentity.append(";");
        }
        sIdentity.append("{").append(getHashAlgorithm().getIdentity());
        sIdentity.append(':').append(getMaskGenAlgorithm().getIdentity());
        sIdentity.append(':').append(getPSourceAlgorithm().getIdentity());
        sIdentity.append('}');
        return sIdentity.toString();
    }

    /**
     * calculate the hashCode.
     */
    public int hashCode() {
        // Uses the getters so that the hash agrees with equals. Adding 1 keeps a zero factor from
        // collapsing the product: codes 0, 5 and 7 give 1*6*8 = 48 rather than 0.
        return (getHashAlgorithm().hashCode() + 1) *
               (getMaskGenAlgorithm().hashCode() + 1) *
               (getPSourceAlgorithm().hashCode() + 1);
    }

    /**
     * parse the data using any specified format as a key transport
     * parameters.
     *
     * @throws AsnException
     */
    public void parse(AsnDataReader data) throws AsnException {
        // With no input, all fields stay null and the defaults apply.
        if (!data.hasMore()) {
            return;
        }
        boolean isConstructed = data.isConstructedStart();
        if (isConstructed) {
            data.readConstructedStart();
        }
        if (data.hasData()) {
            hashAlgorithm = new AlgorithmId();
            hashAlgorithm.parse(data);
            // A lone hash also sets MGF1 with that same hash as the mask generator, unless a
            // second token overrides it.
            maskGenAlgorithm = new AlgorithmId(Oid.theMgf1, hashAlgorithm);
        }
        if (data.hasData()) {
            // The mask generator is created with the hash already set as its parameter before its
            // own token is parsed.
            maskGenAlgorithm = new AlgorithmId(null, hashAlgorithm);
            maskGenAlgorithm.parse(data);
        }
        if (data.hasData()) {
            pSourceAlgorithm = new AlgorithmId();
            pSourceAlgorithm.parse(data);
            // A pSpecified source without a value is given an empty one. It then equals the
            // default identifier and is not encoded.
            if (theIdpSpecified.equals(pSourceAlgorithm.getOid()) &&
                pSourceAlgorithm.getParameter() == null) {
                pSourceAlgorithm.setParameter(new EncodingParameters());
            }

        }
        if (isConstructed) {
            data.readConstructedEnd();
        }
    }

    /**
     * return an OaepParameterSpec using the current parameter settings.
     */
    public OAEPParameterSpec getOaepParameterSpec() {
        // The mask generator's parameter must be an AlgorithmId naming the MGF1 hash, otherwise
        // the cast fails.
        AlgorithmId mgf = getMaskGenAlgorithm();
        OAEPParameterSpec spec =
            new OAEPParameterSpec(
                getHashAlgorithm().getOid().getName(),
                mgf.getOid().getName(),
                new MGF1ParameterSpec(
                    ((AlgorithmId) mgf.getParameter()).getOid().getName()),
                (pSourceAlgorithm != null &&
                 !pSourceAlgorithm.equals(thepSpecifiedEmptyIdentifier)
                 ? new PSource.PSpecified(pSourceAlgorithm.getParameter().getValue())
                 : thePSpecified));
        return spec;
    }

    /**
     * get the hashAlgorithm identifier
     */
    public AlgorithmId getHashAlgorithm() {
        return hashAlgorithm != null ? hashAlgorithm : AlgorithmId.theSha1;
    }

    /**
     * set the hashAlgorithm identifier.
     */
    public void setHashAlgorithm(AlgorithmId algorithm) {
        hashAlgorithm = algorithm;
    }

    /**
     * get the maskGenAlgorithm identifier.
     */
    public AlgorithmId getMaskGenAlgorithm() {
        return maskGenAlgorithm != null
               ? maskGenAlgorithm
               : AlgorithmId.theMgf1SHA1;
    }

    /**
     * set the maskGenAlgorithm identifier.
     */
    public void setMaskGenAlgorithm(AlgorithmId algorithm) {
        maskGenAlgorithm = algorithm;
    }

    /**
     * get the pSourceAlgorithm identifier.
     */
    public AlgorithmId getPSourceAlgorithm() {
        return pSourceAlgorithm != null
               ? pSourceAlgorithm : thepSpecifiedEmptyIdentifier;
    }

    /**
     * set the pSourceAlgorithm identifier.
     */
    public void setPSourceAlgorithm(AlgorithmId algorithm) {
        pSourceAlgorithm = algorithm;
    }

    /**
     * verify that the Algorithm identifier and parameters support the
     * specified algorithm. Actual implementations may also support the
     * identifier used as a key algorithm, however as parameters MUST have
     * exactly the same structure.
     *
     * @param oid the single valued identifier
     * @param algId the supportting identifier
     * @return if the parameter matches the structure.
     */
    public boolean verifyParameters(AsnObjectIdentifier oid,
                                    AlgorithmId algId) {
        // Parameters checked against any identifier other than RSAES-OAEP are accepted unchanged.
        if (!Oid.theRsaEsOaep.equals(oid)) {
            // we only deal with [RSA]ES-OAEP
            return true;
        }
        if (!Oid.theRsaEsOaep.equals(algId.getOid())) {
            return false;
        }
        // For RSAES-OAEP, the candidate must carry parameters equal to these, with defaults
        // applied on both sides.
        return equals(algId.getParameter());
    }

    /**
     * text description of this parameters.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        if (hashAlgorithm != null) {
            sb.append(hashAlgorithm);
        }
        sb.append(',');
        if (maskGenAlgorithm != null) {
            // When the mask generator uses the same hash, only its identifier is printed, to avoid
            // repeating the hash.
            if (hashAlgorithm != null &&
                hashAlgorithm.equals(maskGenAlgorithm.getParameter())) {
                sb.append(maskGenAlgorithm.getOid());
            } else {
                sb.append('{').append(maskGenAlgorithm).append('}');
            }
        }
        if (pSourceAlgorithm != null) {
            sb.append(',').append(pSourceAlgorithm);
        }
        sb.append('}');
        return sb.toString();
    }

}
