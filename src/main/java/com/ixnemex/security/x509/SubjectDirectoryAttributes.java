/*
 * Keeps a list of Attribute elements that is encoded as one DER SEQUENCE, inheriting storage and
 * encoding from AsnArray. It can be filled from bytes, from a decoder, from an array, or by
 * calling addAttribute. Lookup and contains match only on the attribute's type identifier.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnArray;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.DerDecode;

/**
 * From RFC 3039
 *
 *          subjectDirectoryAttributes     EXTENSION ::= {
 *           SYNTAX  SubjectDirectoryAttributes
 *           IDENTIFIED BY  id-ce-subjectDirectoryAttributes }
 *         SubjectDirectoryAttributes ::=
 *                SEQUENCE SIZE (1..MAX) OF Attribute
 *         Attribute ::= SEQUENCE
 *         {
 *               type    AttributeType
 *               values  SET OF AttributeValue
 *         }
 *         AttributeType ::= OBJECT IDENTIFIER
 *         AttributeValue ::= ANY
 */
public class SubjectDirectoryAttributes extends AsnArray<Attribute> {

    public SubjectDirectoryAttributes()
    {
        super(Attribute.class, Asn.theTagSequence);
    }


    /**
     * @param encoded
     * @throws AsnException
     */
    public SubjectDirectoryAttributes(byte[] encoded)
    		throws AsnException
    {
        super(Attribute.class, Asn.theTagSequence);

        decode(new DerDecode(encoded));
    }


    /**
     * @param values
     */
    public SubjectDirectoryAttributes(Attribute[] values)
    {
        super(values, Asn.theTagSequence);
    }


    /**
     * @param decoder
     * @throws AsnException
     */
    public SubjectDirectoryAttributes(DerDecode decoder)
    		throws AsnException
    {
        super(Attribute.class, Asn.theTagSequence);

        decode(decoder);
    }


    public void addAttribute(Attribute attribute) {
    	addElement(attribute);
    }

    
    /**
     * Matches on type alone, so an attribute with the same OID but different values still counts
     * as contained. element must not be null, since its getType is called.
     */
    @Override
    public boolean contains(Attribute element)
    {
    	if (findAttribute(element.getType()) == null) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Scans in insertion order and returns the first match, so among duplicates of one type the
     * earliest wins. It returns null when none matches or the list is empty.
     */
    public Attribute findAttribute(AsnObjectIdentifier oid) {
    	Attribute currentAttribute = null;
    	int size = size();
    	for (int i = 0; i < size; ++i) {
    		currentAttribute = elementAt(i);
    		if (currentAttribute.getType().equals(oid)) {
    			return currentAttribute;
    		}
    	}
    	return null;
    }

}
