/*
 * Models a signing-certificate attribute as an ASN.1 SEQUENCE that holds a required ESSCertIDs
 * list followed by optional certificate policies. An instance can be filled by decoding DER, by
 * passing both parts, by building the ID list from a Certificates set, or piece by piece through
 * add methods that create each list on first use. decodeInner reads and encodeInner writes the
 * contents inside the SEQUENCE tag set by the no-argument constructor, and both handle the ID list
 * before the policies.
 */
package com.ixnemex.security.smime.ess;

import com.ixnemex.security.pkcs7.Certificates;
import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArrayElem;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.CertificatePolicies;
import com.ixnemex.security.x509.PolicyInformation;

import java.security.cert.CertificateException;

public class SigningCertificate extends AsnObject
{
    private CertificatePolicies policyInformation;
    private ESSCertIDs essCertIDs;

    public SigningCertificate()
    {
        // SEQUENCE tag
        super(Asn.theTagSequence);
    }

    public SigningCertificate(DerDecode decoder) throws AsnException
    {
        this();
        // Chaining through this() first puts the SEQUENCE tag in place before decode runs.
        decode(decoder);
    }

    public SigningCertificate(ESSCertIDs essCertIDs,
                                           CertificatePolicies policyInformation)
    {
        this();
        this.essCertIDs=essCertIDs;
        this.policyInformation=policyInformation;
    }

    /**
     * Builds the ID list from the given certificates and leaves policies null, so encoding writes
     * only the IDs.
     */
    public SigningCertificate(Certificates certificates)
            throws CertificateException, AsnException
    {
        this();
        this.essCertIDs=new ESSCertIDs(certificates);
    }

    public void setPolicyInformation(CertificatePolicies policyInformation){
        this.policyInformation = policyInformation;
    }

    /**
     * Appends one policy and creates an empty CertificatePolicies the first time, so callers need
     * not set a container beforehand.
     */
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

    public void addESSCertID(ESSCertID essCertID)throws CertificateException
    {
        if(essCertIDs == null){
            essCertIDs = new ESSCertIDs();
        }
        essCertIDs.addElement(essCertID);
    }

    public void setESSCertIDs(ESSCertIDs essCertIDs){
        this.essCertIDs = essCertIDs;
    }

    public ESSCertIDs getESSCertIDs()
    {
        return this.essCertIDs;
    }

    public void decodeInner(DerDecode decoder) throws AsnException
    {
        this.essCertIDs = new ESSCertIDs(decoder);
        // Policies are optional, so they are parsed only when the next element carries a SEQUENCE
        // tag; otherwise the field keeps the value it already had.
        if (decoder.isTag(Asn.theTagSequence))
        {
            this.policyInformation = new CertificatePolicies(decoder.getEncoded());
        }
    }

    public int encodeInner(DerEncode encoder) throws AsnException
    {
        // Returns the total bytes written as the sum of both encode results; a null policy list
        // adds nothing.
        int l = 0;
        l += essCertIDs.encode(encoder);
        if (null != policyInformation)
        {
            l += policyInformation.encode(encoder);
        }
        return(l);
    }

    public String toString()
    {
        // Builds a single line that lists the certificate IDs and then the policies by index, for
        // example "Signing Certificate:certID[0]: ..., policy[0]: ..., ".
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("Signing Certificate:");
        AsnArrayElem essCertIDs[] = this.essCertIDs.getElements();
        for (int i = 0; i < essCertIDs.length; i++)
        {
            stringbuffer.append("certID[" + i + "]: "+essCertIDs[i].toString()+", ");
        }
        if(policyInformation != null){
            AsnArrayElem[] policy = policyInformation.getElements();
            for(int j = 0; j < policy.length; j++)
            {
                stringbuffer.append("policy[" + j + "]: "+policy[j].toString()+", ");
            }
        }
        stringbuffer.append("\n");
        return(stringbuffer.toString());
    }
}
