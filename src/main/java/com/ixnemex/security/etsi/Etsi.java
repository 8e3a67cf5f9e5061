/*
 * Declares ETSI qualified-certificate object identifiers as constants, each pairing a dotted OID
 * string with a display name, and registers all of them with the Oid registry when the class is
 * initialized. The constants fall into several groups: qualified certificate policies, semantics
 * identifiers, QC statements, QC type values, and PSD2 statement and role identifiers. Some
 * constructors also receive a class, which links the identifier to the ASN.1 type its statement
 * content is decoded into: MonetaryValue, AsnInteger, PdsLocations, QcType or Psd2QcType.
 * Identifiers built without such a class only mark a property and carry no typed content.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;

/**
 * Defines and registers ETSI-specific {@link AsnObjectIdentifier}s.
 */
public class Etsi {

    // --------------------------------------------------------------------------------
    // QCPs, QC profiles
    // --------------------------------------------------------------------------------
    // <qcp> ::= <id-etsi-qc-profile> 1
    // <id-etsi-qc-profile> ::= 0.4.0.194112
    // --------------------------------------------------------------------------------
    // <id-etsi-qcp-natural>         ::= <qcp> 0
    // <id-etsi-qcp-legal>           ::= <qcp> 1
    // <id-etsi-qcp-natural-qscd>    ::= <qcp> 2
    // <id-etsi-qcp-legal-qscd>      ::= <qcp> 3
    // <id-etsi-qcp-web>             ::= <qcp> 4
    // --------------------------------------------------------------------------------
    public static final AsnObjectIdentifier theEtsiQcpNatural = new AsnObjectIdentifier("0.4.0.194112.1.0", "etsi-qcp-natural");
    /**
     * Like the other policy constants, this one differs from its neighbours only in the final arc
     * under 0.4.0.194112.1.
     */
    public static final AsnObjectIdentifier theEtsiQcpLegal = new AsnObjectIdentifier("0.4.0.194112.1.1", "etsi-qcp-legal");
    public static final AsnObjectIdentifier theEtsiQcpNaturalQscd = new AsnObjectIdentifier("0.4.0.194112.1.2", "etsi-qcp-natural-qscd");
    public static final AsnObjectIdentifier theEtsiQcpLegalQscd = new AsnObjectIdentifier("0.4.0.194112.1.3", "etsi-qcp-legal-qscd");
    public static final AsnObjectIdentifier theEtsiQcpWeb = new AsnObjectIdentifier("0.4.0.194112.1.4", "etsi-qcp-web");
    
    // Semantics Identifier for Natural and Legal Persons
    public static final AsnObjectIdentifier theEtsiQcsSemanticsIdNatural = new AsnObjectIdentifier("0.4.0.194121.1.1", "id-etsi-qcs-semanticsId-Natural");
    /**
     * These two identifiers sit under the arc 0.4.0.194121.1, not under the profile arc
     * 0.4.0.194112 used by the policy constants above.
     */
    public static final AsnObjectIdentifier theEtsiQcsSemanticsIdLegal = new AsnObjectIdentifier("0.4.0.194121.1.2", "id-etsi-qcs-semanticsId-Legal");

