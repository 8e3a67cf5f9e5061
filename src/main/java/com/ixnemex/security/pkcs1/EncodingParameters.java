package com.ixnemex.security.pkcs1;

import com.ixnemex.security.util.AsnDataParsing;
import com.ixnemex.security.util.AsnDataReader;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.AlgorithmParameter;
import com.ixnemex.util.conv.HexConv;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 definition: <br>
 * &nbsp;&nbsp;SYNTAX Parameters ::= OctetString <br>
 * &nbsp;&nbsp;REGISTRATION REQUIREMENTS <br>
 *  - the Identifier of the Key transport <br>
 *  - without any parameters
 */
public class EncodingParameters extends AsnOctetString
        implements AlgorithmParameter, AsnDataParsing {
    private static final long serialVersionUID = -2297700181771374409L;
    /**
     * A shared zero-length value, used for the empty pSpecified default.
     */
    protected final static byte[] nullOctetString = new byte[0];

    /**
     * create an empty ASN.1 RSA parameters for use where the parameter is not
     * necessary.
     */
    public EncodingParameters() {
        myValue = nullOctetString;
    }

    /**
     * for the creation of a set of encoded parameters.
     *
     * @param parameters the binary encoded parameters.
     */
    public EncodingParameters(byte[] parameters) {
        myValue = parameters;
    }

    /**
     * return identity of parameter in the specified algorithm.
     */
    public String getIdentity(AsnObjectIdentifier oid) {
        // Empty or null parameters contribute nothing, so the identity is just the algorithm name.
        // A two-byte value gives the form '{name;#' followed by four hex digits and '}'.
        if (myValue == null || myValue.length == 0) {
            return oid.getName();
        }

        return '{' + oid.getName()
                + ";#" + HexConv.toHexString(myValue) + '}';
    }

    /**
     * parse the value for parameter. setting handled by caller.
     */
    public void parse(AsnDataReader data) throws AsnException {
        String asString = data.nextToken();
        // A leading '#' marks hex, matching the form that getIdentity produces. Any other token is
        // taken as its UTF-8 bytes.
        myValue = asString.startsWith("#")
                  ? HexConv.toByteArray(asString.substring(1))
                  : asString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * verify parameter with Oid.
     *
     * @param algId the supporting information
     * @param oid   description.
     *
     * @return if the parameter matches the structure.
     */
    public boolean verifyParameters(AsnObjectIdentifier oid,
                                    AlgorithmId algId) {
        // Any identifier is accepted for these parameters.
        return true;
    }

}
