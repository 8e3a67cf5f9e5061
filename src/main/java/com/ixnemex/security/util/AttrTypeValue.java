package com.ixnemex.security.util;

/**
 * An interface for objects that look up attributes and their values by type.
 *
 */
public interface AttrTypeValue
{
	/**
	 * The result is itself an AttrTypeValue, so lookups can continue from it.
	 */
	AttrTypeValue getAttribute(
		AsnObjectIdentifier type );

	AsnObject getAttributeValue(
		AsnObjectIdentifier type );
}
