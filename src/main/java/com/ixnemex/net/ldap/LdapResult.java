/*
 * Wraps a JNDI search-result enumeration so callers can step through single results and also query
 * attribute values merged across all results. getNextSearchResult reads one result at a time and
 * keeps each in a buffer; getNamingEnumeration replays that buffer before continuing with the live
 * enumeration. The first attribute query runs parseResult, which drains that combined enumeration,
 * collects every non-null value under its normalized attribute name, and closes the source. After
 * that, the buffer is empty and the source is closed, so the results can no longer be stepped
 * through.
 */
package com.ixnemex.net.ldap;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

/** Enhance the LDAP search result
 *  
 */

public class LdapResult
{
    /**
     * Suffix removed from attribute names, so "cert;binary" and "cert" share one key.
     */
    protected static final String theBinaryModifier = ";binary";
    /**
     * Null until parseResult runs; maps each lower-case attribute name to a Vector of its values.
     */
    protected HashMap myAttributes;
    protected NamingEnumeration mySearchResults;
    /**
     * The same Vector is handed to every InnerNamingEnumeration, whose next removes from it, so
     * iterating uses up the buffer.
     */
    protected Vector mySneekPeekedObjects;
    protected boolean isParsed;

    /**
     * Yields the buffered results first and then those still in the source enumeration.
     */
    public class InnerNamingEnumeration implements NamingEnumeration
    {
        protected Vector mySearchResults;
        protected NamingEnumeration myEnum;

        public InnerNamingEnumeration(Vector searchResults, NamingEnumeration ne)
        {
            mySearchResults = searchResults; 
            myEnum = ne;
        }

        public void close()
        throws NamingException
        {
            myEnum.close();
        }

        public boolean hasMore()
        throws NamingException
        {

            return mySearchResults.size() > 0 || myEnum.hasMore();
        }

        public Object next()
        throws NamingException
        {
            return mySearchResults.size() > 0 ? mySearchResults.remove(0) : myEnum.next();
        }

        /**
         * Reports a NamingException as no more elements; nextElement returns null in that case.
         */
        public boolean hasMoreElements()
        {
            try
            {
                return hasMore();
            }
            catch(NamingException ne)
            {
                return false;
            }
        }

        public Object nextElement()
        {
            try
            {
                return next();
            }
            catch(NamingException ne)
            {
                return null;
            }
        }

    }

    public void close()
    throws NamingException
    {
        mySearchResults.close();
    }

    public LdapResult(NamingEnumeration searchResults)
    {
        mySearchResults = searchResults;
        mySneekPeekedObjects = new Vector();
        isParsed = false;
    }

    /**
     * A null name gives an empty list without parsing. Otherwise the stored Vector itself is
     * returned, so a caller's changes show up in later lookups.
     */
    public List getAttributeValues(String attributeName)
    throws NamingException
    {
        if(attributeName == null)
            return new Vector();

        parseResult();

        Vector v = (Vector)myAttributes.get(attributeKey(attributeName));

        return(v == null ? new Vector() : v);
    }

    /**
     * The key an attribute is stored and looked up under: lower case, without the binary modifier.
     */
    private static String attributeKey(String attributeName)
    {
        String name = attributeName.toLowerCase();
        if(name.endsWith(theBinaryModifier))
            name = name.substring(0, name.indexOf(theBinaryModifier));
        return name;
    }

    public NamingEnumeration getNamingEnumeration()
    {
        return new InnerNamingEnumeration(mySneekPeekedObjects, mySearchResults);
    }

    /**
     * Returns null at the end of the results. Each returned result is also buffered, so
     * parseResult still counts it.
     */
    public synchronized SearchResult getNextSearchResult()
    throws NamingException
    {
        SearchResult res = null;
        if(mySearchResults.hasMore())
        {
            res = (SearchResult)mySearchResults.next();
            mySneekPeekedObjects.add(res);
        }
        return res;
    }

    /**
     * Unlike getAttributeValues, a null name throws here, inside attributeKey.
     */
    @SuppressWarnings("unchecked")
    public Enumeration getValues(String attributeName)
    throws NamingException
    {        
    	parseResult();

    	Vector v = (Vector)myAttributes.get(attributeKey(attributeName));

    	return(v == null ? new Vector().elements() : v.elements());        
    }

    @SuppressWarnings("unchecked")
    protected void parseResult()
    throws NamingException
    {
        if(isParsed)
            return;

        // Set before draining, so if parsing throws, later queries see the partial map rather than
        // trying again.
        isParsed = true;
        myAttributes = new HashMap();

        NamingEnumeration searchResults = getNamingEnumeration();
        try
        {

        // Values merge across results: two results that each carry one "mail" value give a "mail"
        // Vector with both, in result order.
        while(searchResults.hasMore())
        {
        	SearchResult res = (SearchResult)searchResults.next();
        	NamingEnumeration n = res.getAttributes().getAll();
        	try
        	{
        	
        	while(n.hasMore())
        	{
        		Attribute a = (Attribute)n.next();
        		String name = attributeKey(a.getID());
        		
        		Vector v = (Vector)myAttributes.get(name);
        		
        		if(v == null)
        			v = new Vector();
        		
        		Object o = null;
        		
        		NamingEnumeration e = a.getAll();
        		try
        		{
        		
        		// Null values are skipped, so a Vector holds only real values and may be empty.
        		while(e.hasMore())
        			if((o = e.next()) != null)
        				v.add(o);
        		
        		}
        		finally
        		{
        			e.close();
        		}
        		
        		myAttributes.put(name, v);
        	}
        	
        	}
        	finally
        	{
        		n.close();
        	}
        }

        }
        finally
        {
            searchResults.close();
        }
    }
}
