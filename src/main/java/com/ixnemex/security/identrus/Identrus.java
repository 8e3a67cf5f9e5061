package com.ixnemex.security.identrus;

import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.Oid;

public class Identrus {
	
	public static final AsnObjectIdentifier theFreshnessProof;
	
	static {
		theFreshnessProof = new AsnObjectIdentifier("1.3.6.1.4.1.2390.3.5", "Identrus Freshness Proof", FreshnessProof.class);
		// Runs once, when Identrus is first initialized; Oid's static block loads this class.
		Oid.addOid(theFreshnessProof);
	}
}
