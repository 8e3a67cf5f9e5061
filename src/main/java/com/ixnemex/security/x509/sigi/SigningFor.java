package com.ixnemex.security.x509.sigi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;
import com.ixnemex.security.x509.GeneralName;

/**
 * SigningFor, encoded as follows:<p>
 * <pre><code>
 * SigningFor ::= CHOICE {
 *    thirdPerson     [0] GeneralName,
 *    certRef         [1] IssuerAndSerialNumber }
 *</code></pre>
 * <p>
 */
public class SigningFor extends AsnObject
{
    /**
     * Type of the chosen value.
     */
    protected int myType;

    /**
     * Chosen value.
     */
    protected AsnObject myValue;

    /** 
     * Type.
     */
     public static final int theThirdPerson = 0;
     /**
      * Type codes double as indexes into theNames, so the two must stay aligned.
      */
     public static final int theCertRef = 1;
     public static final String[] theNames = {
			    "ThirdPerson",
				"CertRef"
	} ;
    /**
     * Default constructor.
     */
    public SigningFor()
    {
        // A CHOICE has no tag of its own. The chosen value carries the tag.
        super(0);
    }

    /**
     * Create this given a decoder.
     *
     * @param der encode to decode.
     * @throws AsnException
     */
    public SigningFor(final DerDecode der) throws AsnException
    {
        super(0);
        decode(der);
    }

    /**
     * Create this given a ThirdPerson.
     *
     * @param thirdPerson
     */
    public SigningFor(GeneralName thirdPerson)
    {
        super(0);
		 myType = theThirdPerson;
		 myValue = thirdPerson;
    }
    
      /**
     * Create this given a CertRef.
     *
     * @param certRef
     */
    public SigningFor(IssuerAndSerial certRef)
    {
        super(0);
		myType = theCertRef;
		 myValue = certRef;
    }   
    /**
     * Implementation specific DER encoding/decoding.
     *
     * @param der DER decoder.
     * @throws AsnException
     */
    @Override
    public void decode(final DerDecode der) throws AsnException
    {

		// The tag alone picks the alternative. This one tag means IssuerAndSerial, and any other
		// tag is decoded as a GeneralName.
		switch (der.tag()) 
		{
			case Asn.theTagSequence:
				myType = theCertRef;
				myValue = new IssuerAndSerial(der);
				break;

			default:
				myType = theThirdPerson;
				myValue = new GeneralName(der);
				break;
		}        
    }

    /**
     * Implementation specific DER encoding/decoding.
     *
     * @param der DER decoder.
     * @return length of the encoding.
     * @throws AsnException
     */
    @Override
    public int encode(final DerEncode der) throws AsnException
    {
        // Only the chosen value is written, with no wrapper. myValue must be set first, because
        // the default constructor leaves it null.
        return myValue.encode(der);
    }

	public int getType()
	{
		return myType;
	}


	public AsnObject getValueObject()
	{
		return myValue;
	} 
	
	/**
     * Sets the CertRef.
     *
     * @param certRef
     */
    public void setCertRef(final IssuerAndSerial certRef)
    {		
		myType = theCertRef;
	    myValue = certRef;
    } 
    
    /**
     * Sets the ThirdPerson.
     *
     * @param thirdPerson
     */
    public void setThirdPerson(final GeneralName thirdPerson)
    {
		myType = theThirdPerson;
		myValue = thirdPerson;
    }   
    /**
     * Returns the string representation of this.
     *
     * @return string representation.
     */
    @Override
    public String toString()
    {
		String s;
		// A type code with no name prints as a bracketed number.
		if (myType < theNames.length)
		{
			s = theNames[myType] 		+ 				"=" + myValue;
		}
        else
		{
			s = "[" + myType + "]="+ myValue;
		}
        return s;
    }

}
