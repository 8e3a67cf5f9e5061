package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnEnumerated;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 *  CRL reason code.
 *  <pre>
 *       id-ce-cRLReasons OBJECT IDENTIFIER ::= { id-ce 21 }
 *
 *       CRLReason ::= ENUMERATED {
 *            unspecified             (0),
 *            keyCompromise           (1),
 *            cACompromise            (2),
 *            affiliationChanged      (3),
 *            superseded              (4),
 *            cessationOfOperation    (5),
 *            certificateHold         (6),
 *                 -- value 7 is not used
 *            removeFromCRL           (8),
 *            privilegeWithdrawn      (9),
 *            aACompromise           (10) }
 *  </pre>
 *  This extension MAY be set to following values:
 *  
 *  <pre>
 *  [unspecified] Unspecified has the effect of revoking the
 *  certificate, but no reason for the revocation is given.
 *  
 *  [keyCompromise]  The key used to generate a subscriber
 *     certificate was compromised.  When a CA generates a CRL
 *     entry due to the compromise of a CA key, this reason MUST be
 *     used.  This CRLReason MUST NOT be used to report the
 *     compromise of a trust anchor.
 *  
 *  [cACompromise]  A CA certificate has been revoked because it
 *     was discovered that its key was compromised.  This CRLReason
 *     MUST NOT be used for subscriber certificates.
 *  
 *  [affiliationChanged]  The subject's name or other information
 *     in the certificate has been modified, but there is no cause
 *     to suspect that the certificate's private key has been
 *     compromised.
 *  
 *  [superseded]  The certificate has been superseded as a result
 *     of a completed certificate renewal process.
 *  
 *  [cessationOfOperation]  The CA has ceased operations for any
 *     reason other than a compromise of the corresponding private
 *     key.
 *  
 *  [aACompromise]  An attribute authority certificate has been
 *     revoked because its key was compromised.  This CRLReason MUST
 *     NOT be used for public key certificates.
 *  </pre>
 */
public class CrlReason extends AsnEnumerated
{
	//	Enumeration
	//////////////////////////////////////////////////

	//	Standard RFC5280 defined reasons. These are
	//	used as array indices for theNames and must be
	//	dense integers starting at zero.

	public static final int theUnknown				= -2;
	public static final int theUnspecified			= 0;
	public static final int theKeyCompromise			= 1;
	public static final int theCaCompromise			= 2;
	public static final int theAffiliationChanged	= 3;
	public static final int theSuperseded			= 4;
	public static final int theCessationOfOperation	= 5;
	public static final int theCertificateHold		= 6;
	/**
	 * Reserved value, kept so the indices stay dense.
	 */
	public static final int theNotUsedValue7		= 7;
	public static final int theRemoveFromCRL		= 8;
	public static final int thePrivilegeWithdrawn	= 9;
	/**
	 * The length of theNames, 11, also sizes the preloaded reason tables in CrlEntry.
	 */
	public static final int theAACompromise			= 10;

	//	Print names for the standard CRL reason values.
	public static final String [] theNames =
	{
		"unspecified",
		"keyCompromise",
		"caCompromise",
		"affiliationChanged",
		"superseded",
		"cessationOfOperation",
		"certificateHold",
	    "7",
		"removeFromCRL",
		"privilegeWithdrawn",
		"aACompromise"
	};

	//	Constructors
	//////////////////////////////////////////////////

	/**
	 *  Default uninitialized constructor.
	 */
	public CrlReason()
	{
	}

	/**
	 * Decode the given byte array containing the DER
     * encoding of a CRL reason enumeration.
	 *
     * @param value	DER octet string containing CrlReason.
     *
     * @exception AsnException  DER decoding error.
	 */
	public CrlReason(byte[] value) throws AsnException
	{
		// Expects the full DER encoding, including tag and length.
		decode(new DerDecode(value));
	}

	/**
	 * Assign enumeration value for standard reason for CRL.
	 *
	 * @param reason	Enumeration for standard reason.
	 */
	public CrlReason(int reason)
	{
		set(reason);
	}

	/**
	 * Continue decoding an object from its DER encoding.
	 *
	 * @param decoder	DER decoder positioned at the
	 *                  tag for a CRL reason.
	 *
	 * @exception AsnException  Object decoding error.
	 */
	public CrlReason(DerDecode decoder) throws AsnException
	{
		super(decoder);
	}

	//	Methods
	//////////////////////////////////////////////////

	/**
	 *  Assign certificate reason that is a standard CRL reason.
	 *
	 * @param reason	Enumeration for reason.
	 */
	public void set(int reason)
	{
		// Rejects 7 and anything outside 0..10 with an unchecked exception.
		if (reason >= 0 && reason <= 10 && reason != theNotUsedValue7)
			setEnum(reason);
		else
			throw new RuntimeException("Illegal value for CrlReason.");
	}

	/**
	 * Assign reason using the reason printable name.
	 *
	 * @param reason	Enumeration name for the reason.
	 */
	public void set(String reason)
	{
		for(int i=0; i<theNames.length; i++)
		{
			// The match is case-insensitive and the position in theNames becomes the enum value; a
			// null name throws NullPointerException.
			if (reason.equalsIgnoreCase(theNames[i]))
			{
				setEnum(i);
				return;
			}
		}
		throw new RuntimeException("Illegal value for CrlReason.");
	}

	/**
	 * @see com.ixnemex.security.x509.CrlReason#getName
	 * 
	 * @return Printable name for this reason.
	 */
	@Override
	public String toString()
	{
		// Goes through getName so values outside theNames still print.
		return getName(getEnum());
	}

	/**
	 * Get printable name for the revocation reason.
	 *
	 * @param reason	Enumeration value to be converted.
	 * @return String for reason.
	 */
	public static String getName(int reason)
	{
		// theUnknown (-2) lies outside theNames and has its own name.
		if (reason == CrlReason.theUnknown)
			return "noReasonCode";
		if (reason < theNames.length && reason >= 0)
			return theNames[reason];
		// Other out-of-range values print as a decimal number, e.g. 11 gives "11".
		return String.valueOf(reason);
	}
}