    // --------------------------------------------------------------------------------
    // <id-etsi-qcs>                ::= 0.4.0.1862.1
    // --------------------------------------------------------------------------------
    // <id-etsi-qcs-QcCompliance>   ::= <id-etsi-qcs> 1
    public static final AsnObjectIdentifier theEtsiQcsQcCompliance = new AsnObjectIdentifier("0.4.0.1862.1.1", "id-etsi-qcs-QcCompliance");
    // <id-etsi-qcs-QcLimitValue>   ::= <id-etsi-qcs> 2
    public static final AsnObjectIdentifier theEtsiQcsQcLimitValue = new AsnObjectIdentifier("0.4.0.1862.1.2", "id-etsi-qcs-QcLimitValue", MonetaryValue.class);
    // <id-etsi-qcs-QcRetentionPeriod>    ::= <id-etsi-qcs> 3
    public static final AsnObjectIdentifier theEtsiQcsQcRetentionPeriod = new AsnObjectIdentifier("0.4.0.1862.1.3", "id-etsi-qcs-QcRetentionPeriod", AsnInteger.class);
    // <id-etsi-qcs-QcSSCD>         ::= <id-etsi-qcs> 4
    public static final AsnObjectIdentifier theEtsiQcsQcSSCD = new AsnObjectIdentifier("0.4.0.1862.1.4", "id-etsi-qcs-QcSSCD");
    // <id-etsi-qcs-QcPDS>          ::= <id-etsi-qcs> 5
    public static final AsnObjectIdentifier theEtsiQcsQcPDS = new AsnObjectIdentifier("0.4.0.1862.1.5", "id-etsi-qcs-QcPDS", PdsLocations.class);
    // <id-etsi-qcs-QcType>         ::= <id-etsi-qcs> 6
    public static final AsnObjectIdentifier theEtsiQcsQcType = new AsnObjectIdentifier("0.4.0.1862.1.6", "id-etsi-qcs-QcType", QcType.class);
    // EuQCompliance
    public static final AsnObjectIdentifier theEtsiEuQCompliance = new AsnObjectIdentifier("0.4.0.19422.1.1", "id-etsi-tsts-EuQCompliance");

    // --------------------------------------------------------------------------------
    // <id-etsi-qct>             ::= <id-etsi-qcs> 6
    // <id-etsi-qct-esign>       ::= <id-etsi-qct> 1 -- OID for qualified electronic signature
    // <id-etsi-qct-eseal>       ::= <id-etsi-qct> 2 -- OID for qualified electronic seal
    // <id-etsi-qct-web>         ::= <id-etsi-qct> 3 -- OID for qualified website authentication
    // --------------------------------------------------------------------------------
    public static final AsnObjectIdentifier theEtsiQctEsign = new AsnObjectIdentifier("0.4.0.1862.1.6.1", "id-etsi-qct-esign");
    /**
     * These QC type values extend the QcType statement OID 0.4.0.1862.1.6 by one more arc, and
     * they are the elements a QcType sequence carries.
     */
    public static final AsnObjectIdentifier theEtsiQctEseal = new AsnObjectIdentifier("0.4.0.1862.1.6.2", "id-etsi-qct-eseal");
    public static final AsnObjectIdentifier theEtsiQctWeb = new AsnObjectIdentifier("0.4.0.1862.1.6.3", "id-etsi-qct-web");

    // --------------------------------------------------------------------------------
    // PSD2 QC statement, content decoded as Psd2QcType:
    //
    // PSD2QCType ::= SEQUENCE{rolesOfPSP         SEQUENCE OF RoleOfPSP,
    // nCAName           UTF8String,
    // nCA Identifier    UTF8String}
    //
    // RoleOfPSP ::= SEQUENCE{
    //          roleOfPspOid     OBJECT IDENTIFIER,
    //          roleOfPspName    UTF8String
    // }
    // --------------------------------------------------------------------------------

    public static final AsnObjectIdentifier etsiPsd2QcStatement = new AsnObjectIdentifier("0.4.0.19495.2", "id-etsi-psd2-qcStatement", Psd2QcType.class);
    /**
     * The four PSD2 role identifiers are the values expected in RoleOfPsp entries, under the arc
     * 0.4.0.19495.1, while the statement itself is 0.4.0.19495.2.
     */
    public static final AsnObjectIdentifier etsiPsd2RolePspAs = new AsnObjectIdentifier("0.4.0.19495.1.1", "id-psd2-role-psp-as");
    public static final AsnObjectIdentifier etsiPsd2RolePspPi = new AsnObjectIdentifier("0.4.0.19495.1.2", "id-psd2-role-psp-pi");
    public static final AsnObjectIdentifier etsiPsd2RolePspAi = new AsnObjectIdentifier("0.4.0.19495.1.3", "id-psd2-role-psp-ai");
    public static final AsnObjectIdentifier etsiPsd2RolePspIc = new AsnObjectIdentifier("0.4.0.19495.1.4", "id-psd2-role-psp-ic");

    // Registers the OIDs above; must follow their initialization
    static {
        // Every identifier in this class is registered in this single call, so a new constant
        // added above is registered without further code.
        Oid.addAllOidsInClass(Etsi.class);
    }
}
