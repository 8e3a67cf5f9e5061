package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * X.509 biometric information object. It is used in X.509 certificate extension
 * "Biometric Information".
 * <p>
 * Object from following X.509 type grammar:
 * <blockquote> <pre>
 * BiometricData ::= SEQUENCE {
 *   typeOfBiometricData TypeOfBiometricData,
 *   hashAlgorithm       AlgorithmIdentifier,
 *   biometricDataHash   OCTET STRING,
 *   sourceDataUri       IA5String OPTIONAL }
 * </pre> </blockquote>
 * a <code>BiometricInfo</code> object is an array of BiometricData.
 * @see         BiometricData
 *
 */
public class BiometricInfo extends AsnArray<BiometricData> {
    /**
     * Constructs an empty X.509 biometric information object.
     */
    public BiometricInfo() {
        // Empty list; elements are added through the AsnArray methods.
        super(BiometricData.class, Asn.theTagSequence);
    }

    /**
     * Constructs an X.509 biometric information object from DER encoded data
     * object.
     * @param encoded           biometric information object as DER encoded data.
     * @exception AsnException  thrown if invalid data or DER encoding.
     */
    public BiometricInfo(byte[] encoded) throws AsnException {
        super(BiometricData.class, Asn.theTagSequence);
        // The whole byte array is decoded as a SEQUENCE OF BiometricData.
        decode(new DerDecode(encoded));
    }

    /**
     * Constructs an X.509 biometric information object from array of BiometricData.
     * @param bioData           array of BiometricData
     */
    public BiometricInfo(BiometricData[] bioData) {
        // Elements are taken in the order given.
        super(bioData, Asn.theTagSequence);
    }

    /**
     * Constructs an X.509 biometric information object from DER encoded input.
     * @param decoder           DER decoder.
     * @exception AsnException  thrown if invalid data or DER encoding.
     */
    public BiometricInfo(DerDecode decoder) throws AsnException {
        super(BiometricData.class, Asn.theTagSequence);
        // Reads from the decoder's current position, so one decoder can carry several objects.
        decode(decoder);
    }
}
