package com.ixnemex.security.pkcs7;

import com.ixnemex.security.util.Asn;
import com.ixnemex.security.util.AsnEnumInteger;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class Rc2CbcParameter extends AsnObject implements Cloneable {
	
	protected static final int theKeySize40 = 160;
	protected static final int theKeySize64 = 120;
	protected static final int theKeySize128 = 58;
	
	protected AsnEnumInteger myVersion;
	protected AsnOctetString myIv;
	
	/** Default Constructor */
	public Rc2CbcParameter() {super(Asn.theTagSequence);}
	
	/** Creates a parameter given a version and iv */
	protected Rc2CbcParameter(int version, byte[] iv) {
		super(Asn.theTagSequence);
		myVersion = new AsnEnumInteger(version);
		myIv = new AsnOctetString(iv);
	}

    /** Given a buffer, decodes the object from it */
    public Rc2CbcParameter(DerDecode decoder) throws AsnException {
    	super(Asn.theTagSequence);
        decode(decoder);
    }

	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		myVersion = new AsnEnumInteger(decoder);
		myIv = new AsnOctetString(decoder);
	}

	@Override
	public int encodeInner(DerEncode encoder) throws AsnException {
		int l = myVersion.encode(encoder);
		l += myIv.encode(encoder);
		return l;
	}
	
	/** Returns the effective key bits depending on your version */
	public int getEffectiveKeyBits() {
		switch(getVersion()) {
		case theKeySize128:
			return 128;
		case theKeySize64:
			return 64;
		case theKeySize40:
			return 40;
		}
		return 0;
	}

	/** Returns the initialization vector */
	public byte[] getIv() {
		return null==myIv?null:myIv.getValue();
	}

	/** Returns Rc2 CBC Version of this parameter */
	public int getVersion() {
		return null==myVersion?0:myVersion.getInt();
	}
	
	public void setIv(byte[] iv) {
		myIv = new AsnOctetString(iv);
	}
	
}
