/*
 * Holds one X.509 GeneralName choice as a type number (0 to 8, indexing theNames) together with an
 * ASN.1 value object, and converts it to and from DER. Constructors and setters set the type and
 * value together. decode takes the type from the low byte of the tag it reads and picks the value
 * class from the whole tag, and encode rebuilds the tag from the type. getName, getIpAddress and
 * toString turn the value into text, showing four- or sixteen-octet IP addresses in dotted or
 * colon form. setIpAddress(String) parses that text back into octets.
 */
package com.ixnemex.security.x509;

import com.ixnemex.security.util.AsnAny;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnInstanceOf;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.DerEncode;

public class GeneralName extends AsnObject {
	/**
	 * Choice number, normally one of the theX constants; after decode it is the tag's low byte, so
	 * an unrecognised tag can leave a number outside 0 to 8.
	 */
	protected int myType;
	/**
	 * Value whose class follows myType, e.g. AsnIa5String for Rfc822, DNS and URI names,
	 * AsnOctetString for IP addresses and Name for directory names; getName casts it by type.
	 */
	protected AsnObject myValue;

	public static final int theOtherName = 0;
	public static final int theRfc822Name = 1;
	public static final int theDnsName = 2;
	public static final int theX400Address = 3;
	public static final int theDirectoryName = 4;
	public static final int theEdiPartyName = 5;
	public static final int theUri = 6;
	public static final int theIpAddress = 7;
	public static final int theRegisteredId = 8;

	/**
	 * Display labels indexed by the type numbers above, so their order must match the constants.
	 */
	public static final String[] theNames = { "OtherName", "Rfc822Name", "DnsName", "X400Address",
			"DirectoryName", "EdiPartyName", "URI", "IpAddress", "RegisteredID" };

	public GeneralName() {
		super(0);
	}

	public GeneralName(byte[] raw) throws AsnException {
		super(0);
		decode(new DerDecode(raw));
	}

	public GeneralName(int type, AsnObject value) {
		super(0);
		myType = type;
		myValue = value;
	}

	public GeneralName(AsnInstanceOf otherName) {
		super(0);
		myType = theOtherName;
		myValue = otherName;
	}

	public GeneralName(AsnObjectIdentifier registeredId) {
		super(0);
		myType = theRegisteredId;
		myValue = registeredId;
	}

	public GeneralName(AsnOctetString ipAddress) {
		super(0);
		myType = theIpAddress;
		myValue = ipAddress;
	}

	public GeneralName(DerDecode reader) throws AsnException {
		super(0);
		decode(reader);
	}

	public GeneralName(Name dirName) {
		super(0);
		myType = theDirectoryName;
		myValue = dirName;
	}

	/**
	 * Guesses the type from the text: anything containing "://" becomes a URI even if it also
	 * holds '@', otherwise any '@' makes an Rfc822 name, and everything else is a DNS name, e.g.
	 * "mail.example.org".
	 */
	public GeneralName(String hint) {
		super(0);
		if (hint.contains("://"))
			myType = theUri;
		else if (hint.indexOf('@') >= 0)
			myType = theRfc822Name;
		else
			myType = theDnsName;
		myValue = new AsnIa5String(hint);
	}

	@Override
	public void decode(DerDecode reader) throws AsnException {
		// myType is set before the switch, so it is filled in even for tags the switch does not
		// recognise.
		int tag = reader.tag();
		myType = tag & 0xFF;

		// 0x40000000: context tag, 0x50000000: constructed context tag
		switch (tag) {
		case 0x50000000 | theOtherName:
			myValue = new AsnInstanceOf();
			break;
		case 0x50000000 | theEdiPartyName:
		case 0x50000000 | theX400Address:
			myValue = new AsnAny(tag);
			break;
		case 0x40000000 | theRfc822Name:
		case 0x40000000 | theDnsName:
		case 0x40000000 | theUri:
			myValue = new AsnIa5String();
			break;
		// A directory name is read with decodeExplicit and returns at once, skipping the shared
		// decodeEx call below; encode mirrors this with encodeExplicit.
		case 0x50000000 | theDirectoryName:
			myValue = new Name();
			myValue.decodeExplicit(reader, tag);
			return;
		case 0x40000000 | theIpAddress:
			myValue = new AsnOctetString();
			break;
		case 0x40000000 | theRegisteredId:
			myValue = new AsnObjectIdentifier();
			break;
		default:
			myValue = new AsnAny();
			break;
		}
		myValue.decodeEx(reader, tag);
	}

