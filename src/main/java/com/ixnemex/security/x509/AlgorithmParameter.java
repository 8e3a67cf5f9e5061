package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnObjectIdentifier;

/**
 * Lets AlgorithmId hand identity building and key/signature parameter checks to its parameter
 * object. AlgorithmId implements it too, as the MGF1 ids use digest ids as parameters.
 */
public interface AlgorithmParameter {
    /**
     * get the sign algorithm identity in the format
     * {oidname;identity}
     * 
     * @param keyOid identity of the key
     * @return sign algorithm identity
     */
    public String getIdentity(AsnObjectIdentifier keyOid);
    
    /**
     * Verify the sign algorithm OID and parameter against the given key.
     * 
     * @param keyOid identity of the key
     * @param signatureAlgorithm sign algorithm providing the parameter for verification
     * @return return true if the parameter is set or has a valid value
     */
    public boolean verifyParameters(AsnObjectIdentifier keyOid, AlgorithmId signatureAlgorithm);
}
