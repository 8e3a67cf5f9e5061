/*
 * Represents a distinguished name as an ordered sequence of relative distinguished names, and also
 * serves as a Principal. It can be built from DER bytes, a decoder, an array, or a string parsed
 * by Rfc1779. Equality and hashing both go through the Rfc1779 string that getName produces, so
 * two names compare by text, ignoring case, not by bytes. When a name is built from bytes or a
 * decoder, the bytes it was read from are kept in myEncoded and returned by getEncoded. setRdns
 * clears them, so the next getEncoded re-encodes the current elements.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

import java.security.Principal;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

public class Name extends AsnArray<RelativeDistinguishedName>
	implements Principal
{
	/**
	 * Bytes the name was decoded from. It is null for names built from an array or a string, and
	 * after setRdns; getEncoded then encodes the elements on demand.
	 */
	protected byte[] myEncoded;

	public Name()
	{
		super(RelativeDistinguishedName.class,
			Asn.theTagSequence);
	}

	public Name(byte[] encoded)
		throws AsnException
	{
		super(RelativeDistinguishedName.class,
			Asn.theTagSequence);
		myEncoded = encoded;
		DerDecode decoder = new DerDecode(encoded);
		decode(decoder);
		decoder.endOfObject();
	}

	public Name(RelativeDistinguishedName[] values)
	{
		super(values, Asn.theTagSequence);
	}

	public Name(DerDecode decoder)
		throws AsnException
	{
		super(RelativeDistinguishedName.class,
			Asn.theTagSequence);
		// Decoding runs on a new decoder over the bytes that getEncoded returns, and those same
		// bytes become the cached encoding.
		myEncoded = decoder.getEncoded();
		decode(new DerDecode(myEncoded));
	}

	public Name(String s)
		throws AsnException
	{
		super(RelativeDistinguishedName.class,
			Asn.theTagSequence);
		Rfc1779.makeDn(this, s);
	}

	/**
	 * This compares 2 names, but will normalize the other name first. Both
	 * names are converted to their RFC 1779 string form and compared
	 * case-insensitive.
	 *
	 * @param other The other element to compare name to.
	 *
	 * @return True, if equal - false otherwise.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof Principal))
		{
			return false;
		}
		// This raw name is what gets compared if normalization below throws AsnException; the
		// failure is only logged.
		String otherName = ((Principal)other).getName();
		if (!(other instanceof Name))
		{
			try
			{
				// An X500Principal is re-read from its DER bytes rather than from its string, so
				// both sides are rendered by the same Rfc1779 formatter.
				if (other instanceof X500Principal)
				{
					byte[] encoded = ((X500Principal)other).getEncoded();
					Name n = new Name(encoded);
					otherName = n.getName();
				}
				else
				{
					Name n = Rfc1779.toDn(otherName);
					otherName = n.getName();
				}
			}
			catch(AsnException e)
			{
				Logger.getLogger(getClass().getName()).log(
					Level.WARNING, "Problem to normalize other name", e);
			}
		}
		// Example: if this name renders as "CN=Test" and the other renders as "cn=test", the
		// result is true.
		return getName().equalsIgnoreCase(otherName);
	}

	public byte[] getEncoded()
	{
		if (null != myEncoded)
		{
			return myEncoded;
		}
		try
		{
			return toByteArray();
		}
		catch(AsnException e)
		{
			Logger.getLogger(getClass().getName()).log(
				Level.WARNING, "Problem to encode name", e);
			return null;
		}
	}

	/**
	 * Scans the RDNs from last to first and returns the first value found. If two RDNs both hold
	 * the type, the later one wins. A null type or no match gives null.
	 */
	public AsnObject getLastAttributeValue(AsnObjectIdentifier type)
	{
		if (null != type)
		{
			int i = myElems.size();
			while(--i >= 0)
			{
				AsnObject value =
					myElems.get(i).getAttributeValue(type);
				if (null != value)
				{
					return value;
				}
			}
		}
		return null;
	}

	@Override
	public String getName()
	{
		return Rfc1779.toString(this);
	}

	/**
	 * Returns a freshly allocated array filled with the current elements.
	 */
	public RelativeDistinguishedName[] getRdns()
	{
		RelativeDistinguishedName[] rdns =
			new RelativeDistinguishedName[size()];
		copyInto(rdns);
		return rdns;
	}

	@Override
	public int hashCode()
	{
		// Case-folded to stay consistent with the case-insensitive equals.
		return getName().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}

	public void setRdns(RelativeDistinguishedName[] rdns)
	{
		myEncoded = null;
		setElements(rdns);
	}

	public String toSimpleString()
	{
		return toSimpleString(null);
	}

	/**
	 * Lists the getString text of each attribute, skipping any whose oid is in filter. RDNs are
	 * walked from last to first and joined by ", "; attributes within one RDN are joined by " ". A
	 * separator is written only if the previously visited attribute was appended and non-empty.
	 * Example: for RDNs a, b, c, with the oid of b filtered out, the result is "c, a" with no
	 * doubled separator.
	 */
	public String toSimpleString(Set<AsnObjectIdentifier> filter)
	{
		int rdns = myElems.size();
		if (0 == rdns)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(100);
		String prevAdded = "";
		int i = rdns;
		while(i > 0)
		{
			if ((i != rdns) && !prevAdded.isEmpty())
			{
				sb.append(", ");
			}
			--i;
			RelativeDistinguishedName rdn = myElems.get(i);
			int avas = rdn.size();
			for (int j = 0; j < avas; j++)
			{
				if ((j > 0) && !prevAdded.isEmpty())
				{
					sb.append(" ");
				}
				prevAdded = "";
				AttributeTypeValue val = rdn.get(j);
				AsnObjectIdentifier oid = val.getOid();
				if ((null == filter) || !filter.contains(oid))
				{
					prevAdded = val.getString();
					sb.append(prevAdded);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return Rfc1779.toString(this);
	}

	/**
	 * A Name is returned as the same instance; any other principal is converted. An AsnException
	 * from the conversion is rethrown wrapped in an unchecked RuntimeException.
	 */
	public static Name toName(Principal principal)
	{
		if (principal instanceof Name)
		{
			return (Name)principal;
		}
		try
		{
			Name name;
			if (principal instanceof X500Principal)
			{
				name = new Name(((X500Principal)principal).getEncoded());
			}
			else
			{
				name = Rfc1779.toDn(
					principal.getName());
			}
			return name;
		}
		catch(AsnException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
