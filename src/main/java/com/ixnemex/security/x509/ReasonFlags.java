package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * An implementation of named bit strings for reason flags.
 * 
 * <p>
 * 
 * 
 * <pre>
 *   <code>
 * ReasonFlags ::=
 *   BIT STRING {
 *     unused                  (0)
 *     keyCompromise           (1)
 *     caCompromise            (2)
 *     affiliationChanged      (3)
 *     superseded              (4)
 *     cessationOfOperation    (5)
 *     certificateHold         (6)
 *     privilegeWithdrawn      (7)
 *     aACompromise            (8)
 *   }
 *   </code>
 * </pre>
 * 
 */
public class ReasonFlags extends AsnBitString {
	private static final long serialVersionUID = 5521800737247296893L;

	/** Bit number for unused (no meaning) */
	public static final int theUnused = 0;

	/** Bit number for compromised key */
	public static final int theKeyCompromise = 1;

	/** Bit number for compromised CA key */
	public static final int theCaCompromise = 2;

	/**
	 * Each bit number must equal the index of its name in theNames.
	 */
	public static final int theAffiliationChanged = 3;

	public static final int theSuperseded = 4;

	public static final int theCessationOfOperation = 5;

	public static final int theCertificateHold = 6;

	public static final int thePrivilegeWithdrawn = 7;

	/**
	 * This is the highest bit, so theNames holds nine entries, indices 0 to 8.
	 */
	public static final int theAACompromise = 8;

	/** Named bit strings */
	public static final String[] theNames = { "unused", "keyCompromise", "caCompromise", "affiliationChanged",
			"superseded", "cessationOfOperation", "certificateHold", "privilegeWithdrawn", "aACompromise" };

	/**
	 * Create a reason flags object.
	 */
	public ReasonFlags() {
		super(theNames);
	}

	/**
	 * Create a reason flags object.
	 * 
	 * @param pData
	 *            encoded ASN value.
	 * @exception AsnException
	 *                value parsing error.
	 */
	public ReasonFlags(byte[] pData) throws AsnException {
		super(theNames);
		decode(new DerDecode(pData));
	}

	/**
	 * Create a reason flags object.
	 * 
	 * @param pReasons
	 *            reason names.
	 */
	public ReasonFlags(String[] pReasons) {
		super(theNames);
		// Each given name is matched against theNames to choose its bit.
		setNamedBits(theNames, pReasons);
	}

	/**
	 * Create a reason flags object.
	 * 
	 * @param pReasons
	 *            reason flags.
	 */
	public ReasonFlags(boolean[] pReasons) {
		super(theNames);
		setBitValues(pReasons);
	}

	/**
	 * Set the reason names.
	 * 
	 * @param pReasons
	 *            reason names.
	 */
	public void setReasons(String[] pReasons) {
		// Uses the name table passed to the superclass, which every constructor sets to theNames.
		setNamedBits(pReasons);
	}
}
