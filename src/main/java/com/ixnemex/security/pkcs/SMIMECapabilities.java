/*
 * Defines an ASN.1 array whose elements are SMIMECapability entries, using the SEQUENCE tag.
 */
package com.ixnemex.security.pkcs;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;

public class SMIMECapabilities extends AsnArray<SMIMECapability> {

	public SMIMECapabilities() {
		super(SMIMECapability.class, Asn.theTagSequence);
	}

}