	@Override
	public int encode(DerEncode writer) throws AsnException {
		int l = 0;
		// The tag is rebuilt from myType: other, EDI-party and X.400 names take the constructed
		// context tag, string, IP and registered-ID values take the primitive one, and the
		// directory name is written explicitly to match decode.
		switch (myType) {
		case theOtherName:
		case theEdiPartyName:
		case theX400Address:
			l = myValue.encodeEx(writer, 0x50000000 + myType);
			break;
		case theRfc822Name:
		case theDnsName:
		case theUri:
		case theIpAddress:
		case theRegisteredId:
			l += myValue.encodeEx(writer, 0x40000000 + myType);
			break;
		case theDirectoryName:
			l = myValue.encodeExplicit(writer, 0x50000000 + myType);
			break;
		default:
			throw new AsnException("Invalid type (" + myType + ") in GeneralName");
		}
		return l;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof GeneralName))
			return false;
		GeneralName gen = (GeneralName) other;
		if (this.myType != gen.myType)
			return false;
		if (this.myValue != gen.myValue && (this.myValue == null || !this.myValue.equals(gen.myValue)))
			return false;
		return true;
	}

	public String getIpAddress() {
		if (null != myValue && theIpAddress == myType) {
			byte[] data = myValue.getValue();
			// Sixteen octets become eight colon-joined hex groups with the first run of two or
			// more zero groups collapsed; four octets become dotted decimal; any other length uses
			// the value's own toString.
			if (data.length == 16) {
				boolean hasCompressed = false;
				StringBuilder sb = new StringBuilder(50);
				for (int i = 0; i < data.length; i += 2) {
					if (!hasCompressed) {
						// Handle the compressed 0-values:
						int j = i;
						while (j < data.length && data[j] == 0)
							++j;
						j = j & 0xFFFE; // skip odd number of zeros
						// i is always even, so rounding j down to even stops the run at a whole
						// group; for a group such as 0x0001, the lone zero high byte is not
						// counted.
						int zeroes = j - i;
						if (zeroes == data.length) // all zeroes
							return "::";
						// Example: 2001:0db8:0:0:0:0:0:1 reaches i=4 with zero bytes up to index
						// 14, so zeroes=10, one colon is added, i jumps to 14 and the loop then
						// prints ":1", giving "2001:db8::1"; a single zero group (zeroes=2) prints
						// as "0".
						if (zeroes >= 4) { // at least 4 zeroes = one colon
							sb.append(":");
							i = j;
							// When the zero run reaches the end, i steps back one group so the
							// final group is still printed, e.g. fe80 followed by seven zero
							// groups gives "fe80::0".
							if (i == data.length)
								i -= 2; // trailing zeroes: still print the last group
							hasCompressed = true;
						}
					}
					if (i > 0)
						sb.append(":");
					int v = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
					sb.append(Integer.toHexString(v));
				}
				return sb.toString();
			} else if (data.length == 4) {
				StringBuffer sb = new StringBuffer(16);
				for (int i = 0; i < data.length; i++) {
					if (i > 0)
						sb.append(".");
					sb.append((int) (0xFF & data[i]));
				}
				return new String(sb);
			}
			return myValue.toString();
		}
		return null;
	}

	public String getName() {
		if (null == myValue)
			return "";
		switch (myType) {
		case theIpAddress:
			return getIpAddress();
		case theDirectoryName:
			Name name = (Name) myValue;
			return name.getName();
		}
		return myValue.toString();
	}

	public AsnInstanceOf getOtherName() {
		if (null == myValue || theOtherName != myType)
			return null;
		return (AsnInstanceOf) myValue;
	}

	public int getType() {
		return myType;
	}

	public AsnObject getValueObject() {
		return myValue;
	}

	public GeneralName setDirectoryName(Name dirName) {
		myType = theDirectoryName;
		myValue = dirName;
		return this;
	}

	public GeneralName setDnsName(String dnsname) {
		myType = theDnsName;
		myValue = new AsnIa5String(dnsname);
		return this;
	}

	public GeneralName setIpAddress(AsnOctetString ipAddress) {
		myType = theIpAddress;
		myValue = ipAddress;
		return this;
	}

	public GeneralName setIpAddress(String ipAddress) {
		byte[] data;
		if (ipAddress.indexOf(':') != -1)
			data = string2rfc2373address(ipAddress);
		else
			data = string2rfc791address(ipAddress);
		myType = theIpAddress;
		myValue = new AsnOctetString(data);
		return this;
	}

	public GeneralName setOtherName(AsnInstanceOf otherName) {
		myType = theOtherName;
		myValue = otherName;
		return this;
	}

	public GeneralName setRegisteredId(AsnObjectIdentifier registeredId) {
		myType = theRegisteredId;
		myValue = registeredId;
		return this;
	}

	public GeneralName setRfc822Name(String name) {
		myType = theRfc822Name;
		myValue = new AsnIa5String(name);
		return this;
	}

	public GeneralName setUri(String uri) {
		myType = theUri;
		myValue = new AsnIa5String(uri);
		return this;
	}

	@Override
	public String toString() {
		// Plain choices print label=value through the value's toString; directory and IP names use
		// their text forms when possible and otherwise fall through to the label=value line after
		// the switch; numbers outside 0 to 8 print as [n]=value.
		switch (myType) {
		case theUri:
		case theDnsName:
		case theRfc822Name:
		case theOtherName:
		case theEdiPartyName:
		case theRegisteredId:
		case theX400Address:
			return theNames[myType] + "=" + myValue;
		case theDirectoryName:
			if (null != myValue && myValue instanceof Name)
				return theNames[myType] + "=" + ((Name) myValue).getName();
			break;
		case theIpAddress:
			if (null != myValue)
				return theNames[myType] + "=" + getIpAddress();
			break;
		default:
			return "[" + myType + "]=" + myValue;
		}
		return theNames[myType] + "=" + myValue;
	}

	/****************************************************************************
	 * Private methods
	 ***************************************************************************/

	private static byte[] string2rfc791address(String ipAddress) {
		// Parses up to four dot-separated decimal parts: missing parts stay 0 and extra ones are
		// ignored, e.g. "10.1" gives 10,1,0,0. The byte cast keeps only the low eight bits of each
		// part.
		byte[] value = new byte[4];
		String tok[] = ipAddress.split("\\.");
		for (int i = 0; i < 4 && i < tok.length; ++i)
			value[i] = (byte) Integer.parseInt(tok[i]);
		return value;
	}

	private static byte[] string2rfc2373address(String ipAddress) {
		// Reduce a leading "::" to a single colon, so that it yields one empty token
		if (ipAddress.startsWith("::"))
			ipAddress = ipAddress.substring(1);
		// For example, "2001:db8::1" splits into 2001, db8, "" and 1, and the empty token marks
		// where the zero groups go.
		String tok[] = ipAddress.split(":");
		byte[] bb = new byte[16];
		for (int i = 0; i < bb.length; ++i)
			bb[i] = 0;
		int size = bb.length;
		int token = tok.length;
		if (token > 8) {
			token = 8;
		}
		if (token > 0) {
			int six = 0;
			int b = 0;
			if (token > 1) { // handle the embedded IPv4
				// A dotted last token is an embedded IPv4 address: it fills octets 12 to 15, and
				// size drops to 12 so that the hex groups fill only the first twelve.
				if (tok[token - 1].indexOf('.') != -1) {
					--token;
					byte[] ip4 = string2rfc791address(tok[token]);
					for (b = 0; b < ip4.length && b < 4; ++b)
						bb[b + 12] = ip4[b];
					size -= 4; // the last 4 octets hold the IPv4 part
				}
			}
			b = 0;
			int round = 0;
			// Two passes: round 0 writes groups from the front until it reaches the empty token or
			// the end, and round 1 writes the remaining groups so they end exactly at size. Trace
			// for "::1": it becomes ":1", the tokens are "" and 1, round 0 writes nothing, then
			// b=1 and six=16-(2-1)*2=14, so round 1 puts 0x0001 into octets 14 and 15.
			for (;;) {
				if (six < size && b < token && tok[b].length() != 0) {
					int v = Integer.parseInt(tok[b], 16);
					bb[six++] = (byte) ((v >> 8) & 0xFF);
					bb[six++] = (byte) (v & 0xFF);
					++b;
					continue;
				}
				if (round == 1) {
					break;
				}
				// skip the "::" and place the remaining groups at the end
				++b;
				six = size - ((token - b) * 2);
				++round;
			}
		}
		return bb;
	}
}
