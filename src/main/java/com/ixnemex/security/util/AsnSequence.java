/*
 * Holds an ordered list of child ASN.1 objects under the constructed SEQUENCE tag and encodes them
 * one after another as its contents.
 */
package com.ixnemex.security.util;

import java.util.ArrayList;
import java.util.Iterator;

public class AsnSequence extends AsnObject
{
	//	Object member.
	private ArrayList<AsnObject> myItems = new ArrayList<AsnObject>();

	public AsnSequence()
	{
		//  Constructed SEQUENCE tag
		super(Asn.theTagSequence);
	}

	/**
	 * Sums the byte counts returned by each child's encode, in the order the items were added.
	 */
	public int encodeInner(DerEncode output) throws AsnException
	{
		int count = 0;

		Iterator<AsnObject> e = myItems.iterator();
		while( e.hasNext() )
		{
			count += e.next().encode(output);
		}

		return count;
	}

	public void addItem(AsnObject item)
	{
		myItems.add(item);
	}

	/**
	 * Returns the internal list itself, so adding or removing through it changes what is encoded.
	 */
	public ArrayList<AsnObject> getAllItems()
	{
		return myItems;
	}
}
