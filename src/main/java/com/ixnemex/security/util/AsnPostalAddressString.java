/*
 * Represents a postal address as one string whose lines are joined by '#'. Decoding reads a
 * PostalAddress and joins its elements with '#'. Encoding splits that string back into lines and
 * writes them as a PostalAddress. Both directions skip the base class's own tag handling.
 */
package com.ixnemex.security.util;

import com.ixnemex.security.x509.DirectoryString;
import com.ixnemex.security.x509.PostalAddress;

import java.io.ByteArrayOutputStream;

public class AsnPostalAddressString extends DirectoryString {
	
	/**
	 * Replaced on every decode and encode, so it holds the address last processed.
	 */
	PostalAddress myPostalAddress = null;
	
	public AsnPostalAddressString(String str) {
		super(str);
	}
	
	public AsnPostalAddressString() {
	}
	
	public AsnPostalAddressString(DirectoryString.EncodingRule rule) {
		super(rule);
	}
	
	@Override
	public byte[] toByteArray() throws AsnException {
		ByteArrayOutputStream outp = new ByteArrayOutputStream();
		DerEncode encoder = new DerEncode( outp );
		
		encodeInner(encoder);
		
		return outp.toByteArray();
	}
	
	@Override
	public void decode(DerDecode decoder) throws AsnException {
		// No outer tag is read here; the PostalAddress constructor consumes the encoding.
		decodeInner(decoder);
	}
	
	@Override
	public void decodeInner(DerDecode decoder) throws AsnException {
		myPostalAddress = new PostalAddress( decoder );
		StringBuffer sb = new StringBuffer();
		for( int i=0, size = myPostalAddress.size(); i<size; i++ ) {
			if(i > 0) {
				// For example, the elements "Main St 1" and "Springfield" become "Main St
				// 1#Springfield".
				sb.append( "#" );
			}
			sb.append(myPostalAddress.elementAt(i));
		}
		myString = sb.toString();
	}
	
	@Override
	public int encode(DerEncode encoder) throws AsnException {
		return encodeInner(encoder);
	}
	
	@Override
	public int encodeInner(DerEncode encoder) throws AsnException {
		// String.split drops trailing empty parts, and each part is trimmed, so "A # B" yields "A"
		// and "B".
		String[] parts = myString.split( "#" );
		DirectoryString[] dirStrings = new DirectoryString[parts.length];
		for( int i=0; i<parts.length; i++ ) {
			dirStrings[i] = new DirectoryString(myEncodingRule);
			dirStrings[i].setString(myType, parts[i].trim());
		}
		myPostalAddress = new PostalAddress(dirStrings);
		byte[] encoded = myPostalAddress.toByteArray();
		encoder.putEncoded( encoded, 0, encoded.length );
		// Returns the byte count of the complete PostalAddress encoding.
		return encoded.length;
	}
	
	@Override
	public void setString(String str) {
		myString = str;
	}
}
