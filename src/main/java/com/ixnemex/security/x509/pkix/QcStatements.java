package com.ixnemex.security.x509.pkix;

import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * Qualified Certificates Statements.
 *
 */
public class QcStatements extends AsnArray<QcStatement> {
    // Constructors
    /**
     * Creates a new QcStatements object
     */
    public QcStatements() {
        super(QcStatement.class, 0x10000010);
    }

    /**
     * Parses the ASN's data and creates the QcStatements
     *
     * @param asn The raw ASN data
     * @throws AsnException Thrown if the ASN cannot be decoded
     */
    public QcStatements(byte[] asn) throws AsnException {
        super(QcStatement.class, 0x10000010);
        // Decoding happens during construction, so bad input throws AsnException before the object
        // can be used. Each element is built as a QcStatement, which resolves its info through the
        // OID registry.
        decode(new DerDecode(asn));
    }

    /**
     * Creates a new QcStatements object
     *
     * @param qcStatements An array of QcStatements
     */
    public QcStatements(QcStatement[] qcStatements) {
        // The given array becomes the element list as it is, with no decoding.
        super(qcStatements, 0x10000010);
    }

    /**
     * Parses the ASN's data and creates the QcStatements
     *
     * @param decoder A open decoder
     * @exception AsnException Thrown if the ASN cannot be decoded
     */
    public QcStatements(DerDecode decoder) throws AsnException {
        super(QcStatement.class, 0x10000010);
        decode(decoder);
    }
}
