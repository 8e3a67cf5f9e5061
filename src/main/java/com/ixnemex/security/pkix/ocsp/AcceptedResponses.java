package com.ixnemex.security.pkix.ocsp;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnObjectIdentifier;

/** AcceptedResponses Object: a sequence of response type identifiers. */
public class AcceptedResponses extends AsnArray<AsnObjectIdentifier>
{
  /** Construct an empty instance. */
  public AcceptedResponses() {
    super(AsnObjectIdentifier.class,Asn.theTagSequence);
  }

  /** Get a text representation. */
  @Override
  public String toString() {
    // Returns an empty string instead of failing when no elements were ever added or decoded.
    if (myElems == null)
      return "";

    StringBuilder s = new StringBuilder();
    for (AsnObjectIdentifier oid : myElems) {
      // The separator goes before every name except the first, so two identifiers print as "a, b".
      if (s.length() > 0)
        s.append(", ");
      s.append(oid.getName());
    }

    return s.toString();
  }
}
