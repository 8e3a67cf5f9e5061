/*
 * Models the monetary value carried in a QcLimitValue statement as a SEQUENCE of currency, amount
 * and exponent. The currency is an ASN.1 CHOICE between a PrintableString code and an INTEGER
 * code, so at most one of the two currency fields is set at any time. Decoding picks the branch
 * from the next tag, the setters clear the other branch, and encoding writes whichever branch is
 * present before the amount and the exponent.
 */
package com.ixnemex.security.etsi;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnPrintableString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class MonetaryValue extends AsnObject {

    // currency  Iso4217CurrencyCode (in QcLimitValue)
    //    currency    CHOICE (in MonetaryValue)
    //             alphabetic    PrintableString,
    //             numeric       INTEGER }
    protected AsnPrintableString myCurrencyStr;	// Currency String
    protected AsnEnumInteger myCurrencyInt;		// Currency Int 
    protected AsnEnumInteger myAmount;
	protected AsnEnumInteger myExponent;

    public MonetaryValue() {
        super(Asn.theTagSequence);
    }

    /**
     * Decodes a complete encoded element; decoding errors reach the caller as AsnException.
     */
    public MonetaryValue(byte[] encoded) throws com.ixnemex.security.util.AsnException {
        super(Asn.theTagSequence);
        decode(new DerDecode(encoded));
    }

    public MonetaryValue(int currency, int amount, int exponent) {
        super(Asn.theTagSequence);
        setCurrency(currency);
        setAmount(amount);
        setExponent(exponent);
	}

    public MonetaryValue(String currency, int amount, int exponent) {
        super(Asn.theTagSequence);
        setCurrency(currency);
        setAmount(amount);
        setExponent(exponent);
    }

    @Override
    public void decodeInner(com.ixnemex.security.util.DerDecode decoder) throws com.ixnemex.security.util.AsnException {

    	// Only the tag of the next element is inspected here to choose the currency branch, and
    	// the chosen field's constructor then reads the element from the decoder.
    	if (decoder.isTag(Asn.theTagPrintableString)) { // PrintableString
        	myCurrencyStr = new AsnPrintableString(decoder);
    		myCurrencyInt = null;
    	}
		else if (decoder.isTag(Asn.theTagInteger)) { // Integer
    	    myCurrencyInt = new AsnEnumInteger(decoder);
        	myCurrencyStr = null;
    	}
    	// Amount and exponent are always read after the currency element, in this order.
    	myAmount = new AsnEnumInteger(decoder);
    	myExponent = new AsnEnumInteger(decoder);
    }

    @Override
    public int encodeInner(DerEncode encoder) throws AsnException {
		int l = 0;
		// When neither currency field is set, no currency element is written and the sequence
		// holds only the amount and the exponent.
		if (null != myCurrencyStr)
			l = myCurrencyStr.encode(encoder);
		else if (null != myCurrencyInt)
			l = myCurrencyInt.encode(encoder);
        l += myAmount.encode(encoder);
		l += myExponent.encode(encoder);
        return l;
	}

	/**
	 * Returns 0 when no amount is set, so an unset amount looks the same as an amount of 0.
	 */
	public int getAmount() { return null != myAmount ? myAmount.getInt() : 0; }

	public String getCurrency() {
		if (myCurrencyStr != null) 
			return myCurrencyStr.getString();
		else if (myCurrencyInt != null)
			return String.valueOf(myCurrencyInt.getInt());
		else
			return null;
	}

	public int getExponent() { return null != myExponent ? myExponent.getInt() : 0; }

	public void setAmount(int amount) {
		myAmount = new AsnEnumInteger(amount);
	}

	public void setCurrency(int currency) {
		// Clearing the string branch keeps the CHOICE single-valued, and setCurrency(String) does
		// the mirror step.
		myCurrencyInt = new AsnEnumInteger(currency);
		myCurrencyStr = null;
	}

	public void setCurrency(String currency)
	{
		myCurrencyStr = new AsnPrintableString(currency);
		myCurrencyInt = null;
	}

	public void setExponent(int exponent) {
		myExponent = new AsnEnumInteger(exponent);
	}

	@Override
	public String toString() {
		StringBuilder stringRep = new StringBuilder("currency="); 
		if (null != myCurrencyStr)
			stringRep.append(myCurrencyStr.toString());
		else if (null != myCurrencyInt)
			stringRep.append(myCurrencyInt.toString());
        stringRep.append(", amount=");
        if (null != myAmount)
			stringRep.append(myAmount.toString());
		stringRep.append(", exponent=");
        if (null != myExponent)
			stringRep.append(myExponent.toString());
		return stringRep.toString();
	}
}
