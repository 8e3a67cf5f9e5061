/*
 * Represents key usage as a named bit string whose bit positions are the constants 0 to 8,
 * matching the indices of theNames. Usages can be set by name, by an int whose bit i sets named
 * bit i, or by a boolean array. getBitValues pads short results to nine entries, and
 * checkKeyUsageBit tests one position in such an array.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

import java.io.Serializable;
import java.util.Arrays;

public class KeyUsage extends AsnBitString implements Serializable {
	/****************************************************************************
	 * Constants
	 ***************************************************************************/

	private static final long serialVersionUID = -4919700554955933300L;

	public static final int theDigitalSignature = 0;
	public static final int theNonRepudiation = 1;
	public static final int theKeyEncipherment = 2;
	public static final int theDataEncipherment = 3;
	public static final int theKeyAgreement = 4;
	public static final int theKeyCertSign = 5;
	public static final int theCrlSign = 6;
	public static final int theEncipherOnly = 7;
	public static final int theDecipherOnly = 8;

	public static final String[] theNames = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly", };

	/****************************************************************************
	 * Constructors
	 ***************************************************************************/

	public KeyUsage() {
		super(theNames);
	}

	public KeyUsage(byte[] raw) throws AsnException {
		super(theNames);
		decode(new DerDecode(raw));
	}

	public KeyUsage(String[] usages) {
		super(theNames);
		setNamedBits(theNames, usages);
	}

	public KeyUsage(int usage) {
		super(theNames);
		// toBinaryString puts the highest bit first, so the string is read backwards: 0x21 gives
		// "100001", which sets bits 0 and 5, digitalSignature and keyCertSign.
		String s = Integer.toBinaryString(usage);
		boolean[] bitValues = new boolean[s.length()];
		for (int i = 0; i < bitValues.length; i++) {
			// We need the bits in reverse order
			bitValues[i] = s.charAt(s.length() - 1 - i) == '1' ? true : false;
		}
		setBitValues(bitValues);
	}

	public KeyUsage(boolean[] bitValues) {
		super(theNames);
		setBitValues(bitValues);
	}

	public void setUsages(String[] usages) {
		setNamedBits(usages);
	}

	@Override
	public boolean[] getBitValues() {
		boolean[] bv = super.getBitValues();
		// trailing 0 are gone in their ASN.1 representation, so add them back in:
		if (null != bv && bv.length < theNames.length) {
			return Arrays.copyOf(bv, theNames.length);
		}
		return bv;
	}

	/**
	 * A null array gives true for every bit; otherwise the bit must be inside the array and set,
	 * e.g. a length-6 array gives false for theDecipherOnly (8).
	 */
	public static boolean checkKeyUsageBit(boolean[] ku, int bit) {
		return ku == null || ku.length > bit && ku[bit];
	}
}
