package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.DerDecode;

/**
 * An X.509 extension object which contains an array of policy information.
 * 
 * <pre>
 * CertificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation
 * </pre>
 */
public class CertificatePolicies extends AsnArray<PolicyInformation>
{
	// Constructors
	// ////////////////////////////////////////////////

	/**
	 * Constructor.
	 */
	public CertificatePolicies() {
		// The same tag value is passed by every constructor here; the element class lets each
		// member decode as PolicyInformation.
		super(PolicyInformation.class, Asn.theTagSequence);
	}

	/**
	 * Construct a CertificatePolicies from its DER encoding.
	 * 
	 * @param encoded
	 *            Byte array containing DER encoding.
	 * @throws AsnException
	 *             DER encoding error.
	 */
	public CertificatePolicies(byte[] encoded) throws AsnException {
		super(PolicyInformation.class, Asn.theTagSequence);
		decode(new DerDecode(encoded));
	}

	/**
	 * Construct an array with the specified initial elements.
	 * 
	 * @param policies
	 *            Array of PolicyInformation.
	 */
	public CertificatePolicies(PolicyInformation[] policies) {
		super(policies, Asn.theTagSequence);
	}

	// Methods
	// ////////////////////////////////////////////////

	/**
	 * Extend this policy information set with a new policy. The new policy is
	 * added only if a policy is not already present for the given OID;
	 * otherwise its qualifiers are added to the existing policy.
	 * 
	 * @param newPolicyInfo
	 *            PolicyInformation to be added.
	 */
	public void extend(PolicyInformation newPolicyInfo) {
		PolicyInformation oldPolicyInfo;

		// Looks up a policy already held under the same policy OID; the cast assumes the array
		// holds only PolicyInformation.
		oldPolicyInfo = (PolicyInformation) getAttribute(newPolicyInfo
				.getPolicyIdentifier());
		// No match: append, so extend never adds a second entry for an OID already present.
		if (null == oldPolicyInfo) {
			addElement(newPolicyInfo);
		} else {
			// Match: the existing entry is kept and the new qualifiers are merged into it; the new
			// object itself is not stored.
			oldPolicyInfo.addPolicyQualifers(newPolicyInfo
					.getPolicyQualifiers());
		}
	}
}
