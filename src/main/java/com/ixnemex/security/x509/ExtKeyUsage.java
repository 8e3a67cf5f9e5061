/*
 * Models an extended key usage value as a SEQUENCE of object identifiers, using AsnArray for all
 * decoding and encoding; it can be built empty, from DER bytes, or from an OID array.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

public class ExtKeyUsage extends AsnArray<AsnObjectIdentifier>
{
  public ExtKeyUsage()
  {
    super(AsnObjectIdentifier.class, Asn.theTagSequence);  // SEQUENCE, universal, constructed
  }
  
  public ExtKeyUsage(byte[] b) throws AsnException
  {
    super(AsnObjectIdentifier.class, Asn.theTagSequence);

    decode(new DerDecode(b));
  }

  public ExtKeyUsage(AsnObjectIdentifier[] oids)
  {
    super(oids, Asn.theTagSequence);
  }
}
