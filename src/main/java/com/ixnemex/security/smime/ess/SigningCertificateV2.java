/*
 * Has the same layout as SigningCertificate but holds ESSCertIDv2s, whose IDs can be computed with
 * a chosen hash algorithm: a required ID list, then optional certificate policies, inside a
 * SEQUENCE. It is built by DER decoding, from both parts, from a Certificates set with or without
 * an explicit AlgorithmId, or piece by piece through add methods that create each list on first
 * use. decodeInner reads and encodeInner writes the ID list first and the policies second, so the
 * two stay in step.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.pkcs7.Certificates;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.CertificatePolicies;
import com.ixnemex.security.x509.PolicyInformation;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class SigningCertificateV2 extends AsnObject
{
    private CertificatePolicies policyInformation;
    /**
     * The field shares its name with its type, so the bare name ESSCertIDv2s means this field
     * wherever a value is expected, and the type after new.
     */
    private ESSCertIDv2s ESSCertIDv2s;

    public SigningCertificateV2()
    {
        // SEQUENCE tag
        super(Asn.theTagSequence);
    }
    
    public SigningCertificateV2(DerDecode decoder) throws AsnException
    {
        this();
        // Decoding depends on the tag set by this(), so the chained call must stay first.
        decode(decoder);
    }

    public SigningCertificateV2(ESSCertIDv2s essCertIDs,
                                           CertificatePolicies policyInformation)
    {
        this();
        this.ESSCertIDv2s=essCertIDs;
        this.policyInformation=policyInformation;
    }

    /**
     * Computes each certificate's ID with the given hash algorithm; NoSuchAlgorithmException is
     * declared for the case where building the IDs fails on that algorithm. Policies stay null.
     */
    public SigningCertificateV2(Certificates certificates, AlgorithmId certIDHashAlgorithm)
            throws CertificateException, AsnException, NoSuchAlgorithmException
    {
        this();
        this.ESSCertIDv2s=new ESSCertIDv2s(certificates, certIDHashAlgorithm);
    }

    public SigningCertificateV2(Certificates certificates)
            throws CertificateException, AsnException, NoSuchAlgorithmException
    {
        this();
        // Leaves the choice of hash algorithm to ESSCertIDv2s, and policies stay null.
        this.ESSCertIDv2s=new ESSCertIDv2s(certificates);
    }
    
    public void setPolicyInformation(CertificatePolicies policyInformation){
        this.policyInformation = policyInformation;
    }

    public void addPolicyInformation(PolicyInformation policyInformation)
    {
        if(this.policyInformation == null){
            this.policyInformation = new CertificatePolicies();
        }
        this.policyInformation.addElement(policyInformation);
    }

    public CertificatePolicies getPolicyInformation()
    {
        return this.policyInformation;
    }

    public void addESSCertIDv2(ESSCertIDv2 ESSCertIDv2)throws CertificateException
    {
        // Creates an empty ID list the first time an ID is added.
        if(ESSCertIDv2s == null){
            ESSCertIDv2s = new ESSCertIDv2s();
        }
        ESSCertIDv2s.addElement(ESSCertIDv2);
    }

    public void setESSCertIDv2s(ESSCertIDv2s ESSCertIDv2s){
        this.ESSCertIDv2s = ESSCertIDv2s;
    }

    public ESSCertIDv2s getESSCertIDv2s()
    {
        return this.ESSCertIDv2s;
    }

    public void decodeInner(DerDecode decoder) throws AsnException
    {
        this.ESSCertIDv2s = new ESSCertIDv2s(decoder);
        // Only a following SEQUENCE is taken as the optional policy list; if there is none, the
        // field is left unchanged.
        if (decoder.isTag(Asn.theTagSequence)){
            this.policyInformation = new CertificatePolicies(decoder.getEncoded());
        }
    }

    public int encodeInner(DerEncode encoder) throws AsnException
    {
        // Adds up the byte counts of the two encodes; omitted policies contribute zero.
        int l = 0;
        l += ESSCertIDv2s.encode(encoder);
        if (null != policyInformation){
            l += policyInformation.encode(encoder);
        }
        return(l);
    }

    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("Signing Certificate:");
        // This local array hides the field of the same name for the rest of the method, so the
        // loop indexes the elements and not the container.
        AsnArrayElem ESSCertIDv2s[] = this.ESSCertIDv2s.getElements();
        for (int i = 0; i < ESSCertIDv2s.length; i++){
            stringbuffer.append("certID[" + i + "]: "+ESSCertIDv2s[i].toString()+", ");
        }
        if(policyInformation != null){
            AsnArrayElem[] policy = policyInformation.getElements();
            for(int j = 0; j < policy.length; j++){
                stringbuffer.append("policy[" + j + "]: "+policy[j].toString()+", ");
            }
        }
        stringbuffer.append("\n");
        return(stringbuffer.toString());
    }
}
